/*
 * Runs a voice session as a foreground service that reacts to intent actions and keeps one
 * reconnecting loop alive. On each pass the loop checks the account through VoiceApi and reads the
 * server config, then builds a BridgeClient and a VoiceAudioEngine and suspends until either one
 * reports failure. Every stage is published to a StateFlow held in the companion object, and the
 * notification text is built from that state. The per-pass listeners share the failure deferred
 * and call back into the internal members. closeTransport runs before each pass and on stop, so
 * the bridge and audio fields never carry a previous pass's objects. Stored audio settings are
 * overridden by staff policy when the gain mode is STAFF.
 */
package site.selvono.voice.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import site.selvono.voice.MainActivity
import site.selvono.voice.R
import site.selvono.voice.audio.VoiceAudioEngine
import site.selvono.voice.model.VoiceAudioSettings
import site.selvono.voice.model.VoicePhase
import site.selvono.voice.model.VoicePolicyState
import site.selvono.voice.model.VoiceRuntimeState
import site.selvono.voice.network.BridgeClient
import site.selvono.voice.network.VoiceApi
import site.selvono.voice.network.VoiceApiException
import site.selvono.voice.secure.SecureSessionStore
import site.selvono.voice.storage.SettingsStore

class VoiceForegroundService : Service() {
    companion object {
        const val ACTION_CONNECT = "site.selvono.voice.CONNECT"
        const val ACTION_DISCONNECT = "site.selvono.voice.DISCONNECT"
        const val ACTION_GROUP_JOIN = "site.selvono.voice.GROUP_JOIN"
        const val ACTION_GROUP_LEAVE = "site.selvono.voice.GROUP_LEAVE"
        const val ACTION_REFRESH_AUDIO = "site.selvono.voice.REFRESH_AUDIO"
        const val ACTION_TOGGLE_MUTE = "site.selvono.voice.TOGGLE_MUTE"
        const val ACTION_TOGGLE_DEAFEN = "site.selvono.voice.TOGGLE_DEAFEN"
        const val EXTRA_GROUP_UUID = "group_uuid"
        const val EXTRA_GROUP_TICKET = "group_ticket"

        private const val CHANNEL_ID = "selvono_voice_active"
        private const val NOTIFICATION_ID = 2301
        /**
         * The state lives in the companion object, so it outlives any single service instance.
         * After the service stops, the last published state stays readable, and a new instance
         * starts from that value rather than from a default.
         */
        private val _state = MutableStateFlow(VoiceRuntimeState())
        val state: StateFlow<VoiceRuntimeState> = _state.asStateFlow()

        /**
         * Changes only a speaker that is already in the map, and an unknown uuid returns with
         * nothing published. A null argument keeps the current value. For example, volume = 0.5
         * with muted = null changes the volume and keeps mutedForMe as it was.
         */
        fun reflectSpeakerPreference(
            uuid: String,
            volume: Float? = null,
            muted: Boolean? = null
        ) {
            val current = _state.value
            val speaker = current.speakers[uuid] ?: return
            _state.value = current.copy(
                speakers = current.speakers + (
                    uuid to speaker.copy(
                        volume = volume ?: speaker.volume,
                        mutedForMe = muted ?: speaker.mutedForMe
                    )
                )
            )
        }
    }

    /**
     * The SupervisorJob keeps a failed child, such as a group join launch, from cancelling the
     * scope and the connect loop. The IO dispatcher suits the blocking API calls. onDestroy
     * cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by speaker UUID. Both maps are cleared in closeTransport, so each connection starts
     * with no names and no throttle timestamps.
     */
    internal val speakerNames = ConcurrentHashMap<UUID, String>()
    internal val speakerUiLastPublishMs = ConcurrentHashMap<UUID, Long>()
    internal var lastMicUiPublishMs = 0L
    /**
     * While this job is active, startVoice returns early, so repeated CONNECT intents never start
     * a second loop.
     */
    private var connectJob: Job? = null
    @Volatile internal var bridge: BridgeClient? = null
    @Volatile internal var audio: VoiceAudioEngine? = null
    /**
     * Non-null only between setCallWakeLock(true) and setCallWakeLock(false). closeTransport
     * releases it on every pass and stop.
     */
    private var callWakeLock: PowerManager.WakeLock? = null
    /**
     * Assigned in onCreate, which the platform runs before any onStartCommand, so the action
     * handlers always see these initialized.
     */
    private lateinit var sessionStore: SecureSessionStore
    internal lateinit var settingsStore: SettingsStore
    private lateinit var api: VoiceApi

