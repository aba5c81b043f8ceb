package net.renvezo.homepodbridge.halprobe

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

/**
 * Collects how a mapping worker ended after its reply was lost: its exit status, whether it
 * outlived its time and had to be killed, and what it printed (its FAULT_CHECKPOINT lines).
 */
object WorkerTermination {
    /** Time the worker gets in all, counting the time already spent waiting for its reply. */
    private val GRACE_NANOS = TimeUnit.SECONDS.toNanos(2)
    private val MINIMUM_NANOS = TimeUnit.MILLISECONDS.toNanos(100)
    private const val MAX_DIAGNOSTIC_BYTES = 4096

    class Status(
        private val exitCode: Int,
        private val timedOut: Boolean,
        private val forced: Boolean,
        private val diagnostics: String?,
    ) {
        fun exitCode() = exitCode
        fun timedOut() = timedOut
        fun forced() = forced
        fun diagnostics() = diagnostics
    }

    /**
     * Waits for the child, and if it is still alive when its time is up, runs kill and waits for
     * the signal to land. Stdout is read only once the child is gone, so the read never blocks.
     */
    @JvmStatic
    fun collect(child: Process, waitNanos: Long, kill: () -> Unit): Status {
        val timedOut = !child.waitFor(maxOf(GRACE_NANOS - waitNanos, MINIMUM_NANOS), TimeUnit.NANOSECONDS)
        // A worker still running when its time is up is always killed, so forced equals timedOut.
        if (timedOut) {
            kill()
            child.waitFor(2, TimeUnit.SECONDS)
        }
        val exitCode = if (child.isAlive) -1 else child.exitValue()
        val diagnostics = if (child.isAlive) null else try {
            String(child.inputStream.readNBytes(MAX_DIAGNOSTIC_BYTES), StandardCharsets.UTF_8)
        } catch (_: IOException) {
            null
        }
        return Status(exitCode, timedOut, timedOut, diagnostics)
    }
}
