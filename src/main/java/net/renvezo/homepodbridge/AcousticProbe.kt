/*
 * Runs one diagnostic session that plays timed chirps through the owned receiver connection and
 * records them with the phone microphone. After bind makes the probe current and connected
 * confirms the session, a recording thread starts the microphone and posts to the main thread to
 * set the volume and arm the probe 750 ms later. From then on, render writes the tones into
 * outgoing PCM and accepted stamps when each tone's buffer was enqueued. Recording ends on stop,
 * after six seconds, or when the sample buffer fills; it then restores volume 0 and reports
 * through status and finishedCallback. Once finished, dump exports the samples, timestamp anchors
 * and tone markers as one JSON line.
 */
package net.renvezo.homepodbridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.MediaRecorder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.util.Base64
import java.io.PrintWriter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import org.json.JSONArray
import org.json.JSONObject

class AcousticProbe(
    private val context: Context,
    private val volume: Int,
    private val paired: Boolean,
    private val status: Consumer<String>,
    private val finishedCallback: Runnable,
) : AutoCloseable {
    private val main = Handler(Looper.getMainLooper())
    private val stopping = AtomicBoolean()
    /**
     * Holds at most 288,000 mono samples, which is six seconds at 48 kHz.
     */
    private val samples = AcousticRecording(MIC_RATE * MAX_SECONDS)
    /**
     * Each entry is {sample count after the read, microphone frame position, that frame's
     * monotonic time, nanoTime when read returned}, and only the recording thread adds entries.
     */
    private val anchors = ArrayList<LongArray>()
    /**
     * Enqueue time of each tone in nanoTime, or 0 until accepted stamps it. Its monitor also
     * guards markerStages.
     */
    private val markers = LongArray(AcousticSignal.COUNT)
    private val markerStages = arrayOfNulls<LongArray>(AcousticSignal.COUNT)
    @Volatile private var lifetime: IBinder? = null
    private var recording: Thread? = null
    private var phone: PhoneAcousticReference? = null
    @Volatile private var failure: String? = null
    @Volatile private var finished = false
    /**
     * True only between the main-thread arming step and stop or the end of recording; render and
     * forLifetime ignore the probe at any other time.
     */
    @Volatile private var armed = false
    @Volatile private var sampleCount = 0
    private var armedAt = 0L
    private var startedAt = 0L
    /**
     * Output frames rendered since the first render after armedAt; AcousticSignal.firstFrame
     * positions are counted on this scale.
     */
    private var renderedFrames = 0L
    /**
     * Index of the tone whose first frame fell in the last rendered buffer, or -1; pendingOffset
     * is that frame's position inside the buffer.
     */
    private var pending = -1
    private var pendingOffset = 0
    private var source = 0

    init {
        require(volume in 1..MAX_DIAGNOSTIC_VOLUME) { "Diagnostic volume must be 1..35" }
    }

    companion object {
        const val MAX_DIAGNOSTIC_VOLUME = 35
        private const val MIC_RATE = 48_000
        private const val MAX_SECONDS = 6
        /**
         * The one probe that forLifetime may return. bind replaces it, and stop or the end of
         * recording clears it only while it still points to this probe.
         */
        private val current = AtomicReference<AcousticProbe?>()

        @JvmStatic
        fun forLifetime(owner: IBinder?): AcousticProbe? {
            val value = current.get()
            // Returns null for another lifetime, before arming, or once stopping, so a caller only
            // gets an armed probe of its own session.
            return if (value == null || value.lifetime != owner || !value.armed || value.stopping.get()) null else value
        }
    }

    fun bind(ownedLifetime: IBinder?) {
        lifetime = ownedLifetime
        current.set(this)
    }

    fun connected(success: Boolean) {
        // A probe stopped before its connection finished has already reported its end.
        if (stopping.get()) return
        if (!success) {
            failure = "Receiver connection failed"
            stop()
            return
        }
        if (!ownsConnection() || !BridgeState.connected) {
            failure = "Owned receiver session missing"
            stop()
            return
        }
        // Recording runs on its own thread; its finally block, not stop, then owns the final
        // cleanup and callback.
        recording = Thread(::record, "HomePod-acoustic-mic").also(Thread::start)
    }

    /**
     * Ownership means the current capture reports the same non-null lifetime that bind stored.
     */
    private fun ownsConnection(): Boolean = lifetime != null && BridgeState.capture?.lifetime() == lifetime

    // Overlays the scheduled diagnostic tones onto interleaved stereo 16-bit PCM.
    fun render(pcm: ByteBuffer, bytes: Int) {
        // Reset on every call, so accepted has to run after the render of the same buffer to stamp
        // a tone.
        pending = -1
        if (!armed || stopping.get() || System.nanoTime() < armedAt) return
        // Interleaved stereo 16-bit frames take 4 bytes each, so local frame n starts at byte n
        // shl 2.
        val frames = bytes / 4
        repeat(AcousticSignal.COUNT) { index ->
            val first = AcousticSignal.firstFrame(index)
            val last = first + AcousticSignal.TONE_FRAMES
            // Example: with renderedFrames 88,000 and 352 frames, tone 0 at 88,200 starts here,
            // giving pending 0 and pendingOffset 200.
            if (first in renderedFrames until renderedFrames + frames) {
                pending = index
                pendingOffset = (first - renderedFrames).toInt()
            }
            for (local in 0 until frames) {
                val global = renderedFrames + local
                // Frames inside a tone have both channels replaced by the tone sample; frames
                // outside every tone keep the caller's audio.
                if (global !in first until last) continue
                val value = AcousticSignal.sample(index, (global - first).toInt())
                val offset = local shl 2
                pcm.putShort(offset, value)
                pcm.putShort(offset + 2, value)
            }
        }
        renderedFrames += frames
    }

    fun accepted() {
        val index = pending
        if (index < 0) return
        synchronized(markers) {
            markerStages[index] = NativeSender.pipeline()
            // The tone's own start inside the buffer is added; an offset of 200 frames adds
            // 200·10⁹/44,100 ≈ 4,535,147 ns.
            markers[index] = System.nanoTime() + pendingOffset * 1_000_000_000L / AcousticSignal.RATE
        }
        pending = -1
    }

    private fun record() {
        var record: AudioRecord? = null
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                throw SecurityException("Microphone permission missing")
            val audioManager = context.getSystemService(AudioManager::class.java)
                ?: throw IllegalStateException("AudioManager unavailable")
            // Unprocessed capture is used only when the device reports it as supported; voice
            // recognition is the fallback source.
            source = if ("true" == audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED))
                MediaRecorder.AudioSource.UNPROCESSED else MediaRecorder.AudioSource.VOICE_RECOGNITION
            val minimum = AudioRecord.getMinBufferSize(
                MIC_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (minimum <= 0) throw IllegalStateException("Microphone format unavailable")
            if (paired) {
                phone = PhoneAcousticReference(context).also(PhoneAcousticReference::start)
            }
            record = AudioRecord.Builder()
                .setAudioSource(source)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(MIC_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build(),
                )
                .setBufferSizeInBytes(minimum.coerceAtLeast(MIC_RATE * 2 / 5))
                .build()
            if (record.state != AudioRecord.STATE_INITIALIZED)
                throw IllegalStateException("Microphone unavailable")
            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING)
                throw IllegalStateException("Microphone did not start")
            // startedAt is the time base for the six-second limit and for arming the phone
            // reference.
            startedAt = System.nanoTime()
            phone?.arm(startedAt)
            // Volume and arming happen on the main thread, and only if the session is still owned
            // once the microphone is running.
            main.post {
                if (stopping.get() || !ownsConnection() || !BridgeState.connected) {
                    failure = "Session changed before signal"
                    stop()
                    return@post
                }
                BridgeState.volume = volume
                NativeSender.volume(volume)
                BridgeState.publish()
                // Tones start only 750 ms after arming, because render returns early until
                // nanoTime reaches armedAt.
                armedAt = System.nanoTime() + 750_000_000L
                armed = true
                status.accept("ACOUSTIC_RECORDING volume=$volume phoneSpeakerSignal=$paired")
            }
            // Reads of 480 samples are 10 ms each, and the last read is shortened to the remaining
            // capacity.
            val buffer = ShortArray(480)
            val timestamp = AudioTimestamp()
            while (!stopping.get() && sampleCount < samples.capacity() &&
                System.nanoTime() - startedAt < MAX_SECONDS * 1_000_000_000L) {
                val read = record.read(
                    buffer, 0, buffer.size.coerceAtMost(samples.capacity() - sampleCount), AudioRecord.READ_BLOCKING)
                val readNs = System.nanoTime()
                if (read <= 0) throw IllegalStateException("Microphone read failed: $read")
                // append returns false once the recording was finished or cleared, so a concurrent
                // stop or clear ends the loop.
                if (!samples.append(buffer, read)) break
                sampleCount = samples.count()
                // A return value of 0 is success; anchors with a zero position or time are
                // dropped.
                if (record.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC) == 0 &&
                    timestamp.nanoTime > 0 && timestamp.framePosition > 0) {
                    anchors.add(longArrayOf(sampleCount.toLong(), timestamp.framePosition,
                        timestamp.nanoTime, readNs))
                }
            }
            // Fewer than five anchors marks the whole run as failed, even though the samples were
            // kept.
            if (anchors.size < 5) failure = "Reliable microphone timestamps unavailable"
        } catch (error: Exception) {
            failure = "${error.javaClass.simpleName}: ${error.message}"
        } finally {
            // Cleanup runs on success, failure or stop, so it disarms the probe before releasing
            // the microphone.
            stopping.set(true)
            armed = false
            if (record != null) {
                try {
                    record.stop()
                } catch (_: IllegalStateException) {
                }
                record.release()
            }
            phone?.close()
            // Clears the shared slot only if a later bind has not already replaced this probe.
            current.compareAndSet(this, null)
            samples.finish()
            finished = true
            main.post {
                val owned = ownsConnection()
                if (owned) {
                    NativeSender.volume(0)
                    BridgeState.volume = 0
                    BridgeState.publish()
                }
                // The final status waits 200 ms when the session is still owned and 0 ms
                // otherwise, after the volume has been set back to 0.
                main.postDelayed({
                    status.accept(
                        if (failure == null) "ACOUSTIC_COMPLETE micFrames=$sampleCount anchors=${anchors.size}"
                        else "ACOUSTIC_FAILED $failure")
                    finishedCallback.run()
                },
                    if (ownsConnection()) 200L else 0L)
            }
        }
    }

    fun finished(): Boolean = finished

    private fun stop() {
        // Only the first call acts, so repeated stop, close or clear calls and the record thread's
        // own end report once.
        if (!stopping.compareAndSet(false, true)) return
        armed = false
        current.compareAndSet(this, null)
        if (ownsConnection()) {
            NativeSender.volume(0)
            BridgeState.volume = 0
            BridgeState.publish()
        }
        // Without a recording thread nothing else would finish the probe, so it finishes here and
        // posts the callback.
        if (recording == null) {
            samples.finish()
            finished = true
            main.post(finishedCallback)
        }
    }

    fun dump(writer: PrintWriter, includePcm: Boolean) {
        // Nothing is exported until the recording has finished, because samples and anchors are
        // still changing before that.
        if (!finished) {
            writer.println("ACOUSTIC_PENDING")
            return
        }
        try {
        // snapshot returns null after clear, so cleared data is reported instead of exported.
        val pcm = samples.snapshot() ?: run {
            writer.println("ACOUSTIC_CLEARED")
            return
        }
        val json = JSONObject()
            .put("schema", 1)
            .put("microphoneRate", MIC_RATE)
            .put("source", source)
            .put("sampleCount", pcm.size)
            .put("startedAtNs", startedAt)
            .put("toneFrames", AcousticSignal.TONE_FRAMES)
            .put("outputRate", AcousticSignal.RATE)
            .put("phoneSpeakerSignal", paired)
            .put("signalMode", if (paired) "paired" else "homepod-only")
            .put("reference", "sender PCM enqueue, not source capture")
            .put("adcInternalDelayCalibrated", false)
            .put("timebase", "MONOTONIC")
        failure?.let { json.put("failure", it) }
        val anchorArray = JSONArray()
        val toneArray = JSONArray()
        anchors.forEach { anchorArray.put(JSONArray(it)) }
        synchronized(markers) {
            for (index in 0 until AcousticSignal.COUNT) {
                toneArray.put(
                    JSONObject()
                        .put("destination", "homepod")
                        .put("enqueuedAtNs", markers[index])
                        .put("senderPipeline", markerStages[index]?.let { JSONArray(it) } ?: JSONObject.NULL)
                        .put("phaseCode", AcousticSignal.PHASE_CODE[index])
                        .put("lowHz", AcousticSignal.LOW[index])
                        .put("highHz", AcousticSignal.HIGH[index]),
                )
            }
        }
        // Phone reference tones are appended after the three receiver tones, and the reference's
        // full metadata is stored as well.
        phone?.let { reference ->
            val metadata = reference.metadata()
            json.put("phoneReference", metadata)
            val tones = metadata.getJSONArray("tones")
            for (index in 0 until tones.length()) toneArray.put(tones.getJSONObject(index))
        }
        json.put("anchors", anchorArray).put("tones", toneArray)
        if (includePcm) {
            // Each sample becomes 2 little-endian bytes before the Base64 encoding.
            val bytes = ByteBuffer.allocate(pcm.size shl 1).order(ByteOrder.LITTLE_ENDIAN)
            pcm.forEach(bytes::putShort)
            json.put("pcm16le", Base64.encodeToString(bytes.array(), Base64.NO_WRAP))
        }
        writer.println("ACOUSTIC_RECORD=$json")
        } catch (error: Exception) {
            writer.println("ACOUSTIC_EXPORT_FAILED ${error.javaClass.simpleName}")
        }
    }

    override fun close() {
        stop()
    }

    fun clear() {
        stop()
        // Zeroes the samples and blocks any later append or snapshot.
        samples.clear()
    }
}
