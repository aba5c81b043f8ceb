/*
 * Keeps a silent output stream running for a probe. Each toggle either closes the running
 * SilentProbeSource or starts a fresh one, and when pulsing a single-thread timer calls it every
 * three seconds. The counters are read from every source created so far.
 */
package net.renvezo.homepodbridge.halprobe

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import net.renvezo.homepodbridge.SilentProbeSource

/** Plays digital zero through [SilentProbeSource]; with `pulse`, playback is toggled off and on every 3 seconds. */
internal class ZeroPlayback(
    pulse: Boolean,
    private val periodFrames: Int = 928,
) : AutoCloseable {
    /**
     * Holds every source ever started, including closed ones, so the counters below cover the
     * whole run.
     */
    private val sources = mutableListOf<SilentProbeSource>()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private var current: SilentProbeSource? = null
    private var closed = false

    init {
        // current is still null here, so this first call starts playback.
        toggle()
        if (pulse) {
            timer.scheduleAtFixedRate({ toggle() }, 3, 3, TimeUnit.SECONDS)
        }
    }

    @Synchronized
    private fun toggle() {
        if (closed) return
        // let returns Unit after clearing current, so run executes only when nothing was playing.
        current?.let {
            it.close()
            current = null
        } ?: run {
            val source = SilentProbeSource(periodFrames)
            sources += source
            current = source
            source.start()
        }
    }

    @Synchronized fun underruns(): Int = sources.sumOf { it.underruns() }
    /**
     * Largest buffer among all sources, or 0 before any source exists.
     */
    @Synchronized fun bufferFrames(): Int = sources.maxOfOrNull { it.bufferFrames() } ?: 0
    @Synchronized fun writtenFrames(): Long = sources.sumOf { it.writtenFrames() }

    @Synchronized
    override fun close() {
        // A timer tick that is already queued sees closed and returns without starting a new
        // source.
        closed = true
        timer.shutdownNow()
        current?.close()
        current = null
    }
}
