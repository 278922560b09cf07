/*
 * Relays audio engine callbacks: encoded frames and stream stops go to owner.bridge, and mic level
 * and diagnostics are published into service state. An audio error completes the disconnected
 * deferred with an "AUDIO: " prefix, which sets it apart from bridge reasons.
 */
package site.selvono.voice.service

import kotlinx.coroutines.CompletableDeferred

import site.selvono.voice.audio.VoiceAudioEngine
import site.selvono.voice.model.AudioDiagnostics

internal class VoiceEngineListener(
    private val owner: VoiceForegroundService,
    private val disconnected: CompletableDeferred<String>
) : VoiceAudioEngine.Listener {
    override fun onEncodedAudio(opus: ByteArray) {
        // With no bridge, frames are dropped silently.
        owner.bridge?.sendAudio(opus, false)
    }

    override fun onStreamStopped() {
        owner.bridge?.sendStop()
    }

    override fun onMicLevel(level: Float) {
        val now = System.currentTimeMillis()
        // Mic level UI updates are throttled to one per 100 ms
        if (now - owner.lastMicUiPublishMs >= 100L) {
            // Example: levels at 0, 60 and 110 ms publish at 0 and 110 only. The skipped levels
            // are lost, not queued.
            owner.lastMicUiPublishMs = now
            owner.publish(VoiceForegroundService.state.value.copy(micLevel = level))
        }
    }

    override fun onAudioDiagnostics(value: AudioDiagnostics) {
        owner.publish(VoiceForegroundService.state.value.copy(audioDiagnostics = value))
    }

    override fun onAudioError(message: String) {
        // Only the first completion counts, whether it comes from this listener or from any other
        // listener holding the same deferred.
        disconnected.complete("AUDIO: $message")
    }
}
