/*
 * One timestamped snapshot of ping, microphone level, speaker count and connection flags.
 */
package site.selvono.voice.model

data class VoiceMetricSample(val timestampMs: Long, val pingMs: Int, val micLevel: Float, val speakers: Int, val voiceConnected: Boolean, val minecraftOnline: Boolean)
