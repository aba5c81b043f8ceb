/*
 * Starts the root mains as child JVMs, using the test classpath, with stderr discarded and stdout
 * read in full. Each child must exit within 30 seconds. For every bad argument list, HalRootProbe
 * must exit with status 2 and print UNAVAILABLE. HalCaptureHost instead exits 0 and prints JSON
 * showing that nothing was allocated and naming the exception that failed it.
 */
package net.renvezo.homepodbridge.halprobe

import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The root mains run as their own processes, so each is started here as a child JVM. */
class RootMainsTest {
    private fun run(main: String, vararg args: String): Pair<Int, String> {
        // Surefire's test classpath property is tried first; outside Surefire the JVM's own
        // java.class.path is used.
        val classpath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath, main, *args)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // All output is read before waiting, so a child cannot stall on a full pipe. Stderr is
        // discarded for the same reason.
        val output = String(process.inputStream.readAllBytes()).trim()
        // A child still running after 30 seconds fails the test here instead of hanging it.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS))
        return process.exitValue() to output
    }

    @Test fun halRootProbeRefusesBadArgumentsWithStatusTwo() {
        val address = "0:ap:1mixp:2"
        for (args in listOf(arrayOf(), arrayOf(address), arrayOf("HomePodBridgeDirect:x", "reserve-800"),
                arrayOf(address, "reserve-63"), arrayOf(address, "reserve-801"), arrayOf(address, "restore-window-9000"), arrayOf(address, "window-4097"),
                arrayOf(address, "reserve-96-window-40"), arrayOf(address, "shutdown"))) {
            // The argument list is the assertion message, so a failure shows which case was not
            // refused.
            assertEquals(args.joinToString(), 2 to "UNAVAILABLE", run("net.renvezo.homepodbridge.HalRootProbe", *args))
        }
    }

    @Test fun captureHostRefusesBadArgumentsBeforeAllocatingAnything() {
        val nonce = UUID.randomUUID().toString()
        // The cases are a missing third argument, an upper-cased nonce, and a third argument
        // without dots.
        for (args in listOf(arrayOf(nonce, "whole"), arrayOf(nonce.uppercase(), "whole", "com.example.app"),
                arrayOf(nonce, "whole", "no-dots"))) {
            val (status, output) = run("net.renvezo.homepodbridge.halprobe.HalCaptureHost", *args)
            val result = JSONObject(output)
            assertEquals(0, status)
            assertTrue(output, result.getBoolean("noAllocations"))
            assertTrue(output, result.getString("failure").endsWith("Exception"))
        }
    }
}
