package site.selvono.voice

import android.Manifest
import android.content.Intent
import android.os.Looper
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import site.selvono.voice.service.VoiceForegroundService

/**
 * Test support: the stand-in voice server (stubs/voice_server.py), started once per JVM, and the
 * host's part that Robolectric leaves to the caller: service intents, the main looper, a microphone.
 */
object StandIn {
    val players = File("target/stub/players.json")
    private var service: ServiceController<VoiceForegroundService>? = null
    private var startId = 0

    /** Starts the server unless this JVM already did; every test sandbox sees the same process. */
    @Synchronized
    fun start() {
        resetPlayers()
        if ((System.getProperties()["voice.standin"] as? Process)?.isAlive == true) return
        val process = ProcessBuilder(
            "python3", "stubs/voice_server.py", "--players", players.path, "--dir", "target/stub", "--until-stdin-closes"
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        check(process.inputStream.bufferedReader().readLine() == "READY") { "the stand-in voice server did not start" }
        System.getProperties()["voice.standin"] = process
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    }

    fun resetPlayers() {
        players.parentFile.mkdirs()
        File("stubs/players.json").copyTo(players, overwrite = true)
    }

    fun editPlayer(name: String, edit: (JSONObject) -> Unit) {
        val root = JSONObject(players.readText())
        val list = root.getJSONArray("players")
        for (i in 0 until list.length()) list.getJSONObject(i).takeIf { it.getString("name") == name }?.let(edit)
        players.writeText(root.toString())
    }

    /** Hands each service intent the app sent to VoiceForegroundService, as Android would. */
    fun deliverServiceIntents() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val running = service
            service = if (running == null) {
                Robolectric.buildService(VoiceForegroundService::class.java, intent).create().startCommand(0, ++startId)
            } else running.withIntent(intent).startCommand(0, ++startId)
            // Android destroys a service that stopped itself.
            if (shadowOf(service!!.get()).isStoppedBySelf) {
                service!!.destroy()
                service = null
            }
        }
    }

    /** Disconnects and destroys the running service, so the next test starts from a fresh state. */
    fun stopService() {
        val app = RuntimeEnvironment.getApplication()
        service?.withIntent(Intent(app, VoiceForegroundService::class.java).setAction(VoiceForegroundService.ACTION_DISCONNECT))
            ?.startCommand(0, ++startId)?.destroy()
        service = null
    }

    /** Runs the main looper and the service intents until the condition holds. */
    fun waitUntil(timeoutMs: Long = 10_000, deliver: Boolean = true, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; runtime: ${VoiceForegroundService.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            if (deliver) deliverServiceIntents()
            Thread.sleep(20)
        }
    }

    /** Frames the microphone has been read for. */
    val heard = AtomicInteger()

    /** A microphone that hears a steady 440 Hz tone, in real time. */
    fun speak() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var phase = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                heard.incrementAndGet()
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (8_000 * sin(2 * PI * 440 * phase++ / 48_000)).toInt().toShort()
                return sizeInShorts
            }
        })
    }
}
