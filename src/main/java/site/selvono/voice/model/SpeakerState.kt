/*
 * Immutable per-speaker record; volume and distanceFactor default to 1, lastSequence to -1.
 */
package site.selvono.voice.model

data class SpeakerState(val uuid: String, val displayName: String = "", val mode: Int, val volume: Float = 1f, val mutedForMe: Boolean = false, val distanceFactor: Float = 1f, val lastSequence: Long = -1)
