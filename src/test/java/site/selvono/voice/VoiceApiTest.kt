/*
 * Exercises VoiceApi against the StandIn server. It checks that plain HTTP is refused, then
 * follows one session from login through status, group creation and listing to logout.
 */
package site.selvono.voice

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.selvono.voice.network.VoiceApi
import site.selvono.voice.network.VoiceApiException

@RunWith(RobolectricTestRunner::class)
class VoiceApiTest {
    @Test fun onlyHttpsIsAccepted() {
        val error = assertThrows(IllegalArgumentException::class.java) { VoiceApi("http://voiceapi.server.example") }
        assertEquals("Darklands requiere HTTPS en builds de release.", error.message)
    }

    @Test fun signedRequestsPassOnlyWithTheSessionKey() {
        StandIn.start()
        val api = VoiceApi()
        // The player name is trimmed and the platform lower-cased, as the following assertions
        // show.
        val session = api.loginBasic(" Alex ", "alex-pass", "Bedrock", "device-1").session
        assertEquals("Alex", session.playerName)
        val status = api.sessionStatus(session)
        assertTrue(status.minecraftOnline && status.voiceAllowed && status.groupsAllowed)
        assertEquals("bedrock", status.clientType)
        val ticket = api.createGroup(session, "Puerto secreto largo", "open", "clave")
        // The 20-character group name "Puerto secreto largo" is listed as its first 16 characters.
        assertEquals(ticket.groupUuid, api.groups(session).first.single { it.name == "Puerto secreto l" }.uuid)

        // A 32-byte key that differs from the session's; a request signed with it is refused with
        // 401 and invalid_signature.
        val otherKey = Base64.getEncoder().encodeToString(ByteArray(32) { 7 })
        val refused = assertThrows(VoiceApiException::class.java) { api.groups(session.copy(sessionKeyB64 = otherKey)) }
        assertEquals(401 to "invalid_signature", refused.status to refused.code)
        // After logout the same session is rejected with 401.
        api.logout(session)
        assertEquals(401, assertThrows(VoiceApiException::class.java) { api.sessionStatus(session) }.status)
    }
}
