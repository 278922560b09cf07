/*
 * Carries the HTTP status and server error code from failed replies.
 */
package site.selvono.voice.network

class VoiceApiException(val status: Int, val code: String) : RuntimeException("HTTP $status $code")
