/*
 * Bundles voice policy flags; by default every feature is on, nothing is staff-muted or blocked,
 * and gain mode is USER at 0 dB.
 */
package site.selvono.voice.model

data class VoicePolicyState(
    val voiceEnabled: Boolean = true,
    val proximityEnabled: Boolean = true,
    val groupsEnabled: Boolean = true,
    val createGroupsEnabled: Boolean = true,
    val staffMuted: Boolean = false,
    val blocked: Boolean = false,
    val gainMode: String = "USER",
    val staffGainDb: Float = 0f
)
