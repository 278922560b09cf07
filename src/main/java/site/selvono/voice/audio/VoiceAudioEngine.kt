/*
 * Captures microphone audio in 20 ms frames, gates it with a level-based voice detector, encodes
 * it to Opus and hands each packet to the listener. In the other direction it queues incoming Opus
 * packets, decodes them per speaker, scales them by the volume settings and plays them. start()
 * builds the encoder, recorder and track, switches to communication mode, applies routing and
 * spawns one capture thread and one playback thread. close() clears the running flag and tears
 * everything down. The volatile settings field is the shared state both loops read, and
 * playbackQueue is the only hand-off between offerAudio callers and the playback thread.
 */
package site.selvono.voice.audio

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import androidx.core.content.ContextCompat
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusSignal
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import site.selvono.voice.model.AudioDiagnostics
import site.selvono.voice.model.AudioRouteMode
import site.selvono.voice.model.VoiceAudioSettings
import site.selvono.voice.storage.SettingsStore

/** Bidirectional Opus voice engine with capture, VAD, playback and diagnostics. */
class VoiceAudioEngine(
    private val context: Context,
    private val settingsStore: SettingsStore,
    private val listener: Listener,
) : AutoCloseable {
    companion object {
        const val SAMPLE_RATE = 48_000
        const val FRAME_SAMPLES = 960 // 20 ms mono @ 48k.
        private const val CHANNELS = 1
        private const val MAX_OPUS_BYTES = 1_000
        /**
         * 5,760 samples is 120 ms at 48 kHz, the output capacity given to every decode call.
         */
        private const val MAX_DECODE_SAMPLES = 5_760
        /**
         * Two bytes per 16-bit sample, so 1,920 bytes per frame; the recorder and track buffer
         * sizes are multiples of it.
         */
        private const val FRAME_BYTES = FRAME_SAMPLES * 2
        /**
         * Packets whose mode equals this value get group volume and no distance attenuation; every
         * other mode uses proximity volume scaled by the distance factor.
         */
        private const val MODE_STATIC = 3
        private const val VAD_HANGOVER_FRAMES = 8 // 160 ms trailing protection.
    }

    /**
     * Callbacks arrive on the capture thread, the playback thread, or the thread calling start or
     * the settings methods, so implementations cannot assume a single thread.
     */
    interface Listener {
        fun onEncodedAudio(opus: ByteArray)
        fun onStreamStopped()
        fun onMicLevel(level: Float)
        fun onAudioDiagnostics(value: AudioDiagnostics)
        fun onAudioError(message: String)
    }

    private val audioManager = context.getSystemService(AudioManager::class.java)
    /**
     * Volatile so both worker threads see a replaced value; each loop copies it into a local once
     * per packet or frame, so one frame is processed with a consistent snapshot.
     */
    private @Volatile var settings = settingsStore.loadAudio()
    /**
     * Bounded at 160 packets; when full, offerAudio discards the oldest entry to make room.
     */
    private val playbackQueue = LinkedBlockingQueue<Incoming>(160)
    /**
     * One decoder per speaker because an Opus decoder keeps state from packet to packet; created
     * lazily on the playback thread.
     */
    private val decoders = ConcurrentHashMap<UUID, OpusDecoder>()
    /**
     * Highest sequence accepted per speaker, used to drop stale or duplicate packets.
     */
    private val lastSequences = ConcurrentHashMap<UUID, Long>()
    /**
     * Assigned in start() before the capture thread exists, so captureLoop always sees an
     * initialized encoder.
     */
    private lateinit var encoder: OpusEncoder
    private var recorder: AudioRecord? = null
    private var track: AudioTrack? = null
    private var captureThread: Thread? = null
    private var playbackThread: Thread? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private @Volatile var running = false
    /**
     * Independent of settings.muted; either one blocks transmission.
     */
    private @Volatile var staffMuted = false

    @SuppressLint("MissingPermission")
    fun start() {
        // A second start while running does nothing.
        if (running) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            throw SecurityException("Permiso de micrófono no concedido.")

        // Voice-tuned 24 kbit/s VBR with in-band FEC sized for 5% loss; DTX is off, so every frame
        // that passes the gate yields a packet.
        encoder = OpusEncoder(SAMPLE_RATE, CHANNELS, OpusApplication.OPUS_APPLICATION_VOIP).apply {
            setBitrate(24_000)
            setComplexity(5)
            setSignalType(OpusSignal.OPUS_SIGNAL_VOICE)
            setUseVBR(true)
            setUseInbandFEC(true)
            setPacketLossPercent(5)
            setUseDTX(false)
        }

        val minRecord = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // At least six frames (11,520 bytes), or the platform minimum if that is larger.
        val recordBuffer = maxOf(minRecord, FRAME_BYTES * 6)
        val audioRecord = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(recordBuffer)
            .build()
        // A failed check throws before recorder, track or running are assigned, so the engine
        // stays stopped.
        require(audioRecord.state == AudioRecord.STATE_INITIALIZED) { "No se pudo inicializar AudioRecord." }

        val minTrack = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // At least ten frames (19,200 bytes) of playback buffer.
        val trackBuffer = maxOf(minTrack, FRAME_BYTES * 10)
        val audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(trackBuffer)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()
        require(audioTrack.state == AudioTrack.STATE_INITIALIZED) { "No se pudo inicializar AudioTrack." }
        recorder = audioRecord
        track = audioTrack

        // Communication mode is set before routing, and both effects attach to the recorder's
        // session.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        applyRoute(settings.routeMode)
        if (AcousticEchoCanceler.isAvailable()) {
            // A failure to set enabled is swallowed and the effect object is still kept.
            aec = AcousticEchoCanceler.create(audioRecord.audioSessionId)?.apply { runCatching { enabled = settings.echoCancellation } }
        }
        if (NoiseSuppressor.isAvailable()) {
            ns = NoiseSuppressor.create(audioRecord.audioSessionId)?.apply { runCatching { enabled = settings.noiseSuppression } }
        }
        // running must be true before the threads start or both loops would exit immediately.
        running = true
        audioTrack.play()
        audioRecord.startRecording()
        listener.onAudioDiagnostics(currentDiagnostics())
        // Daemon threads, so they do not keep the process alive.
        captureThread = thread(name = "selvono-voice-capture", isDaemon = true) { captureLoop(audioRecord) }
        playbackThread = thread(name = "selvono-voice-playback", isDaemon = true) { playbackLoop(audioTrack) }
    }

    /**
     * Persists to the store; updateRuntimeSettings applies the same changes without saving.
     */
    fun updateSettings(value: VoiceAudioSettings) = applySettings(value, persist = true)
    fun updateRuntimeSettings(value: VoiceAudioSettings) = applySettings(value, persist = false)
    fun setStaffMuted(value: Boolean) { staffMuted = value }

    /**
     * Runs on the caller's thread: effect toggles ignore failures, the route is reapplied, and
     * fresh diagnostics are pushed to the listener.
     */
    private fun applySettings(value: VoiceAudioSettings, persist: Boolean) {
        settings = value
        if (persist) settingsStore.saveAudio(value)
        runCatching { aec?.enabled = value.echoCancellation }
        runCatching { ns?.enabled = value.noiseSuppression }
        applyRoute(value.routeMode)
        listener.onAudioDiagnostics(currentDiagnostics())
    }

    fun offerAudio(speaker: UUID, mode: Int, sequence: Long, distanceFactor: Float, opus: ByteArray) {
        // Drops everything when stopped, deafened, empty, or when the speaker is muted in the
        // store.
        if (!running || settings.deafened || opus.isEmpty() || settingsStore.speakerMuted(speaker.toString())) return
        // Out-of-range factors are clamped, e.g. 1.7 becomes 1.0 and -0.2 becomes 0, which is then
        // dropped.
        val factor = distanceFactor.coerceIn(0f, 1f)
        if (factor <= 0f) return
        val last = lastSequences[speaker]
        // With last = 10, sequences 9 and 10 are rejected and 11 is accepted.
        if (last != null && sequence <= last) return // Stale network packet.
        // The sequence is recorded before enqueueing, so a packet later displaced from a full
        // queue still advances it.
        lastSequences[speaker] = sequence
        // The payload is copied so the caller may reuse its buffer.
        val packet = Incoming(speaker, mode, sequence, factor, opus.copyOf())
        // When full, the oldest packet is dropped and the new one retried, favouring fresh audio
        // over backlog.
        if (!playbackQueue.offer(packet)) {
            playbackQueue.poll()
            playbackQueue.offer(packet)
        }
    }

    private fun captureLoop(record: AudioRecord) {
        val pcm = ShortArray(FRAME_SAMPLES)
        val opus = ByteArray(MAX_OPUS_BYTES)
        var vadHangover = 0
        var wasTransmitting = false
        var lastLevelMs = 0L
        try {
            while (running) {
                val read = record.read(pcm, 0, pcm.size, AudioRecord.READ_BLOCKING)
                // An error code ends the loop and is reported. Short reads are skipped, so the
                // encoder only ever receives complete 960-sample frames.
                if (read < 0) throw IllegalStateException("No se pudo leer el micrófono ($read).")
                if (read != FRAME_SAMPLES) continue
                val current = settings
                // Gain comes before measurement, so the meter and VAD see the amplified signal.
                applyGain(pcm, read, current.microphoneGainDb)
                val level = dbFs(pcm, read)
                val now = System.currentTimeMillis()
                // The meter is throttled to about once per 100 ms, roughly every fifth frame.
                if (now - lastLevelMs >= 100L) {
                    // Maps -60..0 dBFS onto 0..1; -30 dBFS gives 0.5 and anything below -60 gives
                    // 0.
                    listener.onMicLevel(((level + 60f) / 60f).coerceIn(0f, 1f))
                    lastLevelMs = now
                }
                // With VAD disabled every frame counts as voice.
                val detectedVoice = level >= current.vadThresholdDb || !current.vadEnabled
                // Each voiced frame reloads the hangover; after speech ends, eight more frames
                // still pass before the gate closes.
                if (detectedVoice) vadHangover = VAD_HANGOVER_FRAMES else if (vadHangover > 0) vadHangover--
                val transmit = !staffMuted && !current.muted && (!current.vadEnabled || detectedVoice || vadHangover > 0)
                if (transmit) {
                    val size = encoder.encode(pcm, 0, FRAME_SAMPLES, opus, 0, opus.size)
                    if (size > 0) {
                        listener.onEncodedAudio(opus.copyOf(size))
                        wasTransmitting = true
                    }
                } else if (wasTransmitting) {
                    // Sent once on the transition from transmitting to silent, not on every silent
                    // frame.
                    listener.onStreamStopped()
                    wasTransmitting = false
                }
            }
        } catch (exception: Exception) {
            // Errors are only reported while running, so failures caused by close() stopping the
            // recorder stay silent.
            if (running) listener.onAudioError(exception.message ?: "Error capturando audio.")
        } finally {
            // Guarantees a closing stop notification when the loop ends mid-stream.
            if (wasTransmitting) listener.onStreamStopped()
        }
    }

    private fun playbackLoop(audioTrack: AudioTrack) {
        try {
            while (running) {
                // Blocks until a packet arrives; the interrupt from close() wakes it.
                val packet = playbackQueue.take()
                val decoder = decoders.computeIfAbsent(packet.speaker) { OpusDecoder(SAMPLE_RATE, CHANNELS) }
                // A fresh buffer each packet, since decode may fill up to 120 ms.
                val pcm = ShortArray(MAX_DECODE_SAMPLES)
                val decoded = decoder.decode(packet.opus, 0, packet.opus.size, pcm, 0, MAX_DECODE_SAMPLES, false)
                // A nonpositive sample count skips the packet.
                if (decoded <= 0) continue
                val current = settings
                val categoryVolume = if (packet.mode == MODE_STATIC) current.groupVolume else current.proximityVolume
                // Mute is checked again after decoding, so a speaker muted after queueing is
                // silenced while their decoder state still advances.
                if (settingsStore.speakerMuted(packet.speaker.toString())) continue
                val speakerVolume = settingsStore.speakerVolume(packet.speaker.toString())
                val distanceVolume = if (packet.mode == MODE_STATIC) 1f else packet.distanceFactor
                // Example: master 1.0, proximity 0.8, speaker 1.5 and distance 0.5 give 0.6;
                // applyLinearVolume caps the product at 4.
                applyLinearVolume(pcm, decoded, current.masterVolume * categoryVolume * speakerVolume * distanceVolume)
                // Blocking write paces this loop to the playback rate.
                audioTrack.write(pcm, 0, decoded, AudioTrack.WRITE_BLOCKING)
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag consumed by take().
            Thread.currentThread().interrupt()
        } catch (exception: Exception) {
            if (running) listener.onAudioError(exception.message ?: "Error reproduciendo audio.")
        }
    }

    private fun applyGain(samples: ShortArray, count: Int, gainDb: Float) {
        if (gainDb == 0f) return
        // dB to linear: +6 dB gives about 1.995, so sample 20,000 becomes 39,900 and clamps to
        // 32,767.
        val factor = 10.0.pow(gainDb / 20.0)
        for (i in 0 until count) samples[i] = (samples[i] * factor).roundToInt().coerceIn(-32768, 32767).toShort()
    }

    private fun applyLinearVolume(samples: ShortArray, count: Int, factor: Float) {
        // Negative products become silence; exactly 1 skips the loop.
        val safe = factor.coerceIn(0f, 4f)
        if (safe == 1f) return
        for (i in 0 until count) samples[i] = (samples[i] * safe).roundToInt().coerceIn(-32768, 32767).toShort()
    }

    /**
     * RMS level in dBFS, where a full-scale signal is 0. A constant 16,384 normalizes to 0.5 and
     * gives about -6.02 dBFS.
     */
    private fun dbFs(samples: ShortArray, count: Int): Float {
        // An empty frame reads as -120; true silence floors at 20·log10(1e-7) = -140.
        if (count <= 0) return -120f
        var sum = 0.0
        for (i in 0 until count) {
            val normalized = samples[i] / 32768.0
            sum += normalized * normalized
        }
        return (20.0 * log10(sqrt(sum / count).coerceAtLeast(0.0000001))).toFloat()
    }

    @Suppress("DEPRECATION")
    private fun applyRoute(mode: AudioRouteMode) {
        // API 31+ routes through communication devices; AUTO clears the choice and leaves routing
        // to the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mode == AudioRouteMode.AUTO) {
                audioManager.clearCommunicationDevice()
                return
            }
            val wanted = when (mode) {
                AudioRouteMode.EARPIECE -> setOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                AudioRouteMode.SPEAKER -> setOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                AudioRouteMode.BLUETOOTH -> setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET)
                AudioRouteMode.AUTO -> emptySet()
            }
            // The first available matching device is selected; if none matches, the device is
            // cleared.
            audioManager.availableCommunicationDevices.firstOrNull { it.type in wanted }
                ?.let { runCatching { audioManager.setCommunicationDevice(it) } }
                ?: runCatching { audioManager.clearCommunicationDevice() }
        } else {
            // Any route but Bluetooth stops the SCO link, which would otherwise keep the audio on
            // the headset.
            if (mode != AudioRouteMode.BLUETOOTH) {
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
            }
            // Older APIs use the speakerphone and SCO flags; EARPIECE and AUTO both just turn the
            // speakerphone off.
            when (mode) {
                AudioRouteMode.SPEAKER -> audioManager.isSpeakerphoneOn = true
                AudioRouteMode.EARPIECE, AudioRouteMode.AUTO -> audioManager.isSpeakerphoneOn = false
                AudioRouteMode.BLUETOOTH -> {
                    audioManager.startBluetoothSco()
                    audioManager.isBluetoothScoOn = true
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun currentDiagnostics(): AudioDiagnostics {
        // On API 31+ the label reflects the device actually in use; otherwise it is inferred from
        // the legacy flags plus the selected mode.
        val route = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            routeLabel(runCatching { audioManager.communicationDevice?.type }.getOrNull())
        } else {
            when {
                audioManager.isBluetoothScoOn -> "BLUETOOTH"
                audioManager.isSpeakerphoneOn -> "ALTAVOZ"
                settings.routeMode == AudioRouteMode.EARPIECE -> "AURICULAR"
                else -> "AUTO/AURICULAR"
            }
        }
        return AudioDiagnostics(
            selectedRoute = settings.routeMode,
            activeRoute = route,
            noiseSuppressionAvailable = NoiseSuppressor.isAvailable(),
            noiseSuppressionActive = runCatching { ns?.enabled == true }.getOrDefault(false),
            echoCancellationAvailable = AcousticEchoCanceler.isAvailable(),
            echoCancellationActive = runCatching { aec?.enabled == true }.getOrDefault(false),
        )
    }

    /**
     * Unlisted types come back as TIPO_ plus the numeric type; no device gives N/D.
     */
    private fun routeLabel(type: Int?): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "AURICULAR"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "ALTAVOZ"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER -> "BLUETOOTH"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> "CABLE/USB"
        null -> "N/D"
        else -> "TIPO_$type"
    }

    override fun close() {
        // A no-op unless running; the threads are interrupted but not joined.
        if (!running) return
        running = false
        captureThread?.interrupt()
        playbackThread?.interrupt()
        captureThread = null
        playbackThread = null
        playbackQueue.clear()
        decoders.clear()
        // Clearing per-speaker state lets a later start accept any sequence from each speaker.
        lastSequences.clear()
        // Each stop and release is guarded so one failure does not skip the rest of the teardown.
        runCatching { recorder?.stop() }
        runCatching { track?.stop() }
        runCatching { recorder?.release() }
        runCatching { track?.release() }
        recorder = null
        track = null
        runCatching { aec?.release() }
        runCatching { ns?.release() }
        aec = null
        ns = null
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { audioManager.clearCommunicationDevice() }
        } else {
            runCatching {
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
                audioManager.isSpeakerphoneOn = false
            }
        }
        // Normal mode is restored last, after routing is reset.
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    /**
     * An immutable snapshot of one received packet, carrying what playback needs for decoding and
     * volume.
     */
    private data class Incoming(
        val speaker: UUID,
        val mode: Int,
        val sequence: Long,
        val distanceFactor: Float,
        val opus: ByteArray,
    )
}
