/*
 * Wraps the voice server's JSON-over-HTTPS API. Each public method builds a request, sends it
 * through request, checks the ok flag and maps reply fields into model objects, using defaults for
 * absent keys. loginBasic is the only call that produces a VoiceSession. The session-taking
 * methods all go through signedRequest, which adds HMAC headers keyed by that session's key.
 * Non-2xx replies raise VoiceApiException, and 2xx replies without ok=true raise
 * IllegalArgumentException; every call blocks on the network.
 */
package site.selvono.voice.network

import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import site.selvono.voice.BuildConfig
import site.selvono.voice.model.GroupTicket
import site.selvono.voice.model.SessionStatus
import site.selvono.voice.model.VoiceGroup
import site.selvono.voice.model.VoicePublicConfig
import site.selvono.voice.model.VoiceSession

class VoiceApi(baseUrl: String = "https://voiceapi.server.example".trimEnd('/')) {
    /**
     * An unparseable URL throws MalformedURLException and a non-https scheme fails require, both
     * when the object is constructed rather than on the first request.
     */
    private val baseUrl = baseUrl.also {
        require(URL(it).protocol.lowercase(Locale.ROOT) == "https") {
            "Darklands requiere HTTPS en builds de release."
        }
    }

    fun publicConfig(): VoicePublicConfig {
        val response = request("GET", "/v1/voice/config")
        response.requireOk()
        // endpoint and features are mandatory: getJSONObject throws JSONException if either is
        // missing, unlike the scalar fields, which fall back to defaults.
        val endpoint = response.getJSONObject("endpoint")
        val features = response.getJSONObject("features")
        // Each port falls back to a shared "port" key and then to 0, so {"port":24454} alone gives
        // controlPort = audioPort = 24454.
        return VoicePublicConfig(
            enabled = response.optBoolean("enabled", false),
            serverName = response.optString("server_name", "Darklands"),
            host = endpoint.optString("host", ""),
            controlPort = endpoint.optInt("control_port", endpoint.optInt("port", 0)),
            audioPort = endpoint.optInt("audio_port", endpoint.optInt("port", 0)),
            protocolVersion = response.optInt("protocol_version", 2),
            appMinVersion = response.optString("app_min_version", "0.1.0"),
            proximityEnabled = features.optBoolean("proximity", true),
            groupsEnabled = features.optBoolean("groups", true),
            createGroupsEnabled = features.optBoolean("create_groups", true)
        )
    }

    fun loginBasic(player: String, password: String, platform: String, deviceId: String): LoginResult {
        // Case and surrounding spaces are ignored, so " Bedrock " is sent as bedrock, and anything
        // else, such as "pc", is sent as java.
        val normalizedPlatform = if (platform.trim().lowercase(Locale.ROOT) == "bedrock") "bedrock" else "java"
        // The device name is capped at 120 characters and the app version at 40.
        val deviceName = "Android ${Build.MANUFACTURER} ${Build.MODEL}".take(120)
        val body = JSONObject()
            .put("player", player.trim())
            .put("platform", normalizedPlatform)
            .put("password", password)
            .put("device_id", deviceId)
            .put("device_name", deviceName)
            .put("app_version", BuildConfig.VERSION_NAME.take(40))
            .toString()
        val response = request("POST", "/v1/voice/auth/login-basic", body)
        response.requireOk()

        val sessionKeyB64 = response.getString("session_key_b64")
        // Invalid Base64 makes the decoder throw IllegalArgumentException, and a key that isn't
        // exactly 32 bytes fails require; signedRequest relies on this key for its HMAC.
        val key = Base64.getDecoder().decode(sessionKeyB64)
        require(key.size == 32) { "Clave de sesión inválida." }

        // The Base64 text is stored rather than the decoded bytes, so signedRequest decodes it
        // again on every call; player_name falls back to the trimmed input.
        val session = VoiceSession(
            playerName = response.optString("player_name", player.trim()),
            sessionId = response.getString("session_id"),
            sessionKeyB64 = sessionKeyB64,
            deviceId = deviceId,
            expiresAt = response.getString("expires_at"),
            serverId = response.getString("server_id"),
            authVersion = response.getLong("auth_version")
        )
        // Login through this path always reports pinVerified as false.
        return LoginResult(
            session = session,
            pinVerified = false
        )
    }

    fun sessionStatus(session: VoiceSession): SessionStatus {
        val response = signedRequest(session, "GET", "/v1/voice/auth/session")
        response.requireOk()
        val permissions = response.getJSONObject("permissions")
        val microphone = response.getJSONObject("microphone")
        // moderation is optional and reads as all-false when absent, while permissions and
        // microphone must be present or getJSONObject throws.
        val moderation = response.optJSONObject("moderation") ?: JSONObject()
        return SessionStatus(
            minecraftOnline = response.optBoolean("minecraft_online", false),
            voiceConnected = response.optBoolean("voice_connected", false),
            clientType = response.optString("client_type", ""),
            voiceAllowed = permissions.optBoolean("voice", false),
            proximityAllowed = permissions.optBoolean("proximity", false),
            groupsAllowed = permissions.optBoolean("groups", false),
            createGroupsAllowed = permissions.optBoolean("create_groups", false),
            staffMuted = moderation.optBoolean("muted", false),
            blocked = moderation.optBoolean("blocked", false),
            gainMode = microphone.optString("gain_mode", "USER"),
            staffGainDb = microphone.optDouble("staff_gain_db", 0.0).toFloat()
        )
    }

