/*
 * Persists device identity, audio settings and per-speaker volume and mute in one private
 * SharedPreferences file. Writes use apply(), which updates the in-memory values at once and
 * writes to disk asynchronously. loadAudio and saveAudio share one set of keys, so renaming a key
 * means changing both. A missing key reads as its default.
 */
package site.selvono.voice.storage

import android.content.Context

import java.util.UUID

import site.selvono.voice.model.AudioRouteMode
import site.selvono.voice.model.VoiceAudioSettings

class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("selvono_voice_settings", Context.MODE_PRIVATE)

    /**
     * The first call creates and stores an ID, and later calls return the stored one. A blank
     * stored value is replaced.
     */
    fun deviceId(): String {
        val current = prefs.getString("device_id", null)
        if (!current.isNullOrBlank()) return current
        // The ID is "android-" followed by the 32 hex characters of a random UUID with its dashes
        // removed.
        val created = "android-${UUID.randomUUID().toString().replace("-", "")}"
        prefs.edit().putString("device_id", created).apply()
        return created
    }

    fun loadAudio(): VoiceAudioSettings =
        VoiceAudioSettings(
            echoCancellation = prefs.getBoolean("aec", true),
            noiseSuppression = prefs.getBoolean("ns", true),
            vadEnabled = prefs.getBoolean("vad", true),
            vadThresholdDb = prefs.getFloat("vad_db", -48f),
            microphoneGainDb = prefs.getFloat("mic_gain_db", 0f),
            masterVolume = prefs.getFloat("master_vol", 1f),
            proximityVolume = prefs.getFloat("prox_vol", 1f),
            groupVolume = prefs.getFloat("group_vol", 1f),
            routeMode = runCatching {
                // An unknown stored route name makes valueOf throw; runCatching then falls back to
                // AUTO.
                AudioRouteMode.valueOf(prefs.getString("route", AudioRouteMode.AUTO.name)!!)
            }.getOrDefault(AudioRouteMode.AUTO),
            muted = prefs.getBoolean("muted", false),
            deafened = prefs.getBoolean("deafened", false)
        )

    fun saveAudio(value: VoiceAudioSettings) {
        prefs.edit()
            .putBoolean("aec", value.echoCancellation)
            .putBoolean("ns", value.noiseSuppression)
            .putBoolean("vad", value.vadEnabled)
            .putFloat("vad_db", value.vadThresholdDb)
            .putFloat("mic_gain_db", value.microphoneGainDb)
            .putFloat("master_vol", value.masterVolume)
            .putFloat("prox_vol", value.proximityVolume)
            .putFloat("group_vol", value.groupVolume)
            .putString("route", value.routeMode.name)
            .putBoolean("muted", value.muted)
            .putBoolean("deafened", value.deafened)
            .apply()
    }

    /**
     * The volume is clamped on both read and write with a default of 1. Example: a stored 3.5
     * reads as 2, and −1 reads as 0.
     */
    fun speakerVolume(uuid: String): Float = prefs.getFloat("speaker_$uuid", 1f).coerceIn(0f, 2f)

    fun setSpeakerVolume(uuid: String, volume: Float) {
        prefs.edit().putFloat("speaker_$uuid", volume.coerceIn(0f, 2f)).apply()
    }

    fun speakerMuted(uuid: String): Boolean = prefs.getBoolean("speaker_muted_$uuid", false)

    fun setSpeakerMuted(uuid: String, muted: Boolean) {
        prefs.edit().putBoolean("speaker_muted_$uuid", muted).apply()
    }
}
