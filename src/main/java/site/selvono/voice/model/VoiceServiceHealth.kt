/*
 * Lists the four health states a voice service can report.
 */
package site.selvono.voice.model

enum class VoiceServiceHealth {
	ONLINE,
	OFFLINE,
	WAITING,
	ERROR
}
