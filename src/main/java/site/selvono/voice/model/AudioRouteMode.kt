/*
 * Audio output route choices; AudioDiagnostics defaults to AUTO.
 */
package site.selvono.voice.model

enum class AudioRouteMode {
  AUTO,
  SPEAKER,
  EARPIECE,
  BLUETOOTH;

}
