package site.selvono.voice.network

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.json.JSONObject
import site.selvono.voice.model.VoicePublicConfig
import site.selvono.voice.model.VoiceSession

/**
 * The game server's voice bridge: JSON lines over TCP for control, UDP datagrams for Opus audio.
 * Callbacks arrive on the bridge's own threads. onDisconnected fires once, and never after close().
 */
class BridgeClient(private val listener: Listener) {
    interface Listener {
        fun onReady(platform: String)
        fun onAudio(speaker: UUID, mode: Int, sequence: Long, distanceFactor: Float, opus: ByteArray)
        fun onSpeakerMetadata(speaker: UUID, name: String)
        fun onDisconnected(reason: String)
        fun onPing(ms: Int)
        fun onPolicy(policy: PolicyState)
        fun onGroupState(group: GroupState)
    }

    data class PolicyState(
        val voiceEnabled: Boolean,
        val proximityEnabled: Boolean,
        val groupsEnabled: Boolean,
        val createGroupsEnabled: Boolean,
        val staffMuted: Boolean,
        val blocked: Boolean,
        val gainMode: String,
        val staffGainDb: Float
    )

    data class GroupState(val state: String, val groupUuid: String, val name: String, val type: String, val error: String)

    /** The server holds the player back for now (e.g. MINECRAFT_OFFLINE); the caller retries. */
    class Waiting(val reasonCode: String) : Exception(reasonCode)

    /** The server refuses this client (e.g. NATIVE_SVC_ACTIVE). */
    class Rejected(val reasonCode: String) : Exception(reasonCode)

    @Volatile private var closed = false
    private val ended = AtomicBoolean(false)
    private val sequence = AtomicLong(0)
    private var socket: Socket? = null
    private var writer: BufferedWriter? = null
    private var udp: DatagramSocket? = null
    private var token = ByteArray(16)
    private var pingThread: Thread? = null

