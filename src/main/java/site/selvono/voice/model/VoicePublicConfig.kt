/*
 * Carries voice server connection details, version requirements and feature switches; no field has
 * a default, so each must be supplied.
 */
package site.selvono.voice.model

data class VoicePublicConfig(
    val enabled: Boolean,
    val serverName: String,
    val host: String,
    val controlPort: Int,
    val audioPort: Int,
    val protocolVersion: Int,
    val appMinVersion: String,
    val proximityEnabled: Boolean,
    val groupsEnabled: Boolean,
    val createGroupsEnabled: Boolean
)