    override fun onCreate() {
        super.onCreate()
        sessionStore = SecureSessionStore(this)
        settingsStore = SettingsStore(this)
        api = VoiceApi()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With START_STICKY, the system may restart the service with a null intent. That case
        // falls through to CONNECT, so voice reconnects after a restart.
        when (intent?.action ?: ACTION_CONNECT) {
            ACTION_CONNECT -> startVoice()
            ACTION_DISCONNECT -> stopVoice("Desconectado")
            ACTION_REFRESH_AUDIO -> {
                // Re-reads the stored settings merged with the current policy. With no engine
                // running, only the notification is rebuilt.
                audio?.updateRuntimeSettings(effectiveAudioSettings(_state.value.policy))
                refreshNotification()
            }
            ACTION_TOGGLE_MUTE -> toggleMute()
            ACTION_TOGGLE_DEAFEN -> toggleDeafen()
            ACTION_GROUP_JOIN -> {
                // Missing extras become empty strings and are passed to joinGroup as they are.
                val groupUuid = intent?.getStringExtra(EXTRA_GROUP_UUID).orEmpty()
                val ticket = intent?.getStringExtra(EXTRA_GROUP_TICKET).orEmpty()
                scope.launch {
                    // Clears the previous group error code first, so a stale failure does not stay
                    // shown while this attempt runs.
                    publish(_state.value.copy(groupOperationError = ""))
                    val currentBridge = bridge
                    // With no bridge, nothing is sent. The UI gets a readable error plus the
                    // BRIDGE_OFFLINE code.
                    if (currentBridge == null) {
                        publish(
                            _state.value.copy(
                                error = "La comunicación debe estar conectada para entrar al grupo.",
                                groupOperationError = "BRIDGE_OFFLINE"
                            )
                        )
                    } else {
                        currentBridge.joinGroup(groupUuid, ticket)
                    }
                }
            }
            ACTION_GROUP_LEAVE -> {
                scope.launch {
                    publish(_state.value.copy(groupOperationError = ""))
                    val currentBridge = bridge
                    // With no bridge, the leave is applied locally. The group fields and errors
                    // are cleared, and the status switches to the proximity text only if voice is
                    // connected.
                    if (currentBridge == null) {
                        val current = _state.value
                        publish(
                            current.copy(
                                statusText = if (current.voiceConnected) "Conectado · Proximidad" else current.statusText,
                                error = "",
                                activeGroupUuid = "",
                                activeGroupName = "",
                                groupOperationError = ""
                            )
                        )
                        refreshNotification()
                    } else {
                        currentBridge.leaveGroup()
                    }
                }
            }
        }
        return START_STICKY
    }

