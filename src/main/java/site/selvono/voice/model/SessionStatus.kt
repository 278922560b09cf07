/*
 * Session flags for online and voice connection, voice permissions, staff mute, block status, and
 * gain settings.
 */
package site.selvono.voice.model

data class SessionStatus(
  val minecraftOnline: Boolean,
  val voiceConnected: Boolean,
  val clientType: String,
  val voiceAllowed: Boolean,
  val proximityAllowed: Boolean,
  val groupsAllowed: Boolean,
  val createGroupsAllowed: Boolean,
  val staffMuted: Boolean,
  val blocked: Boolean,
  val gainMode: String,
  val staffGainDb: Float
)
