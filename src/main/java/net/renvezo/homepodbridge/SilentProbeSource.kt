/*
 * Feeds an AudioTrack with silence on its own audio-priority thread and lets other threads read
 * its buffer size, frames written and underruns. start() launches the pump. close() sets a flag
 * and stops the published track, which ends a blocking write so the pump can release the track.
 */
package net.renvezo.homepodbridge

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import java.util.concurrent.atomic.AtomicBoolean
import net.renvezo.homepodbridge.halprobe.PhoneTiming

internal class SilentProbeSource(private val periodFrames: Int = 928) : AutoCloseable {
    init {
        // The period must equal what PhoneTiming(n, 96) reports for some n from 1 to 21; otherwise
        // construction throws IllegalArgumentException.
        require((1..21).any { PhoneTiming(it, 96).periodFrames() == periodFrames })
    }

    private val closed = AtomicBoolean()
    private var track: AudioTrack? = null
    @Volatile private var writtenFrames = 0L
    @Volatile private var bufferFrames = 0
    private var underruns = 0

    fun bufferFrames(): Int = bufferFrames

    fun writtenFrames(): Long = writtenFrames

    /**
     * Reads the live count while a track is published, or else the count saved when the pump
     * finished.
     */
    @Synchronized fun underruns(): Int = track?.underrunCount ?: underruns

    fun start() {
        Thread({ pump() }, "HomePod-zero-input").start()
    }

    private fun pump() {
        var active: AudioTrack? = null
        try {
            if (closed.get()) return
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            // A frame is 4 bytes (two 16-bit channels), so the requested buffer holds two periods:
            // 928 frames gives 7424 bytes.
            val created = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(44100)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_FRONT_LEFT or
                        AudioFormat.CHANNEL_OUT_FRONT_RIGHT)
                    .build())
                .setBufferSizeInBytes(periodFrames * 8)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            active = created
            bufferFrames = created.bufferSizeInFrames
            // Checked again under the lock so that a close() during setup is not missed; the early
            // return still releases the track in finally.
            synchronized(this) { if (closed.get()) return; track = created }
            val silence = ByteArray(periodFrames * 4)
            // Prefill without blocking, then keep feeding silence until closed or a write fails.
            val prefill = created.write(silence, 0, silence.size, AudioTrack.WRITE_NON_BLOCKING)
            // A non-blocking write returns the bytes it accepted, and dividing by 4 gives frames;
            // an error code is not counted.
            if (prefill > 0) writtenFrames += prefill / 4L
            created.play()
            pumping@ while (!closed.get()) {
                var offset = 0
                while (offset < silence.size && !closed.get()) {
                    val count = created.write(
                        silence, offset, silence.size - offset,
                        AudioTrack.WRITE_BLOCKING)
                    // Zero or a negative error code ends both loops, and the pump then cleans up.
                    if (count <= 0) break@pumping
                    writtenFrames += count / 4L
                    offset += count
                }
            }
        } catch (_: RuntimeException) {
        } finally {
            synchronized(this) {
                // Saved before the track is unpublished, so underruns() still has an answer after
                // release.
                active?.let { underruns = it.underrunCount }
                track = null
            }
            try { active?.stop() } catch (_: RuntimeException) {}
            active?.release()
        }
    }

    override fun close() {
        closed.set(true)
        synchronized(this) { track?.let { try { it.stop() } catch (_: RuntimeException) {} } }
    }
}
