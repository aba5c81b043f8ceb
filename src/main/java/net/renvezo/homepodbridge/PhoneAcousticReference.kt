/*
 * Plays short tone bursts through the phone's built-in speaker and records when each burst was
 * handed to AudioTrack, so the phone can serve as an acoustic timing reference. start launches a
 * dedicated audio-priority thread and waits until that thread confirms the speaker route or fails.
 * arm supplies a System.nanoTime base from which the bursts are scheduled. close stops the thread.
 * Once the thread has exited, metadata reports route, volume, buffer, AudioTrack timestamp anchors
 * and per-burst markers as JSON, all of which the thread fills in while it owns the track and the
 * media volume.
 */
package net.renvezo.homepodbridge

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.Process
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class PhoneAcousticReference(private val context: Context) : AutoCloseable {
    private val closed = AtomicBoolean()
    /**
     * Released either when the track first reports the built-in speaker route or when the worker
     * exits for any reason, so start never waits past its own timeout.
     */
    private val ready = CountDownLatch(1)
    /**
     * Each entry holds AudioTrack frame position, its nanoTime, frames written so far and
     * System.nanoTime at sampling; only the worker appends, and metadata reads the list only after
     * the worker has exited.
     */
    private val timestamps = ArrayList<LongArray>()
    /**
     * Per burst, the System.nanoTime at which its first chunk write returned; a burst that never
     * played stays 0.
     */
    private val markers = LongArray(COUNT)
    /**
     * Per burst, the running frame count at the time its marker was taken.
     */
    private val markerFrames = LongArray(COUNT)
    private val worker = Thread(::pump, "HomePod-phone-reference")
    /**
     * Zero means not armed, which keeps every chunk silent.
     */
    @Volatile private var armAt = 0L
    /**
     * Stays -1 until the worker reads the stream volume, so finally can tell whether a restore is
     * due.
     */
    private var oldVolume = -1
    private var volume = -1
    private var maxVolume = 0
    private var deviceType = 0
    private var performance = 0
    private var bufferFrames = 0
    private var underruns = 0
    private var volumeRestored = false
    @Volatile private var failure: String? = null

    fun start() {
        worker.start()
        // Fails when the latch times out, when the worker recorded a failure, or when the latch
        // was released without a speaker route, which happens when the worker exited first.
        if (!ready.await(3, TimeUnit.SECONDS) || failure != null || deviceType != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
            close()
            throw IllegalStateException("Phone speaker reference unavailable: $failure")
        }
    }

    fun arm(microphoneStart: Long) { armAt = microphoneStart }

    // The playback thread owns AudioTrack and restores the media volume
    // in finally. close only requests stop; AudioTrack stop/release stays
    // confined to this owner thread.

    private fun pump() {
        val audio = context.getSystemService(AudioManager::class.java)
        checkNotNull(audio) { "AudioManager unavailable" }
        var track: AudioTrack? = null; var written = 0L; var burstFrame = 0; var burst = -1; var next = 0
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            oldVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            // With a maximum of 15, the ceiling is 15 / 4 = 3, so any prior level above 3 aborts
            // before anything is played or changed.
            check(maxVolume >= 4 && oldVolume <= maxVolume / 4) { "Phone media volume exceeds diagnostic ceiling" }
            // A muted stream is raised to the lowest step only after the previous
            // level has been captured, so that it can be restored afterwards.
            if (oldVolume == 0) audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
            volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Re-reads the level after the possible unmute so the diagnostic level is known and
            // bounded before playback.
            check(volume in 1..(maxVolume / 4)) { "Phone diagnostic volume not bounded" }
            val output = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            checkNotNull(output) { "Built-in speaker missing" }
            val mask = AudioFormat.CHANNEL_OUT_STEREO
            val minimum = AudioTrack.getMinBufferSize(PhoneAcousticReference.RATE, mask, AudioFormat.ENCODING_PCM_16BIT)
            check(minimum > 0) { "Phone output format unsupported" }
            // The requested size is at least 10 ms of 16-bit stereo: 10 × 48000 / 1000 × 4 = 1920
            // bytes, or the platform minimum if that is larger.
            track = AudioTrack.Builder().setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(PhoneAcousticReference.RATE)
                    .setChannelMask(mask).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(maxOf(minimum, 10 * PhoneAcousticReference.RATE / 1000 * 4))
                .setTransferMode(AudioTrack.MODE_STREAM).setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build()
            check(track.state == AudioTrack.STATE_INITIALIZED && track.setPreferredDevice(output)) { "Phone speaker route refused" }
            // Requests 480 frames (10 ms) and reads back the size actually granted, which is what
            // metadata reports.
            track.setBufferSizeInFrames(10 * PhoneAcousticReference.RATE / 1000); bufferFrames = track.bufferSizeInFrames
            // The start threshold is 240 frames (5 ms), or the buffer size if smaller, so playback
            // begins after a single chunk.
            performance = track.performanceMode; track.setStartThresholdInFrames(minOf(bufferFrames, PhoneAcousticReference.RATE / 200))
            // 48000 × 5 / 1000 × 2 = 480 shorts, which is 240 stereo frames, so each loop pass
            // produces 5 ms.
            val pcm = ShortArray(PhoneAcousticReference.RATE * 5 / 1000 * 2)
            // Primes with one chunk of silence without blocking; written counts frames, so shorts
            // are halved.
            val primed = track.write(pcm, 0, pcm.size, AudioTrack.WRITE_NON_BLOCKING)
            written = if (primed > 0) primed / 2L else 0L
            track.play(); val scratch = AudioTimestamp()
            // Runs until close() requests a stop.
            while (!closed.get()) {
                // A speaker route that was known and then disappears counts as
                // route loss.
                val routed = track.routedDevice ?: if (deviceType != 0)
                    error("Phone speaker route became unknown") else null
                if (routed != null) {
                    deviceType = routed.type
                    check(deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) { "Phone reference route changed" }
                    // Only the first countDown has an effect; later passes merely re-check that
                    // the route is still the speaker.
                    ready.countDown()
                }
                // pending holds the index of a burst that starts in this chunk, so its marker is
                // taken on the first write below.
                pcm.fill(0); val beforeWrite = System.nanoTime(); var offset = 0; var pending = -1
                if (deviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER &&
                    armAt > 0 && next < PhoneAcousticReference.COUNT &&
                    beforeWrite >= armAt + 900_000_000L + next * 600_000_000L) {
                    burstFrame = 0; burst = next; pending = next; next++
                }
                for (frame in 0 until pcm.size / 2) {
                    // burst is -1 while idle, which leaves the chunk zeroed; an active burst
                    // carries on across passes through burstFrame.
                    if (burst !in 0 until PhoneAcousticReference.COUNT) break
                    // The shared generator produces 44.1 kHz samples; resample
                    // them to 48 kHz by linear interpolation.
                    val source = burstFrame * AcousticSignal.RATE.toDouble() / PhoneAcousticReference.RATE
                    val base = source.toInt()
                    // When the source index passes the tone length, the burst ends and the rest of
                    // this chunk stays silent.
                    if (base >= AcousticSignal.TONE_FRAMES) {
                        burst = -1; break
                    }
                    val fraction = source - base
                    val sampleBase = AcousticSignal.sample(
                        PhoneAcousticReference.LOW[burst], PhoneAcousticReference.HIGH[burst],
                        PhoneAcousticReference.CODE[burst], base)
                    val sampleNext = AcousticSignal.sample(
                        PhoneAcousticReference.LOW[burst], PhoneAcousticReference.HIGH[burst],
                        PhoneAcousticReference.CODE[burst], base + 1)
                    // Weights the two neighbouring generator samples by the fractional source
                    // position, then rounds to a 16-bit sample.
                    val interpolated = Math.round(sampleBase + (sampleNext - sampleBase) * fraction)
                        .toInt().toShort()
                    // Both channels get the same sample.
                    pcm[frame * 2] = interpolated; pcm[frame * 2 + 1] = interpolated
                    burstFrame++
                }
                // Repeats blocking writes until the whole chunk is accepted, and checking closed
                // lets a stop request end the loop between writes.
                while (offset < pcm.size && !closed.get()) {
                    val accepted = track.write(pcm, offset, pcm.size - offset, AudioTrack.WRITE_BLOCKING)
                    val acceptedAt = System.nanoTime()
                    // An even count means only whole stereo frames were taken, which keeps written
                    // exact in frames.
                    check(accepted > 0 && accepted % 2 == 0) { "Phone reference write failed" }
                    // The burst's marker is the return time of the chunk's first write, paired
                    // with the frame count written before that chunk.
                    if (pending >= 0 && offset == 0 && offset + accepted > 0) {
                        val frame = offset / 2; markers[pending] = acceptedAt +
                            (0 - frame) * 1_000_000_000L / PhoneAcousticReference.RATE
                        markerFrames[pending] = written - frame; pending = -1
                    }
                    written += accepted / 2L; offset += accepted
                }
                // Only timestamps with a positive position and time are kept, at most one per
                // chunk.
                if (track.getTimestamp(scratch) &&
                    scratch.nanoTime > 0 && scratch.framePosition > 0) {
                    timestamps += longArrayOf(scratch.framePosition, scratch.nanoTime, written, System.nanoTime())
                }
            }
        } catch (error: Exception) { failure = "${error.javaClass.simpleName}: ${error.message}" }
        finally {
            track?.let {
                // The underrun count is read before release, since the track is unusable
                // afterwards.
                underruns = it.underrunCount
                // A failed stop is ignored so that release still runs.
                try { it.stop() } catch (e: IllegalStateException) {}
                it.release()
            }
            // A -1 oldVolume means the level was never read, so the volume is left alone.
            if (oldVolume in 0..(maxVolume / 4)) try {
                // Restore the previous level only if the diagnostic level was
                // left untouched in the meantime.
                if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == volume)
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0)
                // Records whether the stream ended at its prior level, whether or not a restore
                // was attempted.
                volumeRestored = audio.getStreamVolume(AudioManager.STREAM_MUSIC) == oldVolume
            } catch (e: RuntimeException) {}
            // Releases start if the worker failed before confirming a route.
            ready.countDown()
        }
    }

    /**
     * Builds the report; scalar fields are always included, even when the worker failed early.
     */
    fun metadata(): JSONObject {
        val result = JSONObject().put("rate", PhoneAcousticReference.RATE)
            .put("routedDeviceType", deviceType).put("bufferFrames", bufferFrames)
            .put("performanceMode", performance).put("underruns", underruns)
            .put("volumeBefore", oldVolume).put("volumeDuring", volume)
            .put("volumeMax", maxVolume).put("volumeRestored", volumeRestored)
        failure?.let { result.put("failure", it) }
        // If the owner thread has not exited, skip the timestamps and markers
        // it may still be writing.
        if (worker.isAlive) return result.put("failure", "Phone reference is still active")
            .put("anchors", JSONArray()).put("tones", JSONArray())
        val anchors = JSONArray(); timestamps.forEach { anchors.put(JSONArray(it)) }
        // One entry per burst; bursts that never played report 0 for time and frame.
        val tones = JSONArray(); for (index in 0 until PhoneAcousticReference.COUNT) tones.put(JSONObject()
            .put("destination", "phone").put("enqueuedAtNs", markers[index])
            .put("trackFrame", markerFrames[index]).put("lowHz", PhoneAcousticReference.LOW[index])
            .put("highHz", PhoneAcousticReference.HIGH[index]).put("phaseCode", PhoneAcousticReference.CODE[index]))
        return result.put("anchors", anchors).put("tones", tones)
    }

    override fun close() {
        // The join is bounded at 1.5 s, and an interrupt during the wait is re-asserted on the
        // calling thread.
        closed.set(true); try { worker.join(1_500) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
        // A worker still alive here may still hold the track and the raised volume.
        if (worker.isAlive) failure = "Phone reference cleanup unconfirmed"
    }

    companion object {
        const val RATE = 48_000
        /**
         * Number of bursts; index i pairs LOW[i], HIGH[i] and CODE[i] as one burst's generator
         * parameters.
         */
        const val COUNT = 2
        @JvmField val LOW = intArrayOf(1_800, 4_300)
        @JvmField val HIGH = intArrayOf(4_600, 1_500)
        @JvmField val CODE = intArrayOf(6_100, 49_849)
    }
}
