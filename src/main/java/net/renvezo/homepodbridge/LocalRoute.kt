/*
 * Holds a root shell that adds an IPv4 rule sending this app's traffic for one private host
 * through the Wi-Fi interface. The rule lasts as long as that shell. acquire checks the host,
 * builds the script and waits for its ready line through awaitHelper. The script then blocks
 * reading stdin, and close ends that read by closing stdin. The shell's exit trap then deletes the
 * rule.
 */
package net.renvezo.homepodbridge

import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class LocalRoute private constructor(
    private val process: Process,
) : AutoCloseable {
    override fun close() {
        // Pending interrupts are cleared so the waits below can run, and are restored in the
        // finally block, including on the early return.
        var interrupted = Thread.interrupted()
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1_500)
        try {
            try {
                process.outputStream.close()
            } catch (_: IOException) {
            }
            while (process.isAlive) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) {
                    // If the helper is still alive after 1.5 seconds it is destroyed. Its trap may
                    // then not get to remove the rule.
                    process.destroy()
                    return
                }
                try {
                    process.waitFor(remaining, TimeUnit.NANOSECONDS)
                } catch (_: InterruptedException) {
                    interrupted = true
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    companion object {
        private const val READY = "HOMEPOD_ROUTE_READY"

        @JvmStatic
        @Throws(IOException::class, InterruptedException::class)
        fun acquire(host: String): LocalRoute {
            if (!isLocalIpv4(host)) throw IOException("Receiver is not on a private local network")
            val uid = android.os.Process.myUid()
            // The rule matches only this app's uid and the single /32 host. `$iface` is escaped so
            // that the shell expands it.
            val rule = "pref 12990 to $host/32 uidrange $uid-$uid lookup \"\$iface\""
            // The script exits with code 2 if the interface is not wlanN, 3 if the host has no
            // route over it, and 4 if adding the rule fails. The ready line is printed only after
            // the rule is in place.
            val helper = "iface=$(getprop wifi.interface); [ -n \"\$iface\" ] || iface=wlan0; " +
                "case \"\$iface\" in wlan[0-9]*) ;; *) exit 2 ;; esac; " +
                "ip -4 route get $host oif \"\$iface\" >/dev/null 2>&1 || exit 3; " +
                "cleanup() { ip -4 rule del $rule 2>/dev/null; }; " +
                "trap cleanup EXIT HUP INT TERM; " +
                "ip -4 rule add $rule || exit 4; echo $READY; read -r lifetime"
            return awaitHelper(
                ProcessBuilder("su", "-c", helper).redirectErrorStream(true).start(),
            )
        }

        @JvmStatic
        fun isLocalIpv4(host: String?): Boolean {
            if (host == null) return false
            if (!"[0-9]{1,3}(\\.[0-9]{1,3}){3}".toRegex().matches(host)) return false
            val parts = TextCompatibility.split(host, "\\.")
            val octets = IntArray(4)
            var index = 0
            while (index < 4) {
                octets[index] = parts[index].toInt()
                if (octets[index] > 255) return false
                index++
            }
            return octets[0] == 10 ||
                octets[0] == 172 && octets[1] in 16..31 ||
                octets[0] == 192 && octets[1] == 168 ||
                octets[0] == 169 && octets[1] == 254
        }

        @Throws(IOException::class, InterruptedException::class)
        internal fun awaitHelper(helper: Process, timeoutMillis: Long = 20_000): LocalRoute {
            // The route is built first, so every failure path below can close the helper through
            // it.
            val route = LocalRoute(helper)
            // A daemon thread blocks on the helper's output so the caller can stop waiting after
            // timeoutMillis.
            val reader = Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "HomePodRouteReady").apply { isDaemon = true }
            }
            val future = reader.submit<Boolean> { helper.awaitReady() }
            try {
                val ready = try {
                    future.get(timeoutMillis, TimeUnit.MILLISECONDS)
                } catch (exception: TimeoutException) {
                    throw IOException("Route helper timed out", exception)
                } catch (exception: ExecutionException) {
                    throw IOException("Route helper unavailable", exception.cause)
                } catch (exception: InterruptedException) {
                    Thread.currentThread().interrupt()
                    throw exception
                }
                // This means the output ended without the ready line, for example after the script
                // exited with one of its error codes.
                if (!ready) throw IOException("Route helper unavailable")
            } catch (exception: Throwable) {
                // On any failure the helper's stdin is closed and the reader is cancelled before
                // the exception is rethrown.
                route.close()
                future.cancel(true)
                reader.shutdownNow()
                throw exception
            }
            future.cancel(true)
            reader.shutdownNow()
            return route
        }

        /**
         * Reads stderr and stdout together, one character at a time. It returns true on the first
         * line equal to READY, ignoring a trailing \r, and false at end of stream. It throws once
         * more than 8,192 characters have been read. Any earlier lines, such as su messages, are
         * discarded.
         */
        private fun Process.awaitReady(): Boolean =
            inputStream.bufferedReader().use { reader ->
                var read = 0
                var ready = false
                val output = StringBuilder()
                while (true) {
                    val value = reader.read()
                    if (value < 0) break
                    if (++read > 8_192) throw IOException("Route readiness output too large")
                    if (value == '\n'.code) {
                        if (output.toString().trimEnd('\r') == READY) {
                            ready = true
                            break
                        }
                        output.setLength(0)
                        continue
                    }
                    output.append(value.toChar())
                }
                ready
            }
    }
}
