/*
 * Enumerates voice-client states; ordinals follow declaration order, LOGGED_OUT first, ERROR last.
 */
package site.selvono.voice.model

enum class VoicePhase {
  LOGGED_OUT,
  SESSION_READY,
  CONNECTING,
  WAITING_MINECRAFT,
  RECONNECTING,
  NO_NETWORK,
  VOICE_READY,
  MUTED,
  BLOCKED,
  NATIVE_SVC_ACTIVE,
  ERROR
}
