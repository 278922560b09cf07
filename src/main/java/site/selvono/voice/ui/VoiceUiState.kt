/*
 * Holds an immutable snapshot of the voice screen's state: the session, audio settings, login and
 * group-action progress, saved credentials, service health and metric samples.
 */
package site.selvono.voice.ui

import site.selvono.voice.model.VoiceAudioSettings
import site.selvono.voice.model.VoiceGroup
import site.selvono.voice.model.VoiceMetricSample
import site.selvono.voice.model.VoiceServiceHealth
import site.selvono.voice.model.VoiceSession

/**
 * Because this is a data class, changes are made by copying with new values. With no arguments it
 * has no session, WAITING health, the "java" platform, empty lists and strings, and every flag
 * false.
 */
data class VoiceUiState(
    val session: VoiceSession? = null,
    val audioSettings: VoiceAudioSettings = VoiceAudioSettings(),
    val loginBusy: Boolean = false,
    val error: String = "",
    val pinVerified: Boolean = false,
    val groups: List<VoiceGroup> = emptyList(),
    val groupBusy: Boolean = false,
    val groupAction: String = "",
    val pendingGroupUuid: String = "",
    val groupActionError: String = "",
    val savedPlayer: String = "",
    val savedPassword: String = "",
    val loginPlatform: String = "java",
    val rememberCredentials: Boolean = false,
    val serviceHealth: VoiceServiceHealth = VoiceServiceHealth.WAITING,
    val serviceEnabled: Boolean = false,
    val serverName: String = "Darklands",
    val liveSamples: List<VoiceMetricSample> = emptyList(),
    val history: List<VoiceMetricSample> = emptyList(),
)
