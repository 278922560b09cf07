package site.selvono.voice.ui

import site.selvono.voice.model.VoiceAudioSettings
import site.selvono.voice.model.VoiceGroup
import site.selvono.voice.model.VoiceMetricSample
import site.selvono.voice.model.VoiceServiceHealth
import site.selvono.voice.model.VoiceSession

/**
 * Every property has a default, so VoiceUiState() gives a full starting state with no session, no
 * groups and health WAITING. All properties are val, so a change means copy(), which keeps
 * untouched fields.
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
    val groupError: String = "",
    val rememberedPlayer: String = "",
    val rememberedPassword: String = "",
    val rememberedPlatform: String = "java",
    val rememberCredentials: Boolean = false,
    val apiHealth: VoiceServiceHealth = VoiceServiceHealth.WAITING,
    val serverVoiceEnabled: Boolean = false,
    val serverName: String = "Darklands",
    val liveSamples: List<VoiceMetricSample> = emptyList(),
    val history24h: List<VoiceMetricSample> = emptyList(),
)
