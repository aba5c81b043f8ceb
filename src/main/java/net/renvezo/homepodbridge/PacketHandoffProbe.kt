/*
 * Measures, without starting the network, how long zero-only capture takes to reach the encoder,
 * and returns the results as a JSON string. A NativeSender zero codec probe is opened first.
 * RootHalInput is then read through a timed PcmPipe, one 88-byte record at a time, and the records
 * are packed into packets, each encoded once it is full. There are two phases of about four
 * seconds each, for 352-frame and 88-frame packets. BridgeState is checked before the run and
 * again before every read. The finally block always closes whatever was opened and reports whether
 * HAL cleanup was confirmed.
 */
package net.renvezo.homepodbridge

import android.content.Context
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.util.Collections
import java.util.function.LongSupplier
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PacketHandoffProbe {
    // Times capture-to-encode handoff on zero-only HAL records without starting the
    // network. Refuses to run while sharing is active.
    @JvmStatic
    fun run(context: Context?): String {
        // This check runs before anything is opened, so the busy result needs no cleanup and
        // carries no JSON.
        if (BridgeState.capture != null || BridgeState.connected || BridgeState.volume != 0) {
            return "PACKET_PROBE_BUSY"
        }
        val result = JSONObject()
        var input: RootHalInput? = null
        var probeOpen = false
        var cleanupConfirmed = false
        // Only a RootHalInput.StartupException can set this to false. It decides whether a failure
        // before the input exists still counts as confirmed cleanup.
        var safeFallback = true
        try {
            // The flag is set from the open call so that finally closes the codec probe only if it
            // actually opened.
            probeOpen = NativeSender.openZeroCodecProbe()
            if (!probeOpen) throw IOException("Codec probe unavailable")
            // A null context throws here and is reported as a failure, and the codec probe is
            // still closed.
            input = RootHalInput(context!!, "com.apple.android.music", false, true, false)
            val pcm = PcmPipe(Channels.newChannel(input.input()), true, LongSupplier { System.nanoTime() },
                PcmPipe.HAL_MAGIC)
            // The pipe accepts 176-byte or 88-byte HAL_MAGIC records, but the check below rejects
            // any record that is not 88 bytes.
            val pcmRecord = ByteBuffer.allocateDirect(176)
            val packet = ByteBuffer.allocateDirect(1408)
            val phases = JSONArray()
            for (packetFrames in intArrayOf(352, 88)) {
                // A packet holds packetFrames * 4 bytes. That is 1408 bytes (16 records) for 352
                // frames, or 352 bytes (4 records) for 88 frames.
                packet.clear().limit(packetFrames shl 2)
                val samples = ArrayList<Long>()
                val started = System.nanoTime()
                var encoded = 0L
                var encodeMicros = 0L
                var readStarted = 0L
                // Each phase runs for a fixed four seconds of wall time, so the number of
                // observations depends on the capture rate.
                while (System.nanoTime() - started < 4_000_000_000L) {
                    if (Thread.currentThread().isInterrupted ||
                        BridgeState.capture != null || BridgeState.connected ||
                        BridgeState.volume != 0
                    ) throw IOException("Sharing changed during zero-only probe")
                    val bytes = pcm.read(pcmRecord)
                    if (bytes != 88) throw IOException("Unexpected capture block")
                    // Every byte must be zero, so only silence ever reaches the encoder.
                    repeat(bytes) { if (pcmRecord.get(it).toInt() != 0) throw IOException("Nonzero probe PCM") }
                    // At the first record of each packet, readStarted becomes that record's
                    // capture start on the local clock. For example, a transit of 300 µs gives now
                    // minus 300,000 ns.
                    if (packet.position() == 0) {
                        val transitMicros = pcm.transitMicros()
                        if (transitMicros < 0) throw IOException("Missing capture completion timestamp")
                        readStarted = System.nanoTime() - transitMicros * 1_000
                    }
                    packet.put(pcmRecord)
                    if (!packet.hasRemaining()) {
                        packet.flip()
                        val block = NativeSender.encodeZeroProbe(packet, packetFrames)
                        // The block must hold two values: encode microseconds, added to
                        // totalEncodeUs, and encoded bytes, added to encodedBytes.
                        if (block == null || block.size != 2) throw IOException("Zero PCM encoding failed")
                        // This is the span from the first record's capture start to the end of
                        // encoding, so it includes the time spent waiting for the packet to fill.
                        val firstMicros = (System.nanoTime() - readStarted) / 1_000
                        // Skip the first 250 ms of each phase.
                        if (System.nanoTime() - started >= 250_000_000L) {
                            samples.add(firstMicros)
                        }
                        encodeMicros += block[0]
                        encoded += block[1]
                        packet.clear().limit(packetFrames shl 2)
                    }
                }
                // The samples are sorted in place because percentile indexes into them directly.
                Collections.sort(samples)
                phases.put(JSONObject()
                    .put("packetFrames", packetFrames)
                    .put("readUnitFrames", BufferLimits.DEDICATED_FRAMES)
                    .put("observations", samples.size)
                    .put("encodedBytes", encoded)
                    .put("totalEncodeUs", encodeMicros)
                    .put("firstReadToEncodedMedianUs", percentile(samples, 50))
                    .put("firstReadToEncodedP95Us", percentile(samples, 95))
                    .put("firstReadToEncodedMaximumUs", percentile(samples, 100)))
            }
            result.put("phases", phases).put("zeroOnly", true).put("networkStarted", false)
        } catch (exception: Exception) {
            // Any other exception keeps safeFallback true.
            safeFallback = (exception as? RootHalInput.StartupException)?.safeFallback ?: true
            try {
                result.put("failure", exception.javaClass.simpleName + ": " + exception.message)
            } catch (ignored: JSONException) {
            }
        } finally {
            if (probeOpen) NativeSender.closeZeroCodecProbe()
            // If no input was ever created, cleanup counts as confirmed only when the startup
            // failure allowed a safe fallback.
            if (input == null && safeFallback) cleanupConfirmed = true
            if (input != null) {
                // The interrupt flag is cleared before close and the five-second awaitCleanup,
                // then restored so the caller still sees it.
                val interrupted = Thread.interrupted()
                input.close()
                cleanupConfirmed = input.awaitCleanup(5_000)
                if (interrupted) Thread.currentThread().interrupt()
            }
            // When cleanup is unconfirmed, the service is told to block further HAL cleanup paths.
            if (!cleanupConfirmed) CaptureService.blockUnconfirmedHalCleanup()
            try {
                result.put("cleanupConfirmed", cleanupConfirmed)
            } catch (ignored: JSONException) {
            }
        }
        return result.toString()
    }

    /**
     * This is a floor-index rank on sorted samples. With 10 samples, 50 gives index 4, 95 gives
     * index 8 and 100 gives index 9. With no samples it returns -1.
     */
    @JvmStatic
    private fun percentile(sorted: ArrayList<Long>, percent: Int) =
        if (sorted.isEmpty()) -1L else sorted[(sorted.size - 1) * percent / 100]
}
