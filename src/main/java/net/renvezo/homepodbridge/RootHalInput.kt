/*
 * Starts a root capture host from the app's own APK and returns its audio as a stream once the
 * host has connected back and proved itself. The constructor checks its arguments and the bridge
 * state, builds a mode string and starts the host through su and app_process. It then listens on a
 * local socket whose name holds a random nonce, and checks the peer's uid, a handshake and the
 * first block. A daemon thread reads the host's stdout for a JSON result. That result reaches
 * awaitCleanup through a volatile field and a latch, and any startup failure closes everything and
 * throws StartupException.
 */
package net.renvezo.homepodbridge

import android.content.Context
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.SequenceInputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.function.LongSupplier
import net.renvezo.homepodbridge.halprobe.PhoneTiming
import org.json.JSONObject

/**
 * When shortPeriod is true and no timing is passed, PhoneTiming.fastest() is used, so the timing
 * arguments are never built from null.
 */
internal class RootHalInput private constructor(
    context: Context,
    source: String,
    whole: Boolean,
    zero: Boolean,
    pulse: Boolean,
    testTarget: Int,
    shortPeriod: Boolean,
    timing: PhoneTiming? = if (shortPeriod) PhoneTiming.fastest() else null
) : AutoCloseable {
    /**
     * Sets shortPeriod to false, so timing stays null and no timing arguments are appended.
     */
    @JvmOverloads
    constructor(
        context: Context,
        source: String,
        whole: Boolean,
        zero: Boolean,
        pulse: Boolean,
        testTarget: Int = 800
    ) : this(context, source, whole, zero, pulse, testTarget, false)

    constructor(
        context: Context,
        source: String,
        whole: Boolean,
        zero: Boolean,
        pulse: Boolean,
        shortPeriod: Boolean
    ) : this(context, source, whole, zero, pulse, 800, shortPeriod)

    /**
     * shortPeriod follows from timing: a null timing means a normal-period capture with the
     * default target of 800.
     */
    constructor(
        context: Context,
        source: String,
        whole: Boolean,
        zero: Boolean,
        pulse: Boolean,
        timing: PhoneTiming?
    ) : this(context, source, whole, zero, pulse, 800, timing != null, timing)

    /**
     * safeFallback is the value awaitCleanup(5000) returned after the failed startup was closed.
     */
    internal class StartupException(
        cause: Throwable,
        @JvmField val safeFallback: Boolean
    ) : IOException("Dedicated capture unavailable", cause)

    /**
     * One nonce ties together the socket name, the host's command line, the handshake echo and the
     * saved result file.
     */
    @JvmField val nonce: String = UUID.randomUUID().toString()
    /**
     * Released by the reader thread on each JSON result line and again when stdout ends or fails,
     * so awaitCleanup never waits past the host's exit.
     */
    private val finished = CountDownLatch(1)
    /**
     * Written on the reader thread and read by awaitCleanup on the caller's thread.
     */
    @Volatile private var result: JSONObject? = null
    private var process: Process? = null
    private var socket: LocalSocket? = null
    /**
     * Received during the handshake and kept only if it matches the pattern, for example
     * "12:ap:3mixp:4".
     */
    @JvmField var registration: String? = null
    private var data: InputStream? = null

    init {
        try {
            // Only 752 or 768 may replace 800, and only with zero true and whole and pulse false;
            // for example, 768 with pulse true throws.
            if (testTarget != 800 && (testTarget != 752 && testTarget != 768 || !zero || whole || pulse)) {
                throw SecurityException("Only fixed self-UID zero tests may change the candidate reserve")
            }
            // Only start while disconnected and muted, for a package-like source name.
            if (BridgeState.connected || BridgeState.volume != 0 ||
                !source.matches(Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+"))
            ) throw SecurityException()
            // The installed APK path is quoted into the shell command, so restrict its characters.
            val sourceDir = context.applicationInfo.sourceDir!!
            if (!sourceDir.matches(Regex("/data/app/[A-Za-z0-9_=/+.~-]+/base\\.apk"))) throw SecurityException()
            // Order matters: zero with pulse gives "test-cycle" even when whole is also set, and
            // pulse without zero falls through to "whole" or "selected".
            var mode = when {
                zero && pulse -> "test-cycle"
                zero && whole -> "test-whole"
                zero -> "test-selected"
                whole -> "whole"
                else -> "selected"
            }
            // By the check above this only runs for zero-selected captures, so "test-selected"
            // becomes, for example, "test-target-752".
            if (testTarget != 800) mode = "test-target-$testTarget"
            if (shortPeriod) {
                // A short period cannot combine with a changed target; otherwise it adds a suffix,
                // as in "whole-short".
                if (testTarget != 800) throw SecurityException()
                mode += "-short"
            }
            val name = "hpb-live-$nonce"
            // use closes the listening socket once this block ends; the accepted connection stays
            // open.
            LocalServerSocket(name).use { server ->
                val timingArguments = if (shortPeriod) " ${timing!!.periodMs()} ${timing.reserveFrames()}" else ""
                val processCommand = arrayOf(
                    "su",
                    "-c",
                    "CLASSPATH='$sourceDir' exec app_process /system/bin " +
                        "net.renvezo.homepodbridge.halprobe.HalCaptureHost $nonce $mode $source$timingArguments"
                )
                // stderr is discarded; stdout is kept for the result reader below.
                process = ProcessBuilder(*processCommand).redirectError(ProcessBuilder.Redirect.to(File("/dev/null"))).start()
                val appContext = context.applicationContext
                Thread({
                    try {
                        BufferedReader(InputStreamReader(process!!.inputStream, StandardCharsets.UTF_8)).use { reader ->
                            var line = reader.readLine()
                            while (line != null) {
                                // Each JSON-looking line up to 16 KiB replaces the result and
                                // overwrites the saved file, so the last such line wins. A line
                                // that does not parse ends the loop through the catch.
                                if (line.startsWith("{") && line.length <= 16 * 1024) {
                                    result = JSONObject(line)
                                    finished.countDown()
                                    // Keep a copy of the last result line in app storage.
                                    appContext.openFileOutput("last-hal-capture.txt", Context.MODE_PRIVATE)
                                        .use { it.write("nonce=$nonce\n$line".toByteArray(StandardCharsets.UTF_8)) }
                                }
                                line = reader.readLine()
                            }
                        }
                    } catch (_: Exception) {
                    } finally {
                        finished.countDown()
                    }
                }, "HomePod-HAL-result").apply { isDaemon = true }.start()
                // POLLIN on the listening socket signals a pending connection.
                val poll = StructPollfd().apply {
                    fd = server.fileDescriptor
                    events = OsConstants.POLLIN.toShort()
                }
                // Wait up to eight seconds for the host to connect, stopping early if it exits.
                val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8)
                // Polls in 100 ms steps so that a host that has died is noticed within about 100
                // ms.
                while (System.nanoTime() < deadline) {
                    if (!process!!.isAlive) break
                    Os.poll(arrayOf(poll), 100)
                    if (poll.revents.toInt() and OsConstants.POLLIN != 0) break
                }
                // Checks revents again because the loop may also end at the deadline or on process
                // exit.
                if (poll.revents.toInt() and OsConstants.POLLIN == 0) throw IOException("No HAL host")
                socket = server.accept()
                val connection = socket!!
                // Allows 16 s for the handshake in short-period mode and 8 s otherwise.
                connection.soTimeout = if (shortPeriod) 16000 else 8000
                if (connection.peerCredentials.uid != 0) throw SecurityException("Root host required")
                // Validate the handshake and the first block before handing out the stream.
                val controlInput = DataInputStream(connection.inputStream)
                // The host must send the fixed int followed by this instance's nonce as modified
                // UTF-8.
                if (controlInput.readInt() != 0x48505231 || controlInput.readUTF() != nonce) {
                    throw SecurityException("Capture handshake mismatch")
                }
                registration = controlInput.readUTF().also {
                    if (!it.matches(Regex("[0-9]+:ap:[0-9]+mixp:[0-9]+"))) throw SecurityException()
                }
                val header = ByteArray(24)
                controlInput.readFully(header)
                // ByteBuffer reads big-endian by default; the int at offset 4 is the payload
                // length, and only 88 or 176 is accepted.
                val packetBytes = ByteBuffer.wrap(header).getInt(4)
                if (packetBytes != 88 && packetBytes != 176) throw IOException("Invalid HAL block")
                // Header and payload together, for example 24 + 176 = 200 bytes.
                val firstBlock = ByteArray(24 + packetBytes).also {
                    System.arraycopy(header, 0, it, 0, 24)
                    controlInput.readFully(it, 24, packetBytes)
                }
                // Passes the first block once through PcmPipe with HAL_MAGIC into a 176-byte
                // buffer; anything it throws aborts startup through the catch.
                PcmPipe(Channels.newChannel(firstBlock.inputStream()), true, LongSupplier { System.nanoTime() },
                    PcmPipe.HAL_MAGIC).read(ByteBuffer.allocateDirect(176))
                // After startup a live read may block for at most 3 s.
                connection.soTimeout = 3000
                // Replays the first block, which has already been consumed, ahead of the live
                // socket data, so readers see the stream from its start.
                data = SequenceInputStream(firstBlock.inputStream(), connection.inputStream)
            }
        } catch (throwable: Throwable) {
            // Closing first lets the host end, so its final result line can arrive before
            // awaitCleanup gives up.
            close()
            throw StartupException(throwable, awaitCleanup(5000))
        }
    }

    /**
     * data is set as the last step of init, which otherwise throws, so a built instance returns
     * the stream.
     */
    fun input(): InputStream? = data

    /**
     * Returns true when no process was started. Otherwise it waits up to the given time and needs
     * a result. periodCleanupConfirmed must be missing or true, and one of the two release flags
     * must be true; {"periodCleanupConfirmed":false} gives false.
     */
    fun awaitCleanup(milliseconds: Long): Boolean {
        process ?: return true
        try {
            finished.await(milliseconds, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag and goes on with whatever result is present.
            Thread.currentThread().interrupt()
        }
        val parsed = result ?: return false
        return parsed.optBoolean("periodCleanupConfirmed", true) &&
            (parsed.optBoolean("resourcesRestoredExactly") || parsed.optBoolean("ownedResourcesReleased"))
    }

    /**
     * Closes the socket and the host's stdin without destroying the process; the reader thread
     * ends when stdout ends.
     */
    override fun close() {
        try { socket?.close() } catch (_: IOException) {}
        try { process?.outputStream?.close() } catch (_: IOException) {}
    }
}
