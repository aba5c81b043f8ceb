/*
 * Runs a ten-second, zero-only test of the root HAL capture path and returns the measurements, or
 * the failure, as a JSON string. A RootHalInput is opened for "com.apple.android.music", and its
 * stream is wrapped in a PcmPipe. Fixed 88-byte blocks are then read, each one checked to be all
 * zero and timed. Frame rate, pending-frame levels and transit percentiles are collected into the
 * JSON result. The finally block always closes the input and waits for its cleanup. If that
 * cleanup cannot be confirmed, it calls CaptureService.blockUnconfirmedHalCleanup().
 */
package net.renvezo.homepodbridge

import android.content.Context
import net.renvezo.homepodbridge.halprobe.PhoneTiming
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.Channels
import kotlin.math.max
import kotlin.math.min

object LocalHalProbe {
    @JvmStatic
    @JvmOverloads
    fun run(
        context: Context?,
        targetFillFrames: Int = 800,
        pulse: Boolean = true,
        shortMixerPeriod: Boolean = false,
    ): String = run(
        context,
        targetFillFrames,
        pulse,
        shortMixerPeriod,
        PhoneTiming.fastest(),
    )

    @JvmStatic
    fun runTiming(context: Context?, timing: PhoneTiming): String =
        run(context, 800, false, true, timing)