    private fun startVoice() {
        // Guards against a second loop while one is running.
        if (connectJob?.isActive == true) return
        val session = sessionStore.load()
        // Without a stored session the service does not go foreground. It publishes the logged-out
        // state and stops itself.
        if (session == null) {
            publish(VoiceRuntimeState(phase = VoicePhase.LOGGED_OUT, statusText = "Inicia sesión"))
            stopSelf()
            return
        }

        // Created fresh on each startVoice and passed to the bridge listener, so a CONNECT after a
        // stop begins as CONNECTING. The loop only reads it to choose between the connecting and
        // reconnecting labels.
        val wasConnectedBefore = AtomicBoolean()
        // Goes foreground before the loop launches, so the microphone-type notification exists
        // before any transport is built.
        startForegroundCompat(notification("Preparando comunicación…"))
        // Keeps retrying the connection until the job is cancelled.
        connectJob = scope.launch {
            while (isActive) {
                // Runs at the top of every pass, so the engine, bridge and wake lock of the
                // previous pass are released before new ones are made.
                closeTransport()
                val network = currentNetworkType()
                // The offline state is a fresh VoiceRuntimeState, so the previous policy and group
                // fields are dropped. The loop retries every 3 s until a network appears.
                if (network == "OFFLINE") {
                    publish(
                        VoiceRuntimeState(
                            phase = VoicePhase.NO_NETWORK,
                            playerName = session.playerName,
                            statusText = "Sin conexión a Internet",
                            networkType = network
                        )
                    )
                    updateNotification("Sin red · esperando conexión")
                    delay(3_000)
                    continue
                }
                try {
                    val status = api.sessionStatus(session)
                    // The API calls block, so a stop that lands during one is checked for before
                    // anything is published or built.
                    ensureActive()
                    // Built from the status response so that every later published state in this
                    // pass carries the same policy.
                    val policy = VoicePolicyState(
                        voiceEnabled = status.voiceAllowed,
                        proximityEnabled = status.proximityAllowed,
                        groupsEnabled = status.groupsAllowed,
                        createGroupsEnabled = status.createGroupsAllowed,
                        staffMuted = status.staffMuted,
                        blocked = status.blocked,
                        gainMode = status.gainMode,
                        staffGainDb = status.staffGainDb
                    )
                    // The checks run in order: blocked, then voice not allowed, then Minecraft
                    // offline. An account that is both blocked and not allowed shows BLOCKED. The
                    // waits are 5 s, 10 s and 5 s.
                    if (status.blocked) {
                        publish(VoiceRuntimeState(phase = VoicePhase.BLOCKED, playerName = session.playerName, minecraftOnline = status.minecraftOnline, statusText = "Voz bloqueada por moderación", networkType = currentNetworkType(), policy = policy))
                        updateNotification("Comunicación bloqueada por moderación")
                        delay(5_000)
                        continue
                    }
                    if (!status.voiceAllowed) {
                        publish(VoiceRuntimeState(phase = VoicePhase.ERROR, playerName = session.playerName, minecraftOnline = status.minecraftOnline, statusText = "Voz deshabilitada para tu cuenta", error = "VOICE_DISABLED", networkType = currentNetworkType(), policy = policy))
                        delay(10_000)
                        continue
                    }
                    if (!status.minecraftOnline) {
                        publish(VoiceRuntimeState(phase = VoicePhase.WAITING_MINECRAFT, playerName = session.playerName, minecraftOnline = false, statusText = "Esperando Minecraft", networkType = currentNetworkType(), policy = policy))
                        updateNotification("Esperando Minecraft · ${session.playerName}")
                        delay(5_000)
                        continue
                    }

                    // Server config is fetched only after the account checks pass.
                    val config = api.publicConfig()
                    ensureActive()
                    // This state is built without policy or network type, so those fields fall
                    // back to the defaults of VoiceRuntimeState.
                    if (!config.enabled) {
                        publish(
                            VoiceRuntimeState(
                                phase = VoicePhase.ERROR,
                                playerName = session.playerName,
                                minecraftOnline = true,
                                statusText = "La voz está deshabilitada en el servidor"
                            )
                        )
                        delay(10_000)
                        continue
                    }

                    // wasConnectedBefore picks both the phase and the label. The first pass shows
                    // CONNECTING, and later passes show RECONNECTING once the flag is set.
                    publish(
                        VoiceRuntimeState(
                            phase = if (wasConnectedBefore.get()) VoicePhase.RECONNECTING else VoicePhase.CONNECTING,
                            playerName = session.playerName,
                            minecraftOnline = true,
                            statusText = if (wasConnectedBefore.get()) "Reconectando" else "Conectando",
                            networkType = currentNetworkType(),
                            policy = policy
                        )
                    )
                    // Completed with a reason code when the bridge or the audio engine goes down.
                    val failure = CompletableDeferred<String>()
                    val bridgeClient = BridgeClient(VoiceBridgeListener(this@VoiceForegroundService, wasConnectedBefore, session, failure))
                    // The field is assigned before connect runs, so a stopVoice during the
                    // blocking connect finds this client and closes it.
                    bridge = bridgeClient
                    bridgeClient.connect(session, config)
                    // The current group is requested only when policy allows groups.
                    if (policy.groupsEnabled) { bridgeClient.currentGroup() }

                    // Computed once for engine start. Later changes reach the engine through
                    // updateRuntimeSettings from the toggle actions, REFRESH_AUDIO or
                    // applyRuntimePolicy.
                    val effectiveSettings = effectiveAudioSettings(policy)
                    val engine = VoiceAudioEngine(this@VoiceForegroundService, settingsStore, VoiceEngineListener(this@VoiceForegroundService, failure))
                    audio = engine
                    // The runtime settings and staff mute are applied before start, so the engine
                    // never runs with defaults.
                    engine.updateRuntimeSettings(effectiveSettings)
                    engine.setStaffMuted(policy.staffMuted)
                    engine.start()
                    // This suspends for as long as the session stays up. Cancelling connectJob
                    // cancels this wait, so no failure is published in that case. A stop that
                    // landed while this pass was building found the bridge and engine not yet
                    // assigned or the engine not yet running, so the pass closes them here.
                    val reason = try {
                        failure.await()
                    } catch (e: CancellationException) {
                        engine.close()
                        closeTransport()
                        throw e
                    }
                    // The failure state is copied from the previous one, so policy and group
                    // fields are kept. Only the connection fields are cleared. Offline waits 3 s
                    // and otherwise 2 s, then the next pass closes the old transport.
                    val networkForFailure = currentNetworkType()
                    val previous = _state.value
                    val nextPhase = if (networkForFailure == "OFFLINE") VoicePhase.NO_NETWORK else VoicePhase.RECONNECTING
                    publish(previous.copy(phase = nextPhase, voiceConnected = false, connectedSinceMs = 0L, statusText = if (networkForFailure == "OFFLINE") "Sin conexión a Internet" else "Reconectando", error = reason, networkType = networkForFailure))
                    updateNotification(if (networkForFailure == "OFFLINE") "Sin red · esperando conexión" else "Reconectando · ${session.playerName}")
                    delay(if (networkForFailure == "OFFLINE") 3_000 else 2_000)
                } catch (e: BridgeClient.Waiting) {
                    val code = e.reasonCode
                    val networkForWaiting = currentNetworkType()
                    val phase = if (networkForWaiting == "OFFLINE") VoicePhase.NO_NETWORK else if (code == "MINECRAFT_OFFLINE") VoicePhase.WAITING_MINECRAFT else if (wasConnectedBefore.get()) VoicePhase.RECONNECTING else VoicePhase.CONNECTING
                    publish(VoiceRuntimeState(phase = phase, playerName = session.playerName, minecraftOnline = code != "MINECRAFT_OFFLINE", statusText = if (networkForWaiting == "OFFLINE") "Sin conexión a Internet" else if (code == "MINECRAFT_OFFLINE") "Esperando Minecraft" else if (wasConnectedBefore.get()) "Reconectando" else "Conectando", error = code, networkType = networkForWaiting))
                    delay(if (networkForWaiting == "OFFLINE") 3_000 else 5_000)
                } catch (e: BridgeClient.Rejected) {
                    // NATIVE_SVC_ACTIVE gets its own phase and message. Every other rejection code
                    // is shown as a reconnecting error. Both wait 5 s before the next pass.
                    if (e.reasonCode == "NATIVE_SVC_ACTIVE") {
                        publish(VoiceRuntimeState(phase = VoicePhase.NATIVE_SVC_ACTIVE, playerName = session.playerName, minecraftOnline = true, voiceConnected = false, statusText = "Simple Voice Chat nativo activo", error = "Android no duplica el micrófono Java."))
                        delay(5_000)
                    } else {
                        publishError(session.playerName, e.reasonCode)
                        delay(5_000)
                    }
                } catch (e: VoiceApiException) {
                    // A 401 or 403 ends the loop instead of retrying. stopVoice cancels this same
                    // job, and return@launch leaves it at once. Other API errors retry after 3 s
                    // when offline or 5 s otherwise.
                    if (e.status == 401 || e.status == 403) {
                        publishError(session.playerName, e.code, reconnecting = false)
                        stopVoice("Sesión inválida")
                        return@launch
                    }
                    publishConnectionFailure(session.playerName, e.code, wasConnectedBefore.get())
                    delay(if (currentNetworkType() == "OFFLINE") 3_000 else 5_000)
                } catch (e: CancellationException) {
                    // Rethrown before the generic catch, so cancellation from stopVoice or
                    // onDestroy is never published as a connection failure.
                    throw e
                } catch (e: Exception) {
                    // Falls back to CONNECTION_ERROR when the exception has no message.
                    publishConnectionFailure(session.playerName, e.message ?: "CONNECTION_ERROR", wasConnectedBefore.get())
                    delay(if (currentNetworkType() == "OFFLINE") 3_000 else 5_000)
                }
            }
        }
    }

