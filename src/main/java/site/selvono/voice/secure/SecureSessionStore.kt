/*
 * Persists one VoiceSession field by field in a private preferences file and rebuilds it on load.
 * save replaces every field at once, and clear drops them all, which load then reads as no
 * session.
 */
package site.selvono.voice.secure

import android.content.Context

import site.selvono.voice.model.VoiceSession

/**
 * Keeps the signed-in session in the app's private preferences, so the service and the screens
 * share it across restarts. A missing field reads as no session.
 */
class SecureSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("selvono_voice_session", Context.MODE_PRIVATE)

    fun load(): VoiceSession? {
        // Session id, player name and session key are required, and any one missing makes load
        // return null; device, expiry and server fall back to empty strings and auth version to 0.
        val sessionId = prefs.getString("session_id", null) ?: return null
        return VoiceSession(
            playerName = prefs.getString("player_name", null) ?: return null,
            sessionId = sessionId,
            sessionKeyB64 = prefs.getString("session_key_b64", null) ?: return null,
            deviceId = prefs.getString("device_id", "").orEmpty(),
            expiresAt = prefs.getString("expires_at", "").orEmpty(),
            serverId = prefs.getString("server_id", "").orEmpty(),
            authVersion = prefs.getLong("auth_version", 0L)
        )
    }

    fun save(session: VoiceSession) {
        // All seven fields go through one editor and one apply, so a later load never mixes fields
        // from two sessions.
        prefs.edit()
            .putString("player_name", session.playerName)
            .putString("session_id", session.sessionId)
            .putString("session_key_b64", session.sessionKeyB64)
            .putString("device_id", session.deviceId)
            .putString("expires_at", session.expiresAt)
            .putString("server_id", session.serverId)
            .putLong("auth_version", session.authVersion)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
