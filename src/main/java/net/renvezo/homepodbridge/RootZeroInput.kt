/*
 * Runs a root probe from the app's APK through su and app_process and hands its stdout to the
 * caller as the audio input. The timeout command stops the probe after 30 seconds and kills it 2
 * seconds later if it is still running. A daemon thread drains stderr, keeps up to 8 KiB, and
 * writes it under the nonce when the stream ends. close may be called more than once; only the
 * first call closes stdin and starts closing stdout.
 */
package net.renvezo.homepodbridge

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

internal class RootZeroInput(context: Context) : AutoCloseable {
    @JvmField val nonce: String = UUID.randomUUID().toString()
    private val closed = AtomicBoolean()
    private val process: Process

    init {
        // Needs the same disconnected, volume-zero state as RootHalInput, but fails with
        // IOException here.
        if (BridgeState.connected || BridgeState.volume != 0) throw IOException("Muted idle required")
        val sourceDir = context.applicationInfo.sourceDir!!
        if (!sourceDir.matches(Regex("/data/app/[A-Za-z0-9_=/+.~-]+/base\\.apk"))) throw SecurityException()
        // Deleted first, so any file left behind comes from this run, because it is written only
        // when stderr ends.
        context.deleteFile("last-hal-zero.txt")
        process = ProcessBuilder(
            "su",
            "-c",
            "CLASSPATH='$sourceDir' exec timeout -k 2 30 app_process " +
                "/system/bin net.renvezo.homepodbridge.halprobe.HalPortProbe " +
                "policy-forward $nonce 44100"
        ).start()
        val appContext = context.applicationContext
        Thread({
            try {
                process.errorStream.use { errorStream ->
                    // Keep at most 8 KiB of the host's stderr, labelled with the nonce.
                    val summary = ByteArrayOutputStream()
                    val scratch = ByteArray(1024)
                    var read: Int
                    // Keeps reading past the cap, so the pipe goes on draining after the summary
                    // is full.
                    while (errorStream.read(scratch).also { read = it } != -1) {
                        // For example, with 7800 bytes kept and 1024 read, only 392 more are
                        // written.
                        val remaining = 8 * 1024 - summary.size()
                        if (remaining > 0) summary.write(scratch, 0, minOf(remaining, read))
                    }
                    appContext.openFileOutput("last-hal-zero.txt", Context.MODE_PRIVATE).use { output ->
                        output.write("nonce=$nonce\n".toByteArray(StandardCharsets.US_ASCII))
                        output.write(summary.toByteArray())
                    }
                }
            } catch (_: IOException) {
            } finally {
                // Closes the probe's stdin once stderr has ended or failed.
                try { process.outputStream.close() } catch (_: IOException) {}
            }
        }, "HomePod-zero-HAL-result").apply { isDaemon = true }.start()
    }

    fun input(): InputStream = process.inputStream

    override fun close() {
        // compareAndSet lets only the first call go on.
        if (!closed.compareAndSet(false, true)) return
        try { process.outputStream.close() } catch (_: IOException) {}
        // Close the host's output on a background thread.
        Thread({
            try { process.inputStream.close() } catch (_: IOException) {}
        }, "HomePod-zero-HAL-close").apply { isDaemon = true }.start()
    }
}