    /**
     * Blocks until the server answers the signed hello: returns once ready, throws Waiting or
     * Rejected on those answers and IOException when the bridge can't be reached.
     */
    fun connect(session: VoiceSession, config: VoicePublicConfig) {
        val control = Socket().apply {
            connect(InetSocketAddress(config.host, config.controlPort), 10_000)
            soTimeout = 15_000
            tcpNoDelay = true
        }
        socket = control
        writer = control.getOutputStream().bufferedWriter(Charsets.UTF_8)
        val reader = control.getInputStream().bufferedReader(Charsets.UTF_8)
        val timestamp = Instant.now().epochSecond.toString()
        val nonce = VoiceApi.randomHex(16)
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(Base64.getDecoder().decode(session.sessionKeyB64), "HmacSHA256"))
        }
        val signature = Base64.getEncoder().encodeToString(
            mac.doFinal("CRHUBVOICE|BRIDGE|1|${session.sessionId}|$timestamp|$nonce".toByteArray(Charsets.UTF_8))
        )
        send(
            JSONObject().put("type", "hello").put("protocol", config.protocolVersion)
                .put("session_id", session.sessionId).put("device_id", session.deviceId)
                .put("timestamp", timestamp).put("nonce", nonce).put("signature", signature)
        )
        val answer = JSONObject(reader.readLine() ?: throw IOException("BRIDGE_CLOSED"))
        when (answer.optString("type")) {
            "ready" -> Unit
            "waiting" -> { close(); throw Waiting(answer.optString("reason", "WAITING")) }
            "rejected" -> { close(); throw Rejected(answer.optString("reason", "REJECTED")) }
            else -> { close(); throw IOException("BRIDGE_PROTOCOL") }
        }
        token = answer.getString("audio_token").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        udp = DatagramSocket().apply { connect(InetSocketAddress(config.host, config.audioPort)) }
        control.soTimeout = 0
        listener.onReady(answer.optString("platform", ""))
        sendDatagram(ByteArray(0), false, sequence.get())
        thread(name = "selvono-bridge-control", isDaemon = true) { readControl(reader) }
        thread(name = "selvono-bridge-audio", isDaemon = true) { readAudio() }
        pingThread = thread(name = "selvono-bridge-ping", isDaemon = true) {
            try {
                while (!closed) {
                    Thread.sleep(5_000)
                    send(JSONObject().put("type", "ping").put("t", System.currentTimeMillis()))
                    sendDatagram(ByteArray(0), false, sequence.get())
                }
            } catch (_: InterruptedException) {
            }
        }
    }

    fun currentGroup() = send(JSONObject().put("type", "group_current"))

    fun joinGroup(groupUuid: String, ticket: String) =
        send(JSONObject().put("type", "group_join").put("group_uuid", groupUuid).put("ticket", ticket))

    fun leaveGroup() = send(JSONObject().put("type", "group_leave"))

    fun sendStop() = send(JSONObject().put("type", "stop"))

    fun sendAudio(opus: ByteArray, whisper: Boolean) = sendDatagram(opus, whisper, sequence.getAndIncrement())

    fun close() {
        closed = true
        pingThread?.interrupt()
        runCatching { socket?.close() }
        runCatching { udp?.close() }
    }

    private fun readControl(reader: BufferedReader) {
        try {
            while (!closed) {
                val message = JSONObject(reader.readLine() ?: break)
                when (message.optString("type")) {
                    "policy" -> listener.onPolicy(
                        PolicyState(
                            voiceEnabled = message.optBoolean("voice", true),
                            proximityEnabled = message.optBoolean("proximity", true),
                            groupsEnabled = message.optBoolean("groups", true),
                            createGroupsEnabled = message.optBoolean("create_groups", true),
                            staffMuted = message.optBoolean("muted", false),
                            blocked = message.optBoolean("blocked", false),
                            gainMode = message.optString("gain_mode", "USER"),
                            staffGainDb = message.optDouble("staff_gain_db", 0.0).toFloat()
                        )
                    )
                    "group" -> listener.onGroupState(
                        GroupState(
                            message.optString("state"),
                            message.optString("group_uuid"),
                            message.optString("name"),
                            message.optString("group_type"),
                            message.optString("error")
                        )
                    )
                    "speaker" -> listener.onSpeakerMetadata(UUID.fromString(message.getString("uuid")), message.optString("name"))
                    "pong" -> listener.onPing((System.currentTimeMillis() - message.optLong("t")).toInt().coerceAtLeast(0))
                    "bye" -> { disconnect(message.optString("reason", "BRIDGE_BYE")); return }
                }
            }
            disconnect("BRIDGE_CLOSED")
        } catch (e: Exception) {
            disconnect("BRIDGE_ERROR")
        }
    }

    private fun readAudio() {
        val buffer = ByteArray(2_048)
        try {
            while (!closed) {
                val packet = DatagramPacket(buffer, buffer.size)
                udp?.receive(packet) ?: return
                // Speaker UUID (16), mode (1), sequence (8), distance factor (4), then Opus.
                if (packet.length <= 29) continue
                val data = ByteBuffer.wrap(packet.data, 0, packet.length)
                val speaker = UUID(data.long, data.long)
                val mode = data.get().toInt()
                val seq = data.long
                val factor = data.float
                listener.onAudio(speaker, mode, seq, factor, ByteArray(data.remaining()).also { data.get(it) })
            }
        } catch (e: IOException) {
            disconnect("BRIDGE_AUDIO_ERROR")
        }
    }

    private fun send(message: JSONObject) {
        val out = writer ?: return
        try {
            synchronized(out) {
                out.write(message.toString())
                out.write("\n")
                out.flush()
            }
        } catch (e: IOException) {
            disconnect("BRIDGE_ERROR")
        }
    }

    private fun sendDatagram(opus: ByteArray, whisper: Boolean, seq: Long) {
        val socket = udp ?: return
        val data = ByteBuffer.allocate(25 + opus.size).put(token).putLong(seq).put(if (whisper) 1 else 0).put(opus)
        runCatching { socket.send(DatagramPacket(data.array(), data.capacity())) }
    }

    private fun disconnect(reason: String) {
        if (closed || !ended.compareAndSet(false, true)) return
        close()
        listener.onDisconnected(reason)
    }
}