    /**
     * Returns OFFLINE with no active network and N/D when its capabilities are unavailable.
     * Otherwise the first matching transport in the listed order wins, so a network reporting both
     * Wi-Fi and VPN is labeled WI-FI.
     */
    internal fun currentNetworkType(): String {
        val cm = getSystemService(ConnectivityManager::class.java)
        val active = cm.activeNetwork ?: return "OFFLINE"
        val caps = cm.getNetworkCapabilities(active) ?: return "N/D"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WI-FI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "DATOS MÓVILES"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            else -> "OTRA"
        }
    }

    /**
     * When offline, the technical error is kept in the NO_NETWORK state. Otherwise the shared
     * error path is used.
     */
    private fun publishConnectionFailure(player: String, technicalError: String, reconnecting: Boolean) {
        if (currentNetworkType() == "OFFLINE") {
            publish(VoiceRuntimeState(phase = VoicePhase.NO_NETWORK, playerName = player, statusText = "Sin conexión a Internet", error = technicalError, networkType = "OFFLINE"))
            updateNotification("Sin red · esperando conexión")
        } else publishError(player, technicalError, reconnecting)
    }

    /**
     * Defaults to the reconnecting form. Passing false gives the ERROR phase and an
     * attention-needed notification instead.
     */
    private fun publishError(player: String, message: String, reconnecting: Boolean = true) {
        val phase = if (reconnecting) VoicePhase.RECONNECTING else VoicePhase.ERROR
        publish(VoiceRuntimeState(phase = phase, playerName = player, statusText = if (reconnecting) "Reconectando" else "No se pudo conectar", error = message, networkType = currentNetworkType()))
        updateNotification(if (reconnecting) "Reconectando · $player" else "Comunicación necesita atención · $player")
    }

    private fun stopVoice(label: String) {
        // The loop is cancelled before closing, so a pass in progress cannot build a new transport
        // after this close.
        connectJob?.cancel()
        connectJob = null
        closeTransport()
        val session = sessionStore.load()
        // The final phase depends on whether a session is still stored: SESSION_READY if one is,
        // LOGGED_OUT if not.
        publish(VoiceRuntimeState(phase = if (session == null) VoicePhase.LOGGED_OUT else VoicePhase.SESSION_READY, playerName = session?.playerName.orEmpty(), statusText = label))
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * The flipped flag is saved first. This works with no engine as well, because the next engine
     * start reads it through effectiveAudioSettings. The notification action then shows the
     * opposite choice.
     */
    private fun toggleMute() {
        val current = settingsStore.loadAudio()
        val next = current.copy(muted = !current.muted)
        settingsStore.saveAudio(next)
        audio?.updateRuntimeSettings(effectiveAudioSettings(_state.value.policy))
        refreshNotification()
    }

    /**
     * Same flow as toggleMute, applied to the deafened flag.
     */
    private fun toggleDeafen() {
        val current = settingsStore.loadAudio()
        val next = current.copy(deafened = !current.deafened)
        settingsStore.saveAudio(next)
        audio?.updateRuntimeSettings(effectiveAudioSettings(_state.value.policy))
        refreshNotification()
    }

    /**
     * When the gain mode is STAFF in any letter case, the microphone gain is replaced by the staff
     * value clamped to [-30, 30]. For example, 42 becomes 30 and -45 becomes -30. Any other mode
     * returns the stored settings unchanged.
     */
    private fun effectiveAudioSettings(policy: VoicePolicyState): VoiceAudioSettings {
        val local = settingsStore.loadAudio()
        return if (policy.gainMode.equals("STAFF", ignoreCase = true)) local.copy(microphoneGainDb = policy.staffGainDb.coerceIn(-30f, 30f)) else local
    }

    internal fun applyRuntimePolicy(policy: VoicePolicyState) {
        val current = _state.value
        // Precedence example: not blocked, staffMuted and connected gives MUTED. Not connected and
        // not blocked keeps the current phase and status text.
        val phase = when {
            policy.blocked -> VoicePhase.BLOCKED
            policy.staffMuted && current.voiceConnected -> VoicePhase.MUTED
            current.voiceConnected -> VoicePhase.VOICE_READY
            else -> current.phase
        }
        publish(current.copy(policy = policy, phase = phase, statusText = if (policy.blocked) "Voz bloqueada por moderación" else if (policy.staffMuted && current.voiceConnected) "Conectado · silenciado por moderación" else if (current.voiceConnected) "Conectado" else current.statusText))
        // The engine gets the staff mute and the merged settings after the state is published.
        // Both calls are skipped when no engine exists.
        audio?.setStaffMuted(policy.staffMuted)
        audio?.updateRuntimeSettings(effectiveAudioSettings(policy))
        refreshNotification()
    }

    internal fun refreshNotification() {
        // A blank status falls back to the fixed app label.
        updateNotification(_state.value.statusText.ifBlank { "Darklands" })
    }

    /**
     * Each field is set to null before its object is closed. This way callbacks that fire during
     * close, such as onEncodedAudio calling bridge?.sendAudio, find nothing to use. The engine
     * closes before the bridge. Each close is wrapped, so a failure in one still lets the other
     * run.
     */
    private fun closeTransport() {
        setCallWakeLock(false)
        speakerUiLastPublishMs.clear()
        speakerNames.clear()
        val engine = audio; audio = null; runCatching { engine?.close() }
        val currentBridge = bridge; bridge = null; runCatching { currentBridge?.close() }
    }

    internal fun setCallWakeLock(active: Boolean) {
        if (active) {
            // Asking to acquire while the lock is already held does nothing.
            if (callWakeLock?.isHeld == true) return
            val power = getSystemService(PowerManager::class.java)
            callWakeLock = power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Darklands:ActiveCommunication"
            ).apply {
                // Not reference counted, so one release frees the lock however many times it was
                // acquired. It has no timeout and is held until released.
                setReferenceCounted(false)
                acquire()
            }
        } else {
            if (callWakeLock?.isHeld == true) {
                // Release is wrapped, so a failure here still clears the field below.
                runCatching { callWakeLock?.release() }
            }
            callWakeLock = null
        }
    }

    /**
     * A plain StateFlow assignment. Collectors see only the latest value, and setting a value
     * equal to the current one emits nothing.
     */
    internal fun publish(value: VoiceRuntimeState) { _state.value = value }

    private fun createNotificationChannel() {
        // Low importance with no sound. onCreate creates it before any notification is posted on
        // this channel.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.voice_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.voice_channel_description)
            setSound(null, null)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun notification(fallbackText: String): Notification {
        val settings = settingsStore.loadAudio()
        val current = _state.value
        // With no active group the mode is Proximidad, and a group with a blank name shows the
        // generic group label.
        val communicationMode = when {
            current.activeGroupUuid.isBlank() -> "Proximidad"
            else -> current.activeGroupName.ifBlank { "Grupo" }
        }
        // Ping is shown only when positive. For example, a connected user with no group, 48 ms
        // ping and the mic off gets "Conectado · Proximidad · 48 ms · micrófono apagado".
        val pingText = current.pingMs.takeIf { it > 0 }?.let { " · $it ms" }.orEmpty()
        // Staff mute takes precedence over the local mute text.
        val stateText = when {
            current.policy.staffMuted -> " · silenciado por moderación"
            settings.muted -> " · micrófono apagado"
            else -> ""
        }
        val connectedText = "Conectado · $communicationMode$pingText$stateText"
        // When voice is not connected, the fallback text is used first, then the status text, then
        // the fixed app label.
        val contentText = if (current.voiceConnected) connectedText else fallbackText.ifBlank { current.statusText.ifBlank { "Darklands" } }
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        val openApp = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val contentPending = PendingIntent.getActivity(
            this,
            2300,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_voice_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.darklands_logo))
            .setContentTitle("Darklands · Voz")
            .setSubText(current.playerName.ifBlank { null })
            .setContentText(contentText)
            .setContentIntent(contentPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setColor(0xFF2ED66F.toInt())
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle("Darklands · Voz")
                    .bigText(
                        if (current.voiceConnected && current.playerName.isNotBlank()) {
                            "${current.playerName} · $connectedText"
                        } else {
                            contentText
                        }
                    )
            )
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(
                if (settings.muted) R.drawable.voicechat_mic_on else R.drawable.voicechat_mic_off,
                if (settings.muted) "Activar micrófono" else "Silenciar",
                serviceAction(ACTION_TOGGLE_MUTE, 2302)
            )
            .addAction(
                if (settings.deafened) R.drawable.voicechat_speaker_on else R.drawable.voicechat_speaker_off,
                if (settings.deafened) "Activar sonido" else "Silenciar sonido",
                serviceAction(ACTION_TOGGLE_DEAFEN, 2303)
            )
            .addAction(
                R.drawable.ic_call_hangup,
                "Desconectar",
                serviceAction(ACTION_DISCONNECT, 2304)
            )
        // The chronometer counts up from connectedSinceMs only when connected with a known start.
        // Otherwise no time is shown.
        if (current.voiceConnected && current.connectedSinceMs > 0L) {
            builder
                .setWhen(current.connectedSinceMs)
                .setUsesChronometer(true)
                .setChronometerCountDown(false)
                .setShowWhen(true)
        } else {
            builder.setShowWhen(false)
        }
        return builder.build()
    }

    /**
     * Each action has its own request code. A tap sends the action back to this service's
     * onStartCommand.
     */
    private fun serviceAction(action: String, requestCode: Int): PendingIntent = PendingIntent.getService(
        this,
        requestCode,
        Intent(this, VoiceForegroundService::class.java).setAction(action),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Reposting under the foreground notification's ID replaces that notification in place.
     */
    internal fun updateNotification(text: String) = getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))

    private fun startForegroundCompat(notification: Notification) {
        // From Android 10 the microphone foreground type is declared. Earlier versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        // Cancels the loop before closing the transport, then cancels the scope so pending group
        // launches end too.
        connectJob?.cancel()
        closeTransport()
        scope.cancel()
        super.onDestroy()
    }
}
