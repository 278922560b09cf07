/*
 * Drives the voice client's screens from one state flow. It handles login and logout, saved
 * credentials, audio settings and group changes, and sends intents to VoiceForegroundService to
 * connect, disconnect, refresh audio, and join or leave groups. The screen feeds runtime snapshots
 * back through observeRuntime, which diffs them against remembered values to send analytics
 * events, settles pending group actions and records a throttled metric sample. A group action runs
 * in a fixed order: mark it busy, fetch a ticket over the network, send the join intent, then wait
 * until a snapshot shows the target group, a bridge error arrives, or the 8-second timeout
 * expires.
 */
package site.selvono.voice.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import site.selvono.voice.analytics.DarklandsAnalytics
import site.selvono.voice.model.VoiceAudioSettings
import site.selvono.voice.model.VoiceMetricSample
import site.selvono.voice.model.VoicePhase
import site.selvono.voice.model.VoiceRuntimeState
import site.selvono.voice.model.VoiceServiceHealth
import site.selvono.voice.network.VoiceApi
import site.selvono.voice.network.VoiceApiException
import site.selvono.voice.secure.SecureCredentialStore
import site.selvono.voice.secure.SecureSessionStore
import site.selvono.voice.service.VoiceForegroundService
import site.selvono.voice.storage.SettingsStore
import site.selvono.voice.storage.VoiceHistoryStore

/**
 * Building the view model reads the persisted session, audio settings, saved credentials and
 * history straight away, so the first emitted state already reflects what was stored.
 */
class VoiceViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SecureSessionStore(application)
    private val credentialStore = SecureCredentialStore(application)
    private val settingsStore = SettingsStore(application)
    private val historyStore = VoiceHistoryStore(application)
    private val api = VoiceApi()
    /**
     * Read once at construction. A null result means nothing is remembered: rememberCredentials
     * starts false and the login platform falls back to "java".
     */
    private val savedCredentials = credentialStore.load()
    private val _ui = MutableStateFlow(
        VoiceUiState(
            session = sessionStore.load(),
            audioSettings = settingsStore.loadAudio(),
            savedPlayer = savedCredentials?.player.orEmpty(),
            savedPassword = savedCredentials?.password.orEmpty(),
            loginPlatform = savedCredentials?.platform ?: "java",
            rememberCredentials = savedCredentials != null,
            history = historyStore.load(),
        ),
    )
    /**
     * Every write replaces _ui.value with a copy, so collectors always receive whole snapshots and
     * never partly updated ones.
     */
    val ui: StateFlow<VoiceUiState> = _ui.asStateFlow()

    /**
     * These throttle timestamps are in epoch milliseconds, and 0 means "never". Because of that,
     * the first runtime snapshot always passes the 1-second sample gate and the 15-second health
     * gate.
     */
    private var lastLiveSampleAt = 0L
    private var lastHistoryWriteAt = 0L
    private var lastApiCheckAt = 0L
    /**
     * These are the last values reported to analytics, so an event fires only when a value
     * changes. Because this one starts false, an initial disconnected snapshot sends no disconnect
     * event.
     */
    private var lastAnalyticsVoiceConnected = false
    private var lastAnalyticsPhase: VoicePhase? = null
    /**
     * An empty value means proximity mode; observeRuntime compares it with each snapshot to detect
     * group switches.
     */
    private var lastRuntimeGroupUuid = ""
    private var lastAnalyticsNetwork = ""
    private var lastAnalyticsPlatform = ""
    /**
     * Set when voice connects and reset to 0 on disconnect, so a disconnect with no recorded start
     * reports a duration of 0.
     */
    private var analyticsVoiceStartedAt = 0L

    /**
     * The loginBusy flag blocks overlapping attempts. On success the session is persisted and
     * published before the groups and dashboard are refreshed, because both refreshes read the
     * session from _ui and return early without it.
     */
    fun login(player: String, password: String, platform: String, rememberCredentials: Boolean) {
        if (_ui.value.loginBusy) return
        _ui.value = _ui.value.copy(loginBusy = true, error = "")
        viewModelScope.launch {
            try {
                // Only the player field is trimmed; the password is sent exactly as typed.
                val result = withContext(Dispatchers.IO) {
                    api.loginBasic(player.trim(), password, platform, settingsStore.deviceId())
                }
                sessionStore.save(result.session)
                // If remembering is off, any earlier saved credentials are cleared, so unticking
                // the box at login also forgets them.
                if (rememberCredentials) credentialStore.save(player.trim(), password, platform) else credentialStore.clear()
                _ui.value = _ui.value.copy(
                    session = result.session,
                    loginBusy = false,
                    pinVerified = result.pinVerified,
                    error = "",
                    savedPlayer = if (rememberCredentials) player.trim() else "",
                    savedPassword = if (rememberCredentials) password else "",
                    loginPlatform = if (rememberCredentials) platform else "java",
                    rememberCredentials = rememberCredentials,
                )
                DarklandsAnalytics.setPlatform(platform)
                DarklandsAnalytics.event(
                    "login_success",
                    "platform" to platform.lowercase(),
                    "remembered" to rememberCredentials,
                )
                // These must run after the state copy above, since each returns immediately while
                // _ui.value.session is null.
                refreshGroups()
                refreshDashboard()
            } catch (error: Exception) {
                // Known server codes map to fixed messages. Any other code shows the raw code and
                // HTTP status, for example "Servidor Voice: foo (HTTP 500).". Errors that are not
                // from the API show their own message or a generic one.
                val readable =
                    when (error) {
                        is VoiceApiException -> when (error.code) {
                            "invalid_credentials" -> "Jugador/UUID o contraseña incorrectos."
                            "voice_disabled_for_player" -> "La voz está deshabilitada para este jugador."
                            "voice_blocked" -> "Este jugador tiene la voz bloqueada."
                            "rate_limited" -> "Demasiados intentos. Espera unos minutos y vuelve a probar."
                            "ambiguous_player_account" -> "Hay más de una cuenta con ese nombre. Usa el UUID del jugador."
                            else -> "Servidor Voice: ${error.code} (HTTP ${error.status})."
                        }
                        else -> error.message ?: "No se pudo iniciar sesión."
                    }
                // The reason is the server's error code, or "client_error" for any failure that is
                // not a VoiceApiException.
                DarklandsAnalytics.event(
                    "login_failed",
                    "reason" to if (error is VoiceApiException) error.code else "client_error",
                )
                _ui.value = _ui.value.copy(loginBusy = false, error = readable)
            }
        }
    }

    /**
     * The session is captured before anything is cleared, because the server logout needs it. The
     * voice service is told to disconnect first. Saved credentials, audio settings and history are
     * kept; only session, group and health state are reset.
     */
    fun logout() {
        val session = _ui.value.session
        DarklandsAnalytics.event("logout")
        disconnect()
        viewModelScope.launch {
            // A failed server logout is swallowed, so the local session is always cleared
            // afterwards.
            session?.let { withContext(Dispatchers.IO) { runCatching { api.logout(it) } } }
            sessionStore.clear()
            _ui.value = _ui.value.copy(
                session = null,
                error = "",
                pinVerified = false,
                groups = emptyList(),
                groupBusy = false,
                groupAction = "",
                pendingGroupUuid = "",
                groupActionError = "",
                serviceHealth = VoiceServiceHealth.OFFLINE,
                serviceEnabled = false,
                liveSamples = emptyList(),
            )
        }
    }

    /**
     * This clears both the stored credentials and the prefilled login fields, resetting the
     * platform to the default "java".
     */
    fun forgetSavedCredentials() {
        credentialStore.clear()
        _ui.value = _ui.value.copy(savedPlayer = "", savedPassword = "", loginPlatform = "java", rememberCredentials = false)
    }

    /**
     * Connecting starts the service in the foreground, while the other service commands in this
     * class use plain startService.
     */
    fun connect() {
        DarklandsAnalytics.event("voice_connect_request")
        val app = getApplication<Application>()
        app.startForegroundService(
            Intent(app, VoiceForegroundService::class.java).setAction(VoiceForegroundService.ACTION_CONNECT),
        )
    }

    /**
     * Any exception from starting the service is discarded, so logout still proceeds when the
     * disconnect intent cannot be delivered.
     */
    fun disconnect() {
        DarklandsAnalytics.event("voice_disconnect_request")
        val app = getApplication<Application>()
        runCatching {
            app.startService(Intent(app, VoiceForegroundService::class.java).setAction(VoiceForegroundService.ACTION_DISCONNECT))
        }
    }

    /**
     * The steps run in this order: analytics diffs, then settling of any pending group action,
     * then a sample throttled to once per second, with history persistence and a 15-second health
     * check behind that same throttle.
     */
    fun observeRuntime(runtime: VoiceRuntimeState) {
        val now = System.currentTimeMillis()
        if (runtime.platform.isNotBlank() && runtime.platform != lastAnalyticsPlatform) {
            lastAnalyticsPlatform = runtime.platform
            DarklandsAnalytics.setPlatform(runtime.platform)
        }
        // Blank and "N/D" network types are skipped, so an unknown network never counts as a
        // change or overwrites the last known one.
        if (runtime.networkType.isNotBlank() && runtime.networkType != "N/D" && runtime.networkType != lastAnalyticsNetwork) {
            lastAnalyticsNetwork = runtime.networkType
            DarklandsAnalytics.event("network_change", "network" to runtime.networkType.lowercase())
        }
        if (runtime.voiceConnected != lastAnalyticsVoiceConnected) {
            if (runtime.voiceConnected) {
                analyticsVoiceStartedAt = now
                DarklandsAnalytics.event(
                    "voice_connected",
                    "platform" to runtime.platform.ifBlank { "unknown" }.lowercase(),
                    "network" to runtime.networkType.lowercase(),
                    "mode" to if (runtime.activeGroupUuid.isBlank()) "proximity" else "group",
                )
            } else {
                // Example: if voice started at 1_000_000 ms and stops at 1_065_400 ms, (65_400 /
                // 1000) gives 65 seconds. A clock moving backwards is clamped to 0.
                val durationSeconds = if (analyticsVoiceStartedAt > 0) ((now - analyticsVoiceStartedAt) / 1000L).coerceAtLeast(0L) else 0L
                DarklandsAnalytics.event(
                    "voice_disconnected",
                    "duration_s" to durationSeconds,
                    "phase" to runtime.phase.name.lowercase(),
                )
                analyticsVoiceStartedAt = 0L
            }
            lastAnalyticsVoiceConnected = runtime.voiceConnected
        }
        if (runtime.phase != lastAnalyticsPhase) {
            lastAnalyticsPhase = runtime.phase
            // Only these four phases produce an event, but every phase change updates
            // lastAnalyticsPhase, so entering a severe phase again after a normal one reports it
            // again.
            val severePhase = runtime.phase == VoicePhase.RECONNECTING ||
                runtime.phase == VoicePhase.NO_NETWORK ||
                runtime.phase == VoicePhase.BLOCKED ||
                runtime.phase == VoicePhase.ERROR
            if (severePhase) {
                DarklandsAnalytics.event("voice_state", "state" to runtime.phase.name.lowercase())
            }
        }
        // The previous group is kept because it is needed twice below: for the mode-change event
        // and for the refresh when no action is pending.
        val previousRuntimeGroup = lastRuntimeGroupUuid
        lastRuntimeGroupUuid = runtime.activeGroupUuid
        if (previousRuntimeGroup != runtime.activeGroupUuid) {
            DarklandsAnalytics.setVoiceMode(runtime.activeGroupUuid.isNotBlank())
            DarklandsAnalytics.event(
                "voice_mode_change",
                "mode" to if (runtime.activeGroupUuid.isNotBlank()) "group" else "proximity",
                "group_type" to runtime.activeGroupType.ifBlank { "none" }.lowercase(),
            )
        }
        val currentUi = _ui.value
        // While an action is busy, a bridge error ends it at once with a friendly message, and the
        // group list is reloaded so the screen shows the server's view.
        if (currentUi.groupBusy) {
            if (runtime.groupOperationError.isNotBlank()) {
                DarklandsAnalytics.event(
                    "group_action_failed",
                    "action" to currentUi.groupAction.lowercase(),
                    "reason" to runtime.groupOperationError.lowercase(),
                )
                _ui.value = currentUi.copy(
                    groupBusy = false,
                    groupAction = "",
                    pendingGroupUuid = "",
                    groupActionError = friendlyBridgeGroupError(runtime.groupOperationError),
                )
                refreshGroups()
            } else {
                // Example: JOIN with pending "g1" settles once a snapshot's active group is "g1".
                // CREATE cannot settle until its ticket fills pendingGroupUuid. LEAVE settles once
                // the active group is blank. Any other action never settles here and is left to
                // the timeout.
                val settled = when (currentUi.groupAction) {
                    "JOIN", "CREATE" -> currentUi.pendingGroupUuid.isNotBlank() &&
                        runtime.activeGroupUuid == currentUi.pendingGroupUuid
                    "LEAVE" -> runtime.activeGroupUuid.isBlank()
                    else -> false
                }
                if (settled) {
                    DarklandsAnalytics.event(
                        "group_action_success",
                        "action" to currentUi.groupAction.lowercase(),
                        "group_type" to runtime.activeGroupType.ifBlank { "none" }.lowercase(),
                    )
                    _ui.value = currentUi.copy(
                        groupBusy = false,
                        groupAction = "",
                        pendingGroupUuid = "",
                        groupActionError = "",
                    )
                    refreshGroups()
                }
            }
        } else if (previousRuntimeGroup != runtime.activeGroupUuid) {
            refreshGroups()
        }
        // Snapshots arriving less than 1000 ms after the last sample stop here. That also skips
        // history writes and health checks, which can therefore only run on sampled calls.
        if (now - lastLiveSampleAt < 1_000L) return
        lastLiveSampleAt = now
        // Ping is clamped to at least 0 and mic level to the range 0 to 1, so out-of-range runtime
        // readings never reach charts or history.
        val sample = VoiceMetricSample(
            timestampMs = now,
            pingMs = runtime.pingMs.coerceAtLeast(0),
            micLevel = runtime.micLevel.coerceIn(0f, 1f),
            speakers = runtime.speakers.size,
            voiceConnected = runtime.voiceConnected,
            minecraftOnline = runtime.minecraftOnline,
        )
        // This is a rolling window that drops samples older than 60 seconds and keeps at most the
        // last 60. At one sample per second the two limits roughly agree.
        _ui.value = _ui.value.copy(
            liveSamples = (_ui.value.liveSamples + sample)
                .filter { it.timestampMs >= now - 60_000L }
                .takeLast(60),
        )
        // Persistencia ligera y periódica para conservar la tendencia real sin escribir en cada muestra.
        if (now - lastHistoryWriteAt >= VoiceHistoryStore.MIN_SAMPLE_INTERVAL_MS) {
            lastHistoryWriteAt = now
            // The disk append runs on the IO dispatcher. The history the store returns then
            // replaces the state's history on Main.
            viewModelScope.launch(Dispatchers.IO) {
                val persisted = historyStore.append(sample)
                withContext(Dispatchers.Main) {
                    _ui.value = _ui.value.copy(history = persisted)
                }
            }
        }
        if (_ui.value.session != null && now - lastApiCheckAt >= 15_000L) {
            refreshDashboardHealth(now)
        }
    }

    fun refreshDashboard() = refreshDashboardHealth(System.currentTimeMillis(), force = true)

    /**
     * lastApiCheckAt is updated before the request, so further checks within 15 s are skipped even
     * if this one fails. A forced call bypasses only that window, not the session check. Any
     * exception marks health as ERROR; success marks it ONLINE and uses "Darklands" when the
     * server name is blank.
     */
    private fun refreshDashboardHealth(now: Long, force: Boolean = false) {
        if (_ui.value.session == null) return
        if (!force && now - lastApiCheckAt < 15_000L) return
        lastApiCheckAt = now
        viewModelScope.launch {
            try {
                val config = withContext(Dispatchers.IO) { api.publicConfig() }
                _ui.value = _ui.value.copy(
                    serviceHealth = VoiceServiceHealth.ONLINE,
                    serviceEnabled = config.enabled,
                    serverName = config.serverName.ifBlank { "Darklands" },
                )
            } catch (_: Exception) {
                _ui.value = _ui.value.copy(serviceHealth = VoiceServiceHealth.ERROR)
            }
        }
    }

    /**
     * Analytics fire only for the fields that actually changed. Settings are saved before the
     * state update, and the service is then asked to reapply audio. A failure to reach the service
     * is ignored, because the saved settings remain in place.
     */
    fun updateAudioSettings(value: VoiceAudioSettings) {
        val previous = _ui.value.audioSettings
        if (previous.routeMode != value.routeMode) {
            DarklandsAnalytics.event("audio_route_change", "route" to value.routeMode.name.lowercase())
        }
        if (previous.muted != value.muted) {
            DarklandsAnalytics.event("mic_mute_change", "muted" to value.muted)
        }
        if (previous.deafened != value.deafened) {
            DarklandsAnalytics.event("sound_mute_change", "muted" to value.deafened)
        }
        settingsStore.saveAudio(value)
        _ui.value = _ui.value.copy(audioSettings = value)
        val app = getApplication<Application>()
        runCatching {
            app.startService(Intent(app, VoiceForegroundService::class.java).setAction(VoiceForegroundService.ACTION_REFRESH_AUDIO))
        }
    }

    /**
     * Per-speaker volume is persisted and pushed to the service directly; the UI state is not
     * changed.
     */
    fun setSpeakerVolume(uuid: String, volume: Float) {
        settingsStore.setSpeakerVolume(uuid, volume)
        VoiceForegroundService.reflectSpeakerPreference(uuid, volume = volume)
    }

    fun setSpeakerMuted(uuid: String, muted: Boolean) {
        DarklandsAnalytics.event("speaker_local_mute", "muted" to muted)
        settingsStore.setSpeakerMuted(uuid, muted)
        VoiceForegroundService.reflectSpeakerPreference(uuid, muted = muted)
    }

    /**
     * This does nothing without a session. Only the first element of the groups result is used. On
     * failure the error goes to groupActionError but groupBusy is left unchanged, so a pending
     * action still settles or times out on its own.
     */
    fun refreshGroups() {
        val session = _ui.value.session ?: return
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { api.groups(session) }
                _ui.value = _ui.value.copy(
                    groups = result.first,
                )
            } catch (error: Exception) {
                _ui.value = _ui.value.copy(
                    groupActionError = error.message ?: "No se pudieron cargar los grupos.",
                )
            }
        }
    }

    /**
     * The request analytics event is sent before the busy check, so requests that are ignored are
     * still counted. pendingGroupUuid stays empty until the server returns the created group's
     * ticket.
     */
    fun createGroup(name: String, type: String, password: String) {
        val session = _ui.value.session ?: return
        DarklandsAnalytics.event(
            "group_create_request",
            "group_type" to type.lowercase(),
            "protected" to password.isNotEmpty(),
        )
        if (_ui.value.groupBusy) return
        _ui.value = _ui.value.copy(groupBusy = true, groupAction = "CREATE", pendingGroupUuid = "", groupActionError = "")
        viewModelScope.launch {
            try {
                val ticket = withContext(Dispatchers.IO) { api.createGroup(session, name, type, password) }
                // The pending group is published before the join intent is sent, so the next
                // snapshot that shows the group can settle the action.
                _ui.value = _ui.value.copy(pendingGroupUuid = ticket.groupUuid)
                sendGroupJoin(ticket.groupUuid, ticket.ticket)
                // The timeout starts only after the intent was delivered. If sendGroupJoin throws,
                // the catch block below clears the busy state instead.
                scheduleGroupActionTimeout("CREATE", ticket.groupUuid)
            } catch (error: Exception) {
                _ui.value = _ui.value.copy(
                    groupBusy = false,
                    groupAction = "",
                    pendingGroupUuid = "",
                    groupActionError = friendlyGroupError(error, "No se pudo crear el grupo."),
                )
            }
        }
    }

    /**
     * pendingGroupUuid is set to the requested group immediately, while the timeout is keyed on
     * the group the ticket names.
     */
    fun joinGroup(groupUuid: String, password: String) {
        val session = _ui.value.session ?: return
        DarklandsAnalytics.event("group_join_request", "protected" to password.isNotEmpty())
        if (_ui.value.groupBusy) return
        _ui.value = _ui.value.copy(groupBusy = true, groupAction = "JOIN", pendingGroupUuid = groupUuid, groupActionError = "")
        viewModelScope.launch {
            try {
                val ticket = withContext(Dispatchers.IO) { api.groupJoinTicket(session, groupUuid, password) }
                sendGroupJoin(ticket.groupUuid, ticket.ticket)
                scheduleGroupActionTimeout("JOIN", ticket.groupUuid)
            } catch (error: Exception) {
                _ui.value = _ui.value.copy(
                    groupBusy = false,
                    groupAction = "",
                    pendingGroupUuid = "",
                    groupActionError = friendlyGroupError(error, "No se pudo entrar al grupo."),
                )
            }
        }
    }

    /**
     * Unlike create and join, this needs no session or network call, and the busy check comes
     * before the analytics event. If the leave intent cannot be started, the busy state is cleared
     * at once with an error instead of waiting for the timeout.
     */
    fun leaveGroup() {
        if (_ui.value.groupBusy) return
        DarklandsAnalytics.event("group_leave_request")
        _ui.value = _ui.value.copy(groupBusy = true, groupAction = "LEAVE", pendingGroupUuid = "", groupActionError = "")
        val app = getApplication<Application>()
        val started = runCatching {
            app.startService(Intent(app, VoiceForegroundService::class.java).setAction(VoiceForegroundService.ACTION_GROUP_LEAVE))
        }.isSuccess
        if (started) scheduleGroupActionTimeout("LEAVE", "")
        else _ui.value = _ui.value.copy(groupBusy = false, groupAction = "", groupActionError = "No se pudo volver a proximidad.")
    }

    /**
     * After 8 seconds the state is reset only if the same action for the same group is still
     * pending. Example: a JOIN of "g1" that settles at 3 s clears groupBusy, so this check does
     * nothing; a newer action for another group is not touched either.
     */
    private fun scheduleGroupActionTimeout(action: String, groupUuid: String) {
        viewModelScope.launch {
            delay(8_000L)
            val current = _ui.value
            if (current.groupBusy && current.groupAction == action && current.pendingGroupUuid == groupUuid) {
                _ui.value = current.copy(
                    groupBusy = false,
                    groupAction = "",
                    pendingGroupUuid = "",
                    groupActionError = "El cambio de grupo tardó demasiado. Actualiza e inténtalo otra vez.",
                )
                refreshGroups()
            }
        }
    }

    /**
     * Bridge codes are matched after uppercasing, so "rate_limit" and "RATE_LIMIT" give the same
     * message; unknown codes get a generic one.
     */
    private fun friendlyBridgeGroupError(code: String): String = when (code.uppercase()) {
        "RATE_LIMIT" -> "Demasiados cambios de grupo. Espera un momento."
        "BRIDGE_OFFLINE" -> "La comunicación no está lista. Inténtalo cuando aparezca Conectado."
        "GROUP_TIMEOUT" -> "El servidor tardó demasiado en responder."
        "GROUP_TICKET_INVALID" -> "No se pudo validar el acceso al grupo. Vuelve a intentarlo."
        "SVC_UNAVAILABLE" -> "El servicio de grupos no está disponible en este momento."
        "GROUPS_DISABLED" -> "Los grupos no están habilitados para tu cuenta."
        else -> "No se pudo cambiar de grupo."
    }

    /**
     * Errors that are not from the API keep their own message. API errors are mapped by HTTP
     * status, and statuses not listed, such as 500, use the caller's fallback text.
     */
    private fun friendlyGroupError(error: Exception, fallback: String): String {
        if (error !is VoiceApiException) return error.message ?: fallback
        return when (error.status) {
            401, 403 -> "No tienes permiso para entrar a ese grupo."
            404 -> "Ese grupo ya no está disponible."
            409 -> "El grupo cambió. Actualiza la lista e inténtalo otra vez."
            429 -> "Demasiados intentos. Espera un momento."
            else -> fallback
        }
    }

    /**
     * getOrThrow rethrows a failed service start, so the caller's catch resets the busy state and
     * no timeout is scheduled.
     */
    private fun sendGroupJoin(groupUuid: String, ticket: String) {
        val app = getApplication<Application>()
        runCatching {
            app.startService(
                Intent(app, VoiceForegroundService::class.java)
                    .setAction(VoiceForegroundService.ACTION_GROUP_JOIN)
                    .putExtra(VoiceForegroundService.EXTRA_GROUP_UUID, groupUuid)
                    .putExtra(VoiceForegroundService.EXTRA_GROUP_TICKET, ticket),
            )
        }.getOrThrow()
    }

    /**
     * Only the login error is cleared; group action errors stay until the next group action
     * replaces them.
     */
    fun clearError() { _ui.value = _ui.value.copy(error = "") }
}