    private fun run(
        context: Context?,
        targetFillFrames: Int,
        pulse: Boolean,
        shortMixerPeriod: Boolean,
        preflightTiming: PhoneTiming,
    ): String {
        // The probe refuses to start while a capture exists, a connection is up or the volume is
        // nonzero. The same three conditions are rechecked on every block inside the loop.
        if (BridgeState.capture != null || BridgeState.connected ||
            BridgeState.volume != 0
        ) return "LOCAL_HAL_BUSY"
        val result = JSONObject()
        var input: RootHalInput? = null
        var failure: Exception? = null
        // This stays true unless the cleanup wait, or a StartupException's safeFallback flag, says
        // otherwise.
        var cleanupConfirmed = true
        try {
            // The short-mixer-period mode builds the input from the PhoneTiming. The other mode
            // passes the raw targetFillFrames. A null context throws here, leaves input null and
            // is recorded as the failure.
            input = if (shortMixerPeriod) {
                RootHalInput(
                    context!!,
                    "com.apple.android.music",
                    false,
                    true,
                    pulse,
                    preflightTiming,
                )
            } else {
                RootHalInput(
                    context!!,
                    "com.apple.android.music",
                    false,
                    true,
                    pulse,
                    targetFillFrames,
                )
            }
            val local = input
            val pipe = PcmPipe(Channels.newChannel(local.input()), true, System::nanoTime, PcmPipe.HAL_MAGIC)
            // The buffer has room for 176 bytes, but any read that returns other than exactly 88
            // bytes aborts the test.
            val buffer = ByteBuffer.allocateDirect(88 * 2)
            val transit = ArrayList<Long>()
            val started = System.nanoTime()
            var frames = 0L
            var blocks = 0L
            var idleBlocks = 0L
            var steadyIdleBlocks = 0L
            var firstActiveUs = -1L
            var activeSamples = 0L
            var activeFrames = 0L
            var maximumActiveFrames = 0L
            // The loop keeps reading until ten seconds have passed since `started`. Any exception
            // thrown inside it ends the test and is recorded as the failure.
            while (System.nanoTime() - started < 10_000_000_000L) {
                if (Thread.currentThread().isInterrupted || BridgeState.capture != null ||
                    BridgeState.connected || BridgeState.volume != 0
                ) throw IOException("Sharing changed during zero-only test")
                val read = pipe.read(buffer)
                if (read != 88) throw IOException("Unexpected block")
                var index = 0
                while (index < read) {
                    // Every byte must be zero, so any real audio reaching this path fails the
                    // probe.
                    if (buffer.get(index).toInt() != 0) {
                        throw IOException("Nonzero diagnostic PCM")
                    }
                    index++
                }
                // Each frame is counted as 4 bytes, so each 88-byte block adds 22 frames.
                frames += read / 4
                blocks++
                val latency = pipe.transitMicros()
                // Negative transit values are not kept, so the percentiles cover only blocks that
                // have a measurement.
                if (latency >= 0) transit += latency
                val pending = pipe.pendingFrames()
                // Blocks after the first 500 ms count as steady state.
                if (pending < 0) {
                    // A negative pending count marks the block as idle rather than active.
                    idleBlocks++
                    if (System.nanoTime() - started >= 500_000_000L) {
                        steadyIdleBlocks++
                    }
                } else {
                    // This records only the first active block. If no block is ever active, it
                    // stays -1.
                    if (firstActiveUs < 0) {
                        firstActiveUs = (System.nanoTime() - started) / 1000
                    }
                    if (System.nanoTime() - started >= 500_000_000L) {
                        activeFrames += pending
                        activeSamples++
                        maximumActiveFrames = max(maximumActiveFrames, pending)
                    }
                }
            }
            val elapsed = (System.nanoTime() - started) / 1000
            // The list is sorted so that percentile can index into it directly.
            transit.sort()
            // Realtime when the frame rate lies between 41895 and 46305 frames per second.
            val scaledFrames = frames * 1_000_000L
            // The bounds lie 5% either side of 44100 frames per second. For example, with elapsed
            // = 10,000,000 µs the lower bound is 418,950,000,000. Then 441,000 frames give
            // 441,000,000,000, which falls inside the range.
            val lower = elapsed * 4_189_500L / 100L
            val upper = elapsed * 4_630_500L / 100L
            // The reported targetFillFrames, period and producer period follow the mode that was
            // used to build the input.
            result.put(
                "targetFillFrames",
                if (shortMixerPeriod) preflightTiming.reserveFrames() else targetFillFrames,
            )
                .put("shortMixerPeriod", shortMixerPeriod)
                .put(
                    "requestedPeriodMs",
                    if (shortMixerPeriod) preflightTiming.periodMs() else 21,
                )
                .put(
                    "producerPeriodFrames",
                    if (shortMixerPeriod) preflightTiming.periodFrames() else 928,
                )
                .put("nonce", local.nonce)
                .put("frames", frames)
                .put("blocks", blocks)
                .put("elapsedUs", elapsed)
                .put("realtime", scaledFrames >= lower && scaledFrames <= upper)
                .put("framesPerRead", BufferLimits.DEDICATED_FRAMES)
                .put("zeroOnly", true)
                .put("networkStarted", false)
                .put("idleBlocks", idleBlocks)
                .put("steadyIdleBlocks", steadyIdleBlocks)
                .put("firstActiveUs", firstActiveUs)
                .put(
                    "steadyMeanPendingFrames",
                    if (activeSamples == 0L) -1L else activeFrames / activeSamples,
                )
                .put("steadyMaximumPendingFrames", maximumActiveFrames)
                .put("medianTransitUs", percentile(transit, 50))
                .put("p95TransitUs", percentile(transit, 95))
                .put("maximumTransitUs", percentile(transit, 100))
        } catch (exception: Exception) {
            failure = exception
        } finally {
            // The class name and message are added to the result even when part of the measurement
            // is already there. JSON errors are ignored so that cleanup still runs.
            failure?.let {
                try {
                    result.put("failure", "${it.javaClass.simpleName}: ${it.message}")
                } catch (_: JSONException) {
                }
            }
            val active = input
            if (active != null) {
                // The interrupt flag is cleared during close and the five-second cleanup wait, and
                // is restored afterwards.
                val interrupted = Thread.interrupted()
                active.close()
                cleanupConfirmed = active.awaitCleanup(5_000)
                if (interrupted) Thread.currentThread().interrupt()
            } else {
                // When the input never got built, cleanup counts as confirmed unless a
                // StartupException reports safeFallback as false. Any other exception counts as
                // confirmed.
                cleanupConfirmed = (failure as? RootHalInput.StartupException)?.safeFallback ?: true
            }
            // An unconfirmed cleanup is handed to CaptureService before the result is returned.
            if (!cleanupConfirmed) CaptureService.blockUnconfirmedHalCleanup()
            try {
                result.put("cleanupConfirmed", cleanupConfirmed)
            } catch (_: JSONException) {
            }
        }
        return result.toString()
    }

    private fun percentile(sorted: ArrayList<Long>, percent: Int): Long {
        if (sorted.isEmpty()) return -1
        // The index is percent of the last index, rounded down. With 11 sorted values, 95
        // gives index 9 and 100 gives index 10. An empty list gives -1.
        return sorted[min(sorted.size - 1, percent * (sorted.size - 1) / 100)]
    }
}