    fun groups(session: VoiceSession): Pair<List<VoiceGroup>, String> {
        val response = signedRequest(session, "GET", "/v1/voice/groups")
        response.requireOk()
        // A missing groups array yields an empty list; each element must be an object with uuid
        // and name strings, or parsing throws.
        val array = response.optJSONArray("groups") ?: JSONArray()
        val groups = buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    VoiceGroup(
                        uuid = item.getString("uuid"),
                        name = item.getString("name"),
                        type = item.optString("type", "NORMAL"),
                        passwordRequired = item.optBoolean("password_required", false),
                        source = item.optString("source", "SELVONO"),
                        memberCount = item.optInt("member_count", 0),
                        joinSupported = item.optBoolean("join_supported", true)
                    )
                )
            }
        }
        // The second value is the active group's uuid, or an empty string when the reply has none.
        return groups to response.optString("active_group_uuid", "")
    }

    fun createGroup(session: VoiceSession, name: String, type: String, password: String): GroupTicket {
        // The name is trimmed and then cut to 16 characters, so "  My Friends Group  " becomes "My
        // Friends Group".
        val body = JSONObject()
            .put("name", name.trim().take(16))
            .put("type", type.uppercase(Locale.ROOT))
        // An empty password omits the key entirely instead of sending an empty string.
        if (password.isNotEmpty()) body.put("password", password)
        val response = signedRequest(session, "POST", "/v1/voice/groups/create", body.toString())
        response.requireOk()
        val group = response.getJSONObject("group")
        // The uuid comes from the nested group object, while the ticket comes from the top level
        // of the reply.
        return GroupTicket(group.getString("uuid"), response.getString("join_ticket"))
    }

    fun groupJoinTicket(session: VoiceSession, groupUuid: String, password: String): GroupTicket {
        val body = JSONObject().put("group_uuid", groupUuid)
        if (password.isNotEmpty()) body.put("password", password)
        val response = signedRequest(session, "POST", "/v1/voice/groups/join-ticket", body.toString())
        response.requireOk()
        // The returned uuid is the one the server echoes, not the groupUuid argument.
        return GroupTicket(response.getString("group_uuid"), response.getString("join_ticket"))
    }

    fun logout(session: VoiceSession) {
        // The ok flag is read and discarded, so a 2xx reply with ok=false returns normally;
        // non-2xx replies still throw from request.
        signedRequest(session, "POST", "/v1/voice/auth/logout", "{}").optBoolean("ok", false)
    }

    // Signs the request with HMAC-SHA256 over method, path, session, timestamp, nonce and body hash.
    private fun signedRequest(
        session: VoiceSession,
        method: String,
        path: String,
        body: String? = null
    ): JSONObject {
        // A null body is hashed as zero bytes, so GET requests sign the SHA-256 of empty input.
        val rawBody = body?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        // The timestamp is Unix seconds as a decimal string, and the nonce is 24 random bytes
        // written as 48 hex characters; both are sent as headers alongside the signature.
        val timestamp = Instant.now().epochSecond.toString()
        val nonce = randomHex(24)
        val bodyHash = sha256Hex(rawBody)
        // The fields are joined with | in this fixed order, and path is signed exactly as passed,
        // without the base URL.
        val canonical = "CRHUBVOICE|API|1|${method.uppercase(Locale.ROOT)}|$path|${session.sessionId}|$timestamp|$nonce|$bodyHash"
            .toByteArray(Charsets.UTF_8)
        val key = Base64.getDecoder().decode(session.sessionKeyB64)
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(key, "HmacSHA256"))
        }
        // The 32-byte MAC is sent as standard Base64.
        val signature = Base64.getEncoder().encodeToString(mac.doFinal(canonical))

        return request(
            method = method,
            path = path,
            body = body,
            headers = mapOf(
                "X-Voice-Session" to session.sessionId,
                "X-Voice-Timestamp" to timestamp,
                "X-Voice-Nonce" to nonce,
                "X-Voice-Signature" to signature
            )
        )
    }

    private fun request(
        method: String,
        path: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap()
    ): JSONObject {
        // A fresh connection is opened per call, with a 10 s connect timeout and a 12 s read
        // timeout.
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 12_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            // Caller headers are set after Accept, so a header with that name would replace it.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Writing the body here sends it before responseCode is read below.
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
        }

        val code = connection.responseCode
        // errorStream can be null for an error with no body; the safe calls and orEmpty turn that
        // into an empty string.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        connection.disconnect()
        // A blank body becomes an empty object, while non-JSON text throws JSONException.
        val json = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (code !in 200..299) {
            // A 401 reply of {"error":"bad_sig"} throws with the message "HTTP 401 bad_sig", and a
            // missing error field gives "http_error".
            throw VoiceApiException(code, json.optString("error", "http_error"))
        }
        return json
    }

    private fun JSONObject.requireOk() {
        // A reply succeeds only when it explicitly carries ok=true, so a missing ok counts as
        // failure.
        if (!optBoolean("ok", false)) {
            throw IllegalArgumentException(optString("error", "Respuesta inválida del servidor."))
        }
    }

    private fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is String -> JSONObject.quote(value)
        is Boolean -> if (value) "true" else "false"
        is Number -> value.toString()
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.get(it)) }
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { key ->
            JSONObject.quote(key) + ":" + canonicalJson(value.get(key))
        }
        else -> JSONObject.quote(value.toString())
    }

    companion object {
        /**
         * The output is lower-case hex with two digits per byte, because %02x formats a Byte as
         * its unsigned value.
         */
        fun sha256Hex(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

        /**
         * Returns 2 × bytes hex characters, for example 48 for 24 bytes.
         */
        fun randomHex(bytes: Int): String =
            Random.nextBytes(bytes).joinToString("") { "%02x".format(it) }
    }

    /**
     * Pairs the new session with whether a PIN step has been verified.
     */
    data class LoginResult(val session: VoiceSession, val pinVerified: Boolean)
}
