/*
 * Holds one immutable snapshot of the voice client's state, whose defaults describe a logged-out,
 * disconnected client with no speakers, active group or errors.
 */
package site.selvono.voice.model

/**
 * As a data class, state changes go through copy(), which keeps every field not named.
 */
data class VoiceRuntimeState(
	val phase: VoicePhase = VoicePhase.LOGGED_OUT,
	val playerName: String = "",
	val minecraftOnline: Boolean = false,
	val voiceConnected: Boolean = false,
	val connectedSinceMs: Long = 0,
	val platform: String = "",
	val statusText: String = "Sin sesión",
	val error: String = "",
	val micLevel: Float = 0f,
	val pingMs: Int = 0,
	val networkType: String = "N/D",
	val audioDiagnostics: AudioDiagnostics = AudioDiagnostics(),
	val policy: VoicePolicyState = VoicePolicyState(),
	val speakers: Map<String, SpeakerState> = emptyMap(),
	val activeGroupUuid: String = "",
	val activeGroupName: String = "",
	val activeGroupType: String = "",
	val groupOperationError: String = ""
)
