/*
 * Immutable bundle of microphone, volume, routing, mute and deafen options; change one field
 * through copy().
 */
package site.selvono.voice.model

/**
 * Defaults turn on echo cancellation, noise suppression and voice detection at -48 dB, with 0 dB
 * gain and every volume at 1.
 */
data class VoiceAudioSettings(
    val echoCancellation: Boolean = true,
    val noiseSuppression: Boolean = true,
    val vadEnabled: Boolean = true,
    val vadThresholdDb: Float = -48f,
    val microphoneGainDb: Float = 0f,
    val masterVolume: Float = 1f,
    val proximityVolume: Float = 1f,
    val groupVolume: Float = 1f,
    val routeMode: AudioRouteMode = AudioRouteMode.AUTO,
    val muted: Boolean = false,
    val deafened: Boolean = false
)
