package site.selvono.voice.storage

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

import site.selvono.voice.model.VoiceMetricSample

/**
 * Keeps a rolling 24-hour history of runtime metric samples as one compact JSON array string in
 * SharedPreferences. There is at most one sample per minute, so at most 1440 are kept. append
 * loads the history relative to the new sample's time, replaces or adds an entry, trims, and
 * rewrites the whole array. load filters, sorts and caps the entries, so stored order does not
 * matter.
 */
class VoiceHistoryStore(context: Context) {
    private val prefs =
        context.getSharedPreferences("selvono_voice_history", Context.MODE_PRIVATE)

    fun load(nowMs: Long = System.currentTimeMillis()): List<VoiceMetricSample> {
        // Example: with nowMs = 100,000,000, cutoff = 100,000,000 − 86,400,000 = 13,600,000.
        // Samples older than that, or more than one minute after nowMs, are skipped.
        val cutoff = nowMs - HISTORY_WINDOW_MS
        val raw = prefs.getString(KEY_SAMPLES, "[]").orEmpty()
        val output = mutableListOf<VoiceMetricSample>()
        // Malformed stored data keeps whatever samples were parsed before the failure
        runCatching {
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                // Non-object entries are skipped. A missing "t" reads as 0, which is dropped by
                // the window check.
                val item = array.optJSONObject(index) ?: continue
                val timestamp = item.optLong("t", 0L)
                if (timestamp < cutoff || timestamp > nowMs + MIN_SAMPLE_INTERVAL_MS) continue
                output.add(
                    VoiceMetricSample(
                        timestampMs = timestamp,
                        pingMs = item.optInt("p", 0).coerceAtLeast(0),
                        micLevel = item.optDouble("m", 0.0).toFloat().coerceIn(0f, 1f),
                        speakers = item.optInt("s", 0).coerceAtLeast(0),
                        voiceConnected = item.optBoolean("v", false),
                        minecraftOnline = item.optBoolean("mc", false)
                    )
                )
            }
        }
        // Sorting comes before takeLast, so the newest 1440 samples are kept.
        return output
            .sortedBy { it.timestampMs }
            .takeLast(MAX_SAMPLES)
    }

    fun append(sample: VoiceMetricSample): List<VoiceMetricSample> {
        val nowMs = sample.timestampMs
        // The window is measured from the sample's own timestamp, not from the wall clock.
        val current = load(nowMs).toMutableList()
        val previous = current.lastOrNull()
        // Example: with the last sample at 10:00:00, a new one at 10:00:45 (45 s < 60 s)
        // overwrites it, while one at 10:01:05 is appended.
        if (previous != null && nowMs - previous.timestampMs < MIN_SAMPLE_INTERVAL_MS) {
            current[current.lastIndex] = sample
        } else {
            current.add(sample)
        }
        val trimmed = current
            .filter { it.timestampMs >= nowMs - HISTORY_WINDOW_MS }
            .takeLast(MAX_SAMPLES)
        val array = JSONArray()
        trimmed.forEach { item ->
            array.put(
                JSONObject()
                    .put("t", item.timestampMs)
                    .put("p", item.pingMs)
                    .put("m", item.micLevel)
                    .put("s", item.speakers)
                    .put("v", item.voiceConnected)
                    .put("mc", item.minecraftOnline)
            )
        }
        // The full array is rewritten on each append.
        prefs.edit().putString(KEY_SAMPLES, array.toString()).apply()
        return trimmed
    }

    fun clear() {
        prefs.edit().remove(KEY_SAMPLES).apply()
    }

    companion object {
        private const val KEY_SAMPLES = "runtime_samples_v1"
        const val HISTORY_WINDOW_MS = 24L * 60L * 60L * 1000L
        const val MIN_SAMPLE_INTERVAL_MS = 60L * 1000L
        /**
         * This equals 24 × 60, one sample per minute across the window.
         */
        const val MAX_SAMPLES = 1440
    }
}
