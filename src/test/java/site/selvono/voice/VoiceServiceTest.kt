/*
 * Drives VoiceForegroundService end to end through VoiceViewModel against the StandIn server.
 * StandIn runs the main looper and hands the service the intents it is sent. Tests read the
 * service's shared state and change a player's record on the server by editing its players file
 * between steps. Before each test the server is started and the microphone plays a steady tone.
 * The service is stopped after each test, so the next one starts fresh. Playback, an AudioTrack
 * shadow, counts written frames with sound and is shared with VoiceAudioEngineTest.
 */
package site.selvono.voice

import android.media.AudioTrack
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import site.selvono.voice.audio.VoiceAudioEngine
import site.selvono.voice.model.AudioDiagnostics
import site.selvono.voice.model.AudioRouteMode
import site.selvono.voice.model.VoiceAudioSettings
import site.selvono.voice.model.VoicePhase
import site.selvono.voice.network.BridgeClient
import site.selvono.voice.network.VoiceApi
import site.selvono.voice.service.VoiceForegroundService
import site.selvono.voice.storage.SettingsStore
import site.selvono.voice.ui.VoiceViewModel

/** The voice service against the stand-in server, driven by the intents that VoiceViewModel sends. */
@RunWith(RobolectricTestRunner::class)
class VoiceServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees the latest runtime state instead of a snapshot taken at
     * construction.
     */
    private val state get() = VoiceForegroundService.state.value

    @Before fun setUp() {
        StandIn.start()
        StandIn.speak()
    }

    @After fun tearDown() = StandIn.stopService()

    /**
     * Connects only once the session has reached the view model, then waits for the requested
     * phase.
     */
    private fun connectAs(player: String, password: String, phase: VoicePhase): VoiceViewModel {
        val viewModel = VoiceViewModel(app)
        viewModel.login(player, password, "java", false)
        StandIn.waitUntil { viewModel.ui.value.session?.playerName == player }
        viewModel.connect()
        StandIn.waitUntil { state.phase == phase }
        return viewModel
    }

    @Test fun onlinePlayerIsReadyWithPlatformPingAndPolicy() {
        connectAs("Steve", "steve-pass", VoicePhase.VOICE_READY)
        StandIn.waitUntil { state.pingMs > 0 }
        assertEquals("java", state.platform)
        assertEquals("Conectado · Proximidad", state.statusText)
        assertTrue(state.voiceConnected && state.policy.voiceEnabled && state.policy.groupsEnabled)
    }

    @Test fun phasesFollowTheServerBlockedBeforeVoiceBeforeMinecraft() {
        // Herobrine's record on the server leads to NATIVE_SVC_ACTIVE; the service is then stopped
        // before Steve's cases.
        connectAs("Herobrine", "herobrine-pass", VoicePhase.NATIVE_SVC_ACTIVE)
        StandIn.stopService()
        val viewModel = VoiceViewModel(app)
        viewModel.login("Steve", "steve-pass", "java", false)
        StandIn.waitUntil { viewModel.ui.value.session?.playerName == "Steve" }
        // Steve starts offline, blocked and without voice permission. Each step below removes one
        // cause and expects the next phase, so a block outranks missing voice permission, which
        // outranks waiting for Minecraft.
        StandIn.editPlayer("Steve") {
            it.put("minecraft_online", false).getJSONObject("moderation").put("blocked", true)
            it.getJSONObject("permissions").put("voice", false)
        }
        val steps = listOf<Pair<VoicePhase, (JSONObject) -> Unit>>(
            VoicePhase.BLOCKED to {},
            VoicePhase.ERROR to { it.getJSONObject("moderation").put("blocked", false) },
            VoicePhase.WAITING_MINECRAFT to { it.getJSONObject("permissions").put("voice", true) },
        )
        for ((phase, edit) in steps) {
            StandIn.editPlayer("Steve", edit)
            viewModel.connect()
            StandIn.waitUntil { state.phase == phase }
            // Stopped after each step so the next connect starts a new service.
            StandIn.stopService()
        }
    }

    @Test fun aSessionTheServerNoLongerKnowsStopsTheService() {
        val viewModel = VoiceViewModel(app)
        viewModel.login("Steve", "steve-pass", "java", false)
        StandIn.waitUntil { viewModel.ui.value.session != null }
        // Logs the session out directly on the server, so the app still holds a session that the
        // service's first request will find refused.
        VoiceApi().logout(viewModel.ui.value.session!!)
        viewModel.connect()
        StandIn.waitUntil { state.statusText == "Sesión inválida" }
        assertEquals(VoicePhase.SESSION_READY, state.phase)
    }

    @Test fun aDisconnectWhileConnectingLeavesTheMicrophoneClosed() {
        SettingsStore(app).saveAudio(VoiceAudioSettings(routeMode = AudioRouteMode.SPEAKER))
        val viewModel = VoiceViewModel(app)
        viewModel.login("Steve", "steve-pass", "java", false)
        StandIn.waitUntil { viewModel.ui.value.session != null }
        // The disconnect lands while the service asks the server for the session, then while it
        // starts the engine, right after the engine reports the saved route.
        for (connecting in listOf({ true }, { state.audioDiagnostics.selectedRoute == AudioRouteMode.SPEAKER })) {
            viewModel.connect()
            StandIn.deliverServiceIntents()
            val end = System.currentTimeMillis() + 10_000
            // Busy-waits without running the looper until the connect reaches the chosen point,
            // failing after 10 s.
            while (!connecting()) check(System.currentTimeMillis() < end)
            viewModel.disconnect()
            StandIn.deliverServiceIntents()
            // After a second to settle, no microphone read may happen during the next 300 ms,
            // which shows that capture has stopped.
            Thread.sleep(1_000)
            val heard = StandIn.heard.get()
            Thread.sleep(300)
            assertEquals(heard, StandIn.heard.get())
            assertEquals("Desconectado", state.statusText)
        }
    }

    @Test fun staffGainReplacesTheMicrophoneGainWithinThirtyDecibels() {
        // Staff gain mode at -45 dB, beyond the 30 dB limit being tested.
        StandIn.editPlayer("Steve") { it.getJSONObject("microphone").put("gain_mode", "staff").put("staff_gain_db", -45) }
        connectAs("Steve", "steve-pass", VoicePhase.VOICE_READY)
        // The -15 dBFS tone lowered by 30 dB, not 45, reads 0.25 on the 60 dB meter.
        StandIn.waitUntil { state.micLevel in 0.2f..0.3f }
    }

    @Test fun staffMuteFromTheServerReachesTheApp() {
        connectAs("Steve", "steve-pass", VoicePhase.VOICE_READY)
        // Muted on the server after connecting; no new connect call is made.
        StandIn.editPlayer("Steve") { it.getJSONObject("moderation").put("muted", true) }
        StandIn.waitUntil { state.phase == VoicePhase.MUTED }
        assertTrue(state.policy.staffMuted)
    }

    /** Counts the frames with sound that the engine writes to its AudioTrack. */
    @Implements(AudioTrack::class)
    class Playback : ShadowAudioTrack() {
        @Implementation
        protected fun native_write_short(pcm: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            // A write counts only if some sample in it is non-zero, so silent writes are ignored;
            // the whole size is reported as written.
            if ((offset until offset + size).any { pcm[it] != 0.toShort() }) frames.incrementAndGet()
            return size
        }

        companion object {
            /**
             * Static and never reset, so callers compare against a count read before they act.
             */
            val frames = AtomicInteger()
        }
    }

    @Config(shadows = [Playback::class])
    @Test fun twoPlayersHearEachOther() {
        // Steve only listens; Alex, a second client on this machine, talks through his own engine.
        SettingsStore(app).saveAudio(VoiceAudioSettings(muted = true))
        val viewModel = connectAs("Steve", "steve-pass", VoicePhase.VOICE_READY)
        val api = VoiceApi()
        // Alex signs in directly through VoiceApi and connects his own BridgeClient, whose
        // callbacks are all ignored.
        val alex = api.loginBasic("Alex", "alex-pass", "bedrock", "alex-device").session
        val bridge = BridgeClient(object : BridgeClient.Listener {
            override fun onReady(platform: String) {}
            override fun onAudio(speaker: UUID, mode: Int, sequence: Long, distanceFactor: Float, opus: ByteArray) {}
            override fun onSpeakerMetadata(speaker: UUID, name: String) {}
            override fun onDisconnected(reason: String) {}
            override fun onPing(ms: Int) {}
            override fun onPolicy(policy: BridgeClient.PolicyState) {}
            override fun onGroupState(group: BridgeClient.GroupState) {}
        })
        // Alex's engine passes each encoded packet to the bridge and forwards the end of each
        // stream.
        val engine = VoiceAudioEngine(app, SettingsStore(app), object : VoiceAudioEngine.Listener {
            override fun onEncodedAudio(opus: ByteArray) = bridge.sendAudio(opus, false)
            override fun onStreamStopped() = bridge.sendStop()
            override fun onMicLevel(level: Float) {}
            override fun onAudioDiagnostics(value: AudioDiagnostics) {}
            override fun onAudioError(message: String) {}
        })
        try {
            bridge.connect(alex, api.publicConfig())
            // These runtime settings replace the muted ones saved above for this engine, so Alex's
            // tone is sent while Steve stays muted.
            engine.updateRuntimeSettings(VoiceAudioSettings())
            engine.start()
            StandIn.waitUntil { state.speakers.values.any { it.displayName == "Alex" } && Playback.frames.get() > 5 }
            assertEquals(1, state.speakers.values.single().mode)

            // Alex's volume and mute are kept for him, and a muted speaker is no longer played.
            val alexId = state.speakers.keys.single()
            viewModel.setSpeakerVolume(alexId, 0.5f)
            viewModel.setSpeakerMuted(alexId, true)
            // Gives the volume and mute time to reach the service before they are read back.
            Thread.sleep(300)
            assertEquals(0.5f to true, state.speakers.getValue(alexId).let { it.volume to it.mutedForMe })
            assertEquals(0.5f, SettingsStore(app).speakerVolume(alexId))
            // Counted after the mute has settled; any frame played during the next 300 ms would
            // mean Alex is still heard.
            val played = Playback.frames.get()
            Thread.sleep(300)
            assertEquals(played, Playback.frames.get())
        } finally {
            engine.close()
            bridge.close()
        }
    }

    @Test fun groupsAreCreatedJoinedAndLeftThroughTheViewModel() {
        val viewModel = connectAs("Steve", "steve-pass", VoicePhase.VOICE_READY)
        // Pushes the latest service state into the view model before reading its UI state, so
        // group lists and pending actions match the service.
        val ui = { viewModel.observeRuntime(state); viewModel.ui.value }
        viewModel.createGroup("Cueva", "NORMAL", "secreto")
        StandIn.waitUntil { state.activeGroupName == "Cueva" && ui().groups.any { it.name == "Cueva" } }
        val group = ui().groups.single { it.name == "Cueva" }
        assertEquals(group.uuid, state.activeGroupUuid)
        assertEquals("Conectado · Grupo Cueva", state.statusText)

        viewModel.leaveGroup()
        // Leaving is done once no group action is pending and the group lists no members.
        StandIn.waitUntil { ui().groupAction == "" && ui().groups.single { it.name == "Cueva" }.memberCount == 0 }
        assertEquals("" to "Conectado · Proximidad", state.activeGroupUuid to state.statusText)

        viewModel.joinGroup(group.uuid, "mala")
        StandIn.waitUntil { ui().groupAction == "" }
        assertEquals("No tienes permiso para entrar a ese grupo.", ui().groupActionError)

        // A ticket changed on its way to the bridge.
        viewModel.joinGroup(group.uuid, "secreto")
        val started = shadowOf(app)
        // Intents are held back here, so the join intent can be taken and altered before the
        // service receives it.
        StandIn.waitUntil(deliver = false) { started.peekNextStartedService() != null }
        // The ticket extra is swapped for one the server never issued; the join is refused and no
        // group becomes active.
        app.startService(started.nextStartedService.putExtra(VoiceForegroundService.EXTRA_GROUP_TICKET, "forged"))
        StandIn.waitUntil { ui().groupAction == "" }
        assertEquals("No se pudo validar el acceso al grupo. Vuelve a intentarlo.", ui().groupActionError)
        assertEquals("", state.activeGroupUuid)
    }
}
