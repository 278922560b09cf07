/*
 * Snapshot of the chosen and actual audio route, plus noise suppression and echo cancellation
 * availability and state.
 */
package site.selvono.voice.model

data class AudioDiagnostics(
  val selectedRoute: AudioRouteMode = AudioRouteMode.AUTO,
  val activeRoute: String = "N/D",
  val noiseSuppressionAvailable: Boolean = false,
  val noiseSuppressionActive: Boolean = false,
  val echoCancellationAvailable: Boolean = false,
  val echoCancellationActive: Boolean = false
)
