/*
 * Robolectric tests that drive VoiceViewModel through login, remembered credentials, audio
 * settings, runtime samples, logout and group changes. StandIn is started before each test and its
 * service stopped after. Each test acts on the ViewModel, then polls with StandIn.waitUntil until
 * the ViewModel's ui flow, or the foreground service's shared state, shows the result of the
 * background work.
 */
package site.selvono.voice

import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import site.selvono.voice.model.AudioRouteMode
import site.selvono.voice.model.VoiceAudioSettings
import site.selvono.voice.model.VoicePhase
import site.selvono.voice.model.VoiceRuntimeState
import site.selvono.voice.model.VoiceServiceHealth
import site.selvono.voice.network.VoiceApi
import site.selvono.voice.secure.SecureSessionStore
import site.selvono.voice.service.VoiceForegroundService
import site.selvono.voice.storage.SettingsStore
import site.selvono.voice.ui.VoiceViewModel

/** The ViewModel's jobs against the stand-in server, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class VoiceViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns the current value of the service's state flow rather than a
     * value captured when the test instance was built.
     */
    private val state get() = VoiceForegroundService.state.value

    @Before fun setUp() = StandIn.start()

    @After fun tearDown() = StandIn.stopService()

    /**
     * Builds a fresh ViewModel, logs in on the "java" platform and blocks until loginBusy clears,
     * so the caller sees the finished outcome, either a session or an error text.
     */
    private fun loggedIn(player: String = "Steve", password: String = "steve-pass", remember: Boolean = false) =
        VoiceViewModel(app).apply {
            login(player, password, "java", remember)
            StandIn.waitUntil { !ui.value.loginBusy }
        }

    /**
     * A 32-character hex id is accepted in place of the player name and still yields the session
     * name "Steve"; the session is also written to SecureSessionStore.
     */
    @Test fun loginShowsTheServersWordsAndOpensTheSessionWithItsHealth() {
        assertEquals("Jugador/UUID o contraseña incorrectos.", loggedIn(password = "mala").ui.value.error)
        assertEquals("Este jugador tiene la voz bloqueada.", loggedIn("Griefer", "griefer-pass").ui.value.error)
        val disabled = loggedIn("Villager", "villager-pass")
        assertEquals("La voz está deshabilitada para este jugador.", disabled.ui.value.error)
        disabled.clearError()
        assertEquals("", disabled.ui.value.error)

        val viewModel = loggedIn("3f6b2a1c8d4e4c7a9b215e0d7a6c1f01")
        assertEquals("Steve", viewModel.ui.value.session?.playerName)
        assertEquals("Steve", SecureSessionStore(app).load()?.playerName)
        StandIn.waitUntil { viewModel.ui.value.serviceHealth == VoiceServiceHealth.ONLINE }
        assertTrue(viewModel.ui.value.serviceEnabled)
        assertEquals("Darklands", viewModel.ui.value.serverName)
    }

    /**
     * The first call uses a wrong password. Had the second call run, a session would exist, so a
     * null session shows it was dropped while the first was busy.
     */
    @Test fun aSecondLoginWhileOneRunsIsIgnored() {
        val viewModel = VoiceViewModel(app)
        viewModel.login("Steve", "mala", "java", false)
        viewModel.login("Steve", "steve-pass", "java", false)
        StandIn.waitUntil { !viewModel.ui.value.loginBusy }
        assertNull(viewModel.ui.value.session)
    }

    /**
     * Each new ViewModel reads the saved form at construction, so the prefill is checked through a
     * second instance.
     */
    @Test fun rememberedCredentialsPrefillTheFormUntilForgotten() {
        loggedIn(remember = true)
        val next = VoiceViewModel(app).ui.value
        assertEquals(Triple("Steve", "steve-pass", "java"), Triple(next.savedPlayer, next.savedPassword, next.loginPlatform))
        assertTrue(next.rememberCredentials)
        VoiceViewModel(app).forgetSavedCredentials()
        assertEquals("", VoiceViewModel(app).ui.value.savedPlayer)
        loggedIn(remember = true)
        // A later login with remember off clears the stored flag even after an earlier remembered
        // login.
        loggedIn(remember = false)
        assertEquals(false, VoiceViewModel(app).ui.value.rememberCredentials)
    }

    /**
     * Waiting for VOICE_READY first means the update is applied to a running engine. The save is
     * asserted with no wait, so SettingsStore is written before updateAudioSettings returns.
     */
    @Test fun audioSettingsAreSavedAndReachTheRunningEngine() {
        val viewModel = loggedIn()
        StandIn.speak()
        viewModel.connect()
        StandIn.waitUntil { state.phase == VoicePhase.VOICE_READY }
        val wanted = VoiceAudioSettings(routeMode = AudioRouteMode.SPEAKER, muted = true, vadThresholdDb = -40f, groupVolume = 0.5f)
        viewModel.updateAudioSettings(wanted)
        assertEquals(wanted, SettingsStore(app).loadAudio())
        StandIn.waitUntil { state.audioDiagnostics.selectedRoute == AudioRouteMode.SPEAKER }
    }

    @Test fun liveSamplesAndHistoryFollowTheRuntime() {
        val viewModel = loggedIn()
        // The assertion expects a mic level of 3 to be kept as 1 in the sample, while the ping of
        // 42 passes unchanged.
        viewModel.observeRuntime(VoiceRuntimeState(voiceConnected = true, pingMs = 42, micLevel = 3f))
        val sample = viewModel.ui.value.liveSamples.single()
        assertEquals(42 to 1f, sample.pingMs to sample.micLevel)
        StandIn.waitUntil { viewModel.ui.value.history.isNotEmpty() }
        // History is read through a new ViewModel, so it is persisted, not only held in memory.
        assertEquals(listOf(sample), VoiceViewModel(app).ui.value.history)
    }

    @Test fun logoutDropsTheSessionAndStopsVoice() {
        val viewModel = loggedIn()
        // The health check that login starts has answered, so it can't land after the logout.
        StandIn.waitUntil(deliver = false) { viewModel.ui.value.serviceHealth == VoiceServiceHealth.ONLINE }
        viewModel.logout()
        StandIn.waitUntil(deliver = false) { viewModel.ui.value.session == null }
        assertNull(SecureSessionStore(app).load())
        assertEquals(VoiceServiceHealth.OFFLINE, viewModel.ui.value.serviceHealth)
        // Robolectric records startService calls, and nextStartedService returns the recorded
        // intent, which must carry the disconnect action.
        assertEquals(VoiceForegroundService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
    }

    @Test fun groupErrorsAreWordedByStatusAndBridgeCode() {
        val viewModel = loggedIn()
        // Runs the action, then on each poll feeds the service's current state into observeRuntime
        // until groupBusy clears, and returns the error text left behind.
        fun after(action: () -> Unit): String {
            action()
            StandIn.waitUntil { viewModel.observeRuntime(state); !viewModel.ui.value.groupBusy }
            return viewModel.ui.value.groupActionError
        }
        assertEquals("Ese grupo ya no está disponible.", after { viewModel.joinGroup("00000000-0000-0000-0000-000000000000", "") })
        // A blank name gets the general creation failure.
        assertEquals("No se pudo crear el grupo.", after { viewModel.createGroup(" ", "NORMAL", "") })
        // Creating "Mina" directly through VoiceApi makes the ViewModel's own attempt at the same
        // name meet a changed group.
        VoiceApi().createGroup(viewModel.ui.value.session!!, "Mina", "OPEN", "")
        assertEquals("El grupo cambió. Actualiza la lista e inténtalo otra vez.", after { viewModel.createGroup("Mina", "OPEN", "") })
        // Voice is not connected, so the service answers the join with BRIDGE_OFFLINE.
        assertEquals("La comunicación no está lista. Inténtalo cuando aparezca Conectado.", after { viewModel.createGroup("Pozo", "OPEN", "") })
    }

    @Test fun aGroupChangeThatNeverSettlesTimesOutAfterEightSeconds() {
        val viewModel = loggedIn()
        viewModel.createGroup("Lenta", "NORMAL", "")
        StandIn.waitUntil(deliver = false) { viewModel.ui.value.pendingGroupUuid.isNotBlank() }
        // idleFor advances the main looper's clock and runs tasks that fall due, so the timeout
        // runs without real waiting. At 7,900 ms the change is still busy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7_900))
        assertTrue(viewModel.ui.value.groupBusy)
        viewModel.createGroup("Otra", "NORMAL", "")
        // This brings the total to 8,100 ms, past the eight-second limit, so the timeout has fired
        // by the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The list is reloaded, and the words stay for the user to read.
        StandIn.waitUntil(deliver = false) { viewModel.ui.value.groups.any { it.name == "Lenta" } }
        assertEquals("El cambio de grupo tardó demasiado. Actualiza e inténtalo otra vez.", viewModel.ui.value.groupActionError)
    }
}
