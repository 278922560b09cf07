/*
 * Bundles a player's session fields into one immutable value with value-based equality.
 */
package site.selvono.voice.model

data class VoiceSession(
	val playerName: String,
	val sessionId: String,
	val sessionKeyB64: String,
	val deviceId: String,
	val expiresAt: String,
	val serverId: String,
	val authVersion: Long
)
