/*
 * Checks two stores against the Robolectric application's real preferences. VoiceHistoryStore must
 * keep at most one sample per minute within a one-day window. SettingsStore must apply its
 * defaults, fall back on a bad route name, clamp volumes and keep a stable device id.
 */
package site.selvono.voice

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import site.selvono.voice.model.AudioRouteMode
import site.selvono.voice.model.VoiceAudioSettings
import site.selvono.voice.model.VoiceMetricSample
import site.selvono.voice.storage.SettingsStore
import site.selvono.voice.storage.VoiceHistoryStore

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only the timestamp and the ping vary; the other fields stay fixed so samples compare by
     * those two.
     */
    private fun sample(t: Long, ping: Int = 0) = VoiceMetricSample(t, ping, 0f, 0, true, true)

    @Test fun historyKeepsOneSampleAMinuteForADay() {
        val store = VoiceHistoryStore(app)
        val day = VoiceHistoryStore.HISTORY_WINDOW_MS
        store.append(sample(0))
        // At 30 s the sample falls in the same minute as the one at 0, so it replaces it and only
        // the ping-1 sample remains.
        store.append(sample(30_000, ping = 1))
        assertEquals(listOf(sample(30_000, ping = 1)), store.load(30_000))
        // At 90 s the sample is in the next minute, so it is kept beside the 30 s one.
        store.append(sample(90_000))
        assertEquals(2, store.load(90_000).size)
        // Read one day plus a minute later, the 30 s sample has left the window while the 90 s one
        // is still inside it.
        assertEquals(listOf(sample(90_000)), store.load(day + 60_000))
        // A sample more than a minute ahead of the clock is left out.
        assertEquals(1, store.load(20_000).size)
    }

    @Test fun historyIsCappedAtOneDayOfMinutes() {
        val store = VoiceHistoryStore(app)
        var last = emptyList<VoiceMetricSample>()
        // Appends MAX_SAMPLES + 6 minutes (0 through MAX_SAMPLES + 5), so the oldest six are
        // dropped and the newest is last.
        for (minute in 0..VoiceHistoryStore.MAX_SAMPLES + 5) last = store.append(sample(minute * 60_000L))
        assertEquals(VoiceHistoryStore.MAX_SAMPLES, last.size)
        assertEquals((VoiceHistoryStore.MAX_SAMPLES + 5) * 60_000L, last.last().timestampMs)
    }

    @Test fun settingsDefaultRouteAndVolumeRules() {
        val store = SettingsStore(app)
        assertEquals(VoiceAudioSettings(), store.loadAudio())
        // An unknown stored route name falls back to AUTO.
        app.getSharedPreferences("selvono_voice_settings", 0).edit().putString("route", "ALTAVOZ").commit()
        assertEquals(AudioRouteMode.AUTO, store.loadAudio().routeMode)
        // Volumes are clamped: 5 is read back as 2, and a stored -1 as 0.
        store.setSpeakerVolume("a", 5f)
        assertEquals(2f, store.speakerVolume("a"))
        app.getSharedPreferences("selvono_voice_settings", 0).edit().putFloat("speaker_b", -1f).commit()
        assertEquals(0f, store.speakerVolume("b"))
        // A second store returns the same id, so it is generated once and then persisted.
        assertEquals(store.deviceId(), SettingsStore(app).deviceId())
    }
}
