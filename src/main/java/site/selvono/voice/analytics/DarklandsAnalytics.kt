/*
 * Sends analytics through one stored Firebase Analytics instance; until initialize stores it,
 * screen, event and the user-property setters do nothing. Screen, event and parameter names are
 * lowercased, each run of characters outside a-z, 0-9 and underscore becomes one underscore, and
 * the result is cut to 40 characters.
 */
package site.selvono.voice.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import site.selvono.voice.BuildConfig

object DarklandsAnalytics {
  private const val PrefsName = "darklands_analytics"
  private const val InstallationIdKey = "installation_id"

  private val initialized = AtomicBoolean(false)
  @Volatile private var analytics: FirebaseAnalytics? = null

  fun initialize(context: Context) {
    val appContext = context.applicationContext
    val firebase = FirebaseAnalytics.getInstance(appContext)
    // Stored on every call, but the user id and user properties below are set only by the first
    // call in the process.
    analytics = firebase
    if (!initialized.compareAndSet(false, true)) return

    val prefs = appContext.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
    // Reuses the saved id, else builds "dl_" plus the first 24 hex digits of a dash-free random
    // UUID (27 characters) and saves it.
    val installationId = prefs.getString(InstallationIdKey, null) ?: ("dl_" + UUID.randomUUID().toString().replace("-", "").take(24)).also {
      prefs.edit().putString(InstallationIdKey, it).apply()
    }

    firebase.setUserId(installationId)
    firebase.setUserProperty("build_channel", if (BuildConfig.DEBUG) "debug" else "release")
    firebase.setUserProperty("app_version", BuildConfig.VERSION_NAME.take(36))
  }

  fun screen(name: String) {
    val firebase = analytics ?: return
    val safe = name.lowercase().replace(Regex("[^a-z0-9_]+"), "_").take(40)
    // Every other character becomes an underscore, so only an empty name is dropped; "Main Menu"
    // logs as "main_menu".
    if (safe.isBlank()) return

    val bundle = Bundle().apply {
      putString(FirebaseAnalytics.Param.SCREEN_NAME, safe)
      putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Darklands")
    }
    firebase.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
  }

  fun setPlatform(platform: String) {
    // For example " Bedrock " maps to "bedrock"; anything else becomes "unknown".
    val value = when (platform.trim().lowercase()) {
      "java" -> "java"
      "bedrock" -> "bedrock"
      else -> "unknown"
    }
    analytics?.setUserProperty("game_platform", value)
  }

  fun setVoiceMode(groupActive: Boolean) {
    analytics?.setUserProperty("voice_mode", if (groupActive) "group" else "proximity")
  }

  fun event(name: String, vararg params: Pair<String, Any?>) {
    val firebase = analytics ?: return
    val eventName = name.lowercase().replace(Regex("[^a-z0-9_]+"), "_").take(40)
    if (eventName.isBlank()) return

    val bundle = Bundle()
    // Only the first 20 pairs are read, and pairs skipped for a null value or empty key still
    // count toward them.
    params.take(20).forEach { (key, value) ->
      val safeKey = key.lowercase().replace(Regex("[^a-z0-9_]+"), "_").take(40)
      if (safeKey.isBlank() || value == null) return@forEach
      // Whole numbers and Booleans (true as 1) go in as Long, Float as Double, anything else as
      // text cut to 100 characters.
      when (value) {
        is Byte -> bundle.putLong(safeKey, value.toLong())
        is Short -> bundle.putLong(safeKey, value.toLong())
        is Int -> bundle.putLong(safeKey, value.toLong())
        is Long -> bundle.putLong(safeKey, value)
        is Float -> bundle.putDouble(safeKey, value.toDouble())
        is Double -> bundle.putDouble(safeKey, value)
        is Boolean -> bundle.putLong(safeKey, if (value) 1L else 0L)
        else -> bundle.putString(safeKey, value.toString().take(100))
      }
    }
    firebase.logEvent(eventName, bundle)
  }
}
