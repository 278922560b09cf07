/*
 * Remembers one login as three string entries in its own private preferences file: save overwrites
 * all three together, load rebuilds them, and clear empties the file.
 */
package site.selvono.voice.secure

import android.content.Context

/**
 * Remembers the login form's player, password and platform in the app's private preferences.
 */
class SecureCredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("selvono_voice_credentials", Context.MODE_PRIVATE)

    data class Credentials(val player: String, val password: String, val platform: String)

    /**
     * Null when nothing is remembered.
     */
    fun load(): Credentials? {
        // Only a missing player means nothing is remembered; a stored player with no password
        // loads an empty password, and one with no platform loads "java".
        val player = prefs.getString("player", null) ?: return null
        return Credentials(
            player = player,
            password = prefs.getString("password", "").orEmpty(),
            platform = prefs.getString("platform", "java").orEmpty()
        )
    }

    fun save(player: String, password: String, platform: String) {
        // All three values go through one editor, so a later load sees them together; apply
        // updates the in-memory preferences at once.
        prefs.edit()
            .putString("player", player)
            .putString("password", password)
            .putString("platform", platform)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
