/*
 * Immutable group description holding member count plus join and password flags.
 */
package site.selvono.voice.model

data class VoiceGroup(val uuid: String, val name: String, val type: String, val passwordRequired: Boolean, val source: String, val memberCount: Int, val joinSupported: Boolean)
