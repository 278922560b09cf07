/*
 * Runs VoiceAudioEngine under Robolectric with the StandIn microphone tone and the Playback shadow
 * from VoiceServiceTest, which counts non-silent frames written to AudioTrack. The tests cover the
 * rules that decide whether offered audio is played, and how voice detection, gain and mutes
 * decide what is sent. They also check how a failing microphone is reported and how Bluetooth
 * routing is undone before Android S. Each test builds its own engine and closes it at the end, so
 * capture stops before the next test.
 */
package site.selvono.voice

import android.media.AudioManager
import android.media.AudioRecord
import android.os.Build
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import site.selvono.voice.VoiceServiceTest.Playback
import site.selvono.voice.audio.VoiceAudioEngine
import site.selvono.voice.model.AudioDiagnostics
import site.selvono.voice.model.AudioRouteMode
import site.selvono.voice.model.VoiceAudioSettings
import site.selvono.voice.storage.SettingsStore

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Playback::class])
class VoiceAudioEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    /** Counts what one engine sends and how often it reports the microphone level. */
    private class Counting : VoiceAudioEngine.Listener {
        // Atomic and volatile so that values written by the listener callbacks are seen by the
        // test thread that polls them.
        val encoded = AtomicInteger()
        val levels = AtomicInteger()
        @Volatile var error = ""
        override fun onEncodedAudio(opus: ByteArray) { encoded.incrementAndGet() }
        override fun onStreamStopped() {}
        override fun onMicLevel(level: Float) { levels.incrementAndGet() }
        override fun onAudioDiagnostics(value: AudioDiagnostics) {}
        override fun onAudioError(message: String) { error = message }
    }

    // The microphone hears a 440 Hz tone at about -15 dBFS.
    @Before fun setUp() = StandIn.speak()

    /**
     * Settings and staff mute are applied before start, and all engines share SettingsStore(app)
     * with the rest of the test.
     */
    private fun engine(settings: VoiceAudioSettings, staffMuted: Boolean = false, listener: Counting = Counting()) =
        VoiceAudioEngine(app, SettingsStore(app), listener).apply { updateRuntimeSettings(settings); setStaffMuted(staffMuted); start() }

    @Test fun offeredAudioIsPlayedUnlessARuleDropsIt() {
        // One frame of FRAME_SAMPLES with the same 440 Hz tone at amplitude 8000 is encoded to
        // Opus at 48 kHz mono. copyOf trims the 1000-byte buffer to the length that encode
        // returned.
        val pcm = ShortArray(VoiceAudioEngine.FRAME_SAMPLES) { (8_000 * sin(2 * PI * 440 * it / 48_000)).toInt().toShort() }
        val opus = ByteArray(1_000).let { it.copyOf(OpusEncoder(48_000, 1, OpusApplication.OPUS_APPLICATION_VOIP).encode(pcm, 0, pcm.size, it, 0, it.size)) }
        // Muted so this engine's microphone sends nothing; only playback is measured here.
        val engine = engine(VoiceAudioSettings(muted = true))
        val speaker = UUID.randomUUID()
        // Returns true once at least one new non-silent frame reaches AudioTrack. A drop only
        // shows as a full second with nothing played.
        fun played(sequence: Long, factor: Float = 1f): Boolean {
            val before = Playback.frames.get()
            engine.offerAudio(speaker, 1, sequence, factor, opus)
            val end = System.currentTimeMillis() + 1_000
            while (System.currentTimeMillis() < end && Playback.frames.get() == before) Thread.sleep(10)
            return Playback.frames.get() > before
        }
        try {
            assertTrue(played(5))
            // Only a sequence above the last one played is accepted: 5 again and then 4 are both
            // dropped.
            assertFalse("stale sequence", played(5))
            assertFalse("older sequence", played(4))
            assertFalse("zero distance factor", played(6, factor = 0f))
            // A per-speaker mute written by a separate SettingsStore, keyed by the UUID string, is
            // honoured by the running engine.
            SettingsStore(app).setSpeakerMuted(speaker.toString(), true)
            assertFalse("muted speaker", played(7))
            SettingsStore(app).setSpeakerMuted(speaker.toString(), false)
            // Deafened drops playback even from a speaker who is not muted, and going back to
            // plain muted lets sequence 9 play again.
            engine.updateRuntimeSettings(VoiceAudioSettings(muted = true, deafened = true))
            assertFalse("deafened", played(8))
            engine.updateRuntimeSettings(VoiceAudioSettings(muted = true))
            assertTrue(played(9))
        } finally {
            engine.close()
        }
    }

    @Test fun voiceDetectionGainAndMutesDecideWhatIsSent() {
        // Runs a fresh engine until it has reported the level three times, or for 5 s at most, and
        // then returns how many Opus packets it produced.
        fun sent(settings: VoiceAudioSettings, staffMuted: Boolean = false): Int {
            val counting = Counting()
            val engine = engine(settings, staffMuted, counting)
            // The level is reported every 100 ms of captured sound, sent or not.
            val end = System.currentTimeMillis() + 5_000
            while (counting.levels.get() < 3 && System.currentTimeMillis() < end) Thread.sleep(10)
            engine.close()
            return counting.encoded.get()
        }
        // The tone is about -15 dBFS. It is sent above a -30 dB threshold but not below -10. A 12
        // dB gain lifts it to about -3, past -10. With detection off the threshold no longer
        // matters. Both mute and staff mute send nothing.
        assertTrue(sent(VoiceAudioSettings(vadThresholdDb = -30f)) > 0)
        assertEquals(0, sent(VoiceAudioSettings(vadThresholdDb = -10f)))
        assertTrue(sent(VoiceAudioSettings(vadThresholdDb = -10f, microphoneGainDb = 12f)) > 0)
        assertTrue(sent(VoiceAudioSettings(vadEnabled = false, vadThresholdDb = -10f)) > 0)
        assertEquals(0, sent(VoiceAudioSettings(muted = true)))
        assertEquals(0, sent(VoiceAudioSettings(), staffMuted = true))
    }

    @Test fun aMicrophoneThatFailsIsReported() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Every read fails with ERROR_DEAD_OBJECT, whose code -6 is the one expected in the
            // message.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) = AudioRecord.ERROR_DEAD_OBJECT
        })
        val counting = Counting()
        val engine = engine(VoiceAudioSettings(), listener = counting)
        val end = System.currentTimeMillis() + 2_000
        while (counting.error.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        engine.close()
        assertEquals("No se pudo leer el micrófono (-6).", counting.error)
    }

    @Test fun beforeAndroidSLeavingBluetoothStopsTheHeadsetLink() {
        val audioManager = app.getSystemService(AudioManager::class.java)
        val engine = VoiceAudioEngine(app, SettingsStore(app), Counting())
        val sdk = Build.VERSION.SDK_INT
        // Reports R, below S, for this test only; the finally restores the real value so later
        // tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            // Choosing Bluetooth turns SCO on; switching to the speaker must then turn SCO off and
            // the speakerphone on.
            engine.updateRuntimeSettings(VoiceAudioSettings(routeMode = AudioRouteMode.BLUETOOTH))
            assertTrue(audioManager.isBluetoothScoOn)
            engine.updateRuntimeSettings(VoiceAudioSettings(routeMode = AudioRouteMode.SPEAKER))
            assertTrue(!audioManager.isBluetoothScoOn && audioManager.isSpeakerphoneOn)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
