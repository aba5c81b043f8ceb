/*
 * Runs in two roles. In the app, restart launches this same object as root through su and
 * app_process, passing a nonce. In that root process, main checks that the r_submix HAL module is
 * served by the expected vendor binary and uid, that the audio mode is 0, and that the only submix
 * route is the one tagged with the nonce. The route must be either unstarted, or a zero route
 * backed by a root-owned journal for this exact process instance. Only then does main restart the
 * HAL service and poll for a new pid reporting no routes, printing one status line that restart
 * returns. run is the shared helper for bounded, time-limited subprocess calls.
 */
package net.renvezo.homepodbridge

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import org.json.JSONObject

object AudioServiceRecovery {
    @JvmStatic
    fun validNonce(value: String?): Boolean {
        return try {
            // Round-tripping rejects strings that UUID.fromString accepts but renders differently,
            // such as uppercase hex, so only the canonical lowercase form passes before the nonce
            // goes into a shell command and a file path.
            value != null && UUID.fromString(value).toString() == value
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    @JvmStatic
    fun onlyUnstartedOwnedRoute(dump: String, nonce: String): Boolean {
        if (!validNonce(nonce)) return false
        val expected = "SubmixRoutes:\n" +
            " - AudioDeviceAddress{id: HomePodBridgeDirect:$nonce}: " +
            "Input closed, standby, refcount: 0, framesRead: 0; " +
            "Output open, standby, framesWritten: 0"
        // An exact match after dropping carriage returns and trimming leading and trailing chars
        // up to space, so any extra route, nonzero counter or extra line fails.
        return dump.replace("\r", "").trim { it <= ' ' } == expected
    }

    @JvmStatic
    fun onlyOwnedZeroRoute(dump: String, nonce: String?): Boolean {
        if (!validNonce(nonce)) return false
        val header = "SubmixRoutes:\n" +
            " - AudioDeviceAddress{id: HomePodBridgeDirect:$nonce}: Input "
        // Quoting keeps the header and nonce literal; the rest accepts a closed input with
        // refcount 0 or an open one with refcount 1, with any frame counts.
        val pattern = Pattern.quote(header) +
            "(?:closed, (?:standby|active), refcount: 0|" +
            "open, (?:standby|active), refcount: 1), framesRead: [0-9]+; " +
            "Output (?:open|closed), (?:standby|active), framesWritten: [0-9]+"
        return dump.replace("\r", "").trim { it <= ' ' }.matches(Regex(pattern))
    }

    @JvmStatic
    private fun ownsZeroJournal(nonce: String, pid: String, stat: String): Boolean {
        val path = Path.of("/data/local/tmp/homepod-direct-$nonce.json")
        // The journal must not be a symlink, must be at most 65536 bytes and must be owned by uid
        // 0; a missing file throws, which main reports as a refusal.
        if (Files.isSymbolicLink(path) || Files.size(path) > 65536 ||
            (Files.getAttribute(path, "unix:uid", LinkOption.NOFOLLOW_LINKS) as Number).toInt() != 0
        ) return false
        val json = JSONObject(readProc(path))
        // Fields after the last ') ' begin at stat field 3, so index 19 is field 22, the process
        // start time; splitting after the last ')' keeps spaces in the command name from shifting
        // fields.
        val start = TextCompatibility.split(stat.substring(stat.lastIndexOf(')') + 2), "\\s+")[19]
        // The journal must be marked zeroOnly and name this exact pid:starttime, so a journal left
        // by an earlier process that had the same pid does not match.
        return json.optBoolean("zeroOnly", false) &&
            "$pid:$start" == json.getString("epoch")
    }

    @JvmStatic
    fun restart(context: Context, nonce: String?): String {
        // Refuses while a receiver is connected or the volume is nonzero.
        if (!validNonce(nonce) || BridgeState.connected || BridgeState.volume != 0) {
            return "RECOVERY_REFUSED"
        }
        return try {
            val source = context.applicationInfo.sourceDir!!
            // Only a /data/app/.../base.apk path from a restricted character set is accepted,
            // because it is placed inside single quotes in the su command string.
            if (!source.matches(Regex("/data/app/[A-Za-z0-9_=/+.~-]+/base\\.apk"))) {
                return "RECOVERY_REFUSED"
            }
            val command = listOf(
                "su", "-c",
                "CLASSPATH='$source' exec app_process " +
                    "/system/bin net.renvezo.homepodbridge.AudioServiceRecovery $nonce"
            )
            // Accepts at most 256 bytes within 20 seconds with a zero exit; any failure becomes
            // RECOVERY_UNAVAILABLE.
            run(command, 256, 20).trim { it <= ' ' }
        } catch (_: Exception) {
            "RECOVERY_UNAVAILABLE"
        }
    }

    @JvmStatic
    @JvmOverloads
    fun run(
        args: List<String>,
        maximum: Int,
        seconds: Int,
        retainFailure: Boolean = false
    ): String {
        val process = ProcessBuilder(args)
            .redirectError(ProcessBuilder.Redirect.to(File("/dev/null")))
            .start()
        val watchdog = Executors.newSingleThreadScheduledExecutor()
        // The watchdog kills the child at the timeout, so a blocked readNBytes returns at end of
        // stream.
        val kill = watchdog.schedule(
            Callable<Any?> {
                process.destroyForcibly()
            },
            seconds.toLong(), TimeUnit.SECONDS
        )
        return try {
            // Reading maximum + 1 bytes reveals oversize output: with maximum 128, a 129-byte
            // result means too much.
            val output = process.inputStream.readNBytes(maximum + 1)
            // Fails on oversize output, on no exit within a further timeout window, or on a
            // nonzero exit unless retainFailure is set.
            if (output.size > maximum ||
                !process.waitFor(seconds.toLong(), TimeUnit.SECONDS) ||
                (!retainFailure && process.exitValue() != 0)
            ) throw IOException("Recovery command unavailable")
            String(output, StandardCharsets.UTF_8)
        } finally {
            // Runs on every path, so neither the watchdog thread nor the child process outlives
            // the call.
            kill.cancel(false)
            watchdog.shutdownNow()
            process.destroy()
        }
    }

    @JvmStatic
    private fun readProc(path: Path): String =
        String(Files.readAllBytes(path), StandardCharsets.UTF_8)

    @JvmStatic
    private fun modulePid(): String {
        val pid = run(
            listOf("dumpsys", "--pid", "android.hardware.audio.core.IModule/r_submix"),
            128,
            3
        ).trim { it <= ' ' }
        // Anything but 1 to 7 digits without a leading zero is treated as no serving process.
        if (!pid.matches(Regex("[1-9][0-9]{0,6}"))) throw IOException("No module process")
        return pid
    }

    @JvmStatic
    fun main(args: Array<String>) {
        try {
            require(args.size == 1 && validNonce(args[0]))
            val pid = modulePid()
            val proc = Path.of("/proc", pid)
            val cmdline = readProc(proc.resolve("cmdline"))
            val status = readProc(proc.resolve("status"))
            // The Uid line's four values (real, effective, saved, filesystem) must all be 1041.
            if (TextCompatibility.split(cmdline, "\u0000")[0] != "/vendor/bin/hw/audiohalservice.qti" ||
                !status.matches(Regex("(?s).*\\nUid:\\s+1041\\s+1041\\s+1041\\s+1041\\s*\\n.*"))
            ) throw SecurityException()
            val stat = readProc(proc.resolve("stat"))
            val audio = run(listOf("dumpsys", "audio"), 1_048_576, 4)
            if (!audio.contains("mAudioModeOwner: AudioDeviceBroker\$AudioModeInfo[mMode=0,")) {
                throw SecurityException()
            }
            val route = run(
                listOf("dumpsys", "android.hardware.audio.core.IModule/r_submix"),
                8192,
                3
            )
            // Passes if the route is the unstarted owned one, or a zero route whose journal
            // matches this pid and start time.
            if (!onlyUnstartedOwnedRoute(route, args[0]) &&
                (!onlyOwnedZeroRoute(route, args[0]) || !ownsZeroJournal(args[0], pid, stat))
            ) throw SecurityException()
            // Rechecks that the service is running and the same pid still serves the module, then
            // compares start times read before and after, so a process replaced in between is not
            // restarted.
            if (run(listOf("getprop", "init.svc.vendor.audio-hal-aidl"), 128, 2).trim { it <= ' ' } !=
                "running" || pid != modulePid()
            ) throw SecurityException()
            val confirmedStat = readProc(proc.resolve("stat"))
            if (TextCompatibility.split(stat.substring(stat.lastIndexOf(')') + 2), "\\s+")[19] !=
                TextCompatibility.split(
                    confirmedStat.substring(confirmedStat.lastIndexOf(')') + 2),
                    "\\s+"
                )[19]
            ) throw SecurityException()
            // A nonzero exit from setprop throws, which is reported as RECOVERY_REFUSED.
            run(listOf("setprop", "ctl.restart", "vendor.audio-hal-aidl"), 128, 2)
            // Polls for up to 8 seconds, every 200 ms, until a different pid reports "<Empty>".
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8)
            while (System.nanoTime() < deadline) {
                // Errors during the restart, such as no module pid yet, are swallowed and retried
                // until the deadline.
                try {
                    val replacement = modulePid()
                    if (replacement != pid) {
                        val restored = run(
                            listOf("dumpsys", "android.hardware.audio.core.IModule/r_submix"),
                            8192,
                            2
                        )
                        if (restored.contains("<Empty>")) {
                            println("RECOVERY_COMPLETE")
                            return
                        }
                    }
                } catch (_: Exception) { }
                Thread.sleep(200)
            }
            println("RECOVERY_NOT_CONFIRMED")
        } catch (_: Exception) {
            println("RECOVERY_REFUSED")
        }
    }
}
