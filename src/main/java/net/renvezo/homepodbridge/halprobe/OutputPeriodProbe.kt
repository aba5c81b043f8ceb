/*
 * Runs one output-period measurement against the HAL and returns a JSON report of what happened.
 * `run` first checks the platform: root preflight, two pinned system libraries, and an
 * installed-APK classpath. It then loads the native library, takes a text snapshot of HAL state,
 * and builds a system context by reflection. Inside a registered policy it resolves the owned
 * output handle with `ownedOutput` and probes it, natively or through a verified executable.
 * Finally it polls until the state snapshot matches the starting text again. Exceptions go into
 * the report, but other Throwables are rethrown only after that restoration check.
 */
package net.renvezo.homepodbridge.halprobe

import android.content.Context
import android.os.Looper
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.TimeUnit
import java.nio.charset.StandardCharsets
import net.renvezo.homepodbridge.compat.DexSymbols
import net.renvezo.homepodbridge.compat.compatibleMethod
import org.json.JSONArray
import org.json.JSONObject

object OutputPeriodProbe {
    @JvmStatic
    fun run(): JSONObject {
        // Called before any pinning or library loading, so a failed preflight stops the run before
        // native code is touched.
        HalPortProbe.rootPreflight()
        // Both pins must pass before `System.load`, so the native library only loads when these
        // platform libraries match.
        pin("/system/lib64/libaudiobase.so", "")
        pin("/system/lib64/libutils.so", "")
        val apk = System.getenv("CLASSPATH")
        // `matches` needs the whole string to fit, so a path outside /data/app or with anything
        // after base.apk is rejected.
        if (apk == null || !Regex("/data/app/[A-Za-z0-9_=/+.~-]+/base\\.apk").matches(apk)) {
            throw SecurityException("Installed helper required")
        }
        // The `probe` external function below binds to this library, so the load must come before
        // any probe call.
        System.load("$apk!/lib/arm64-v8a/libhomepod_hal.so")

        val state = ReadOnlyHalState()
        // Stored as text so that the restoration loop can compare later snapshots against it
        // character for character.
        val before = state.snapshot().toString()
        val result = JSONObject().put("playbackCreated", false).put("networkStarted", false)

        // `Looper.prepare` throws if this thread already has a Looper, so it is only called when
        // none exists.
        if (Looper.myLooper() == null) {
            Looper.prepare()
        }

        val activityThread = DexSymbols.findClass("android.app.ActivityThread")
        val systemThread = compatibleMethod(activityThread, "systemMain").invoke(null)
        val context = compatibleMethod(activityThread, "getSystemContext").invoke(systemThread) as Context?
        var failure: Throwable? = null
        try {
            // `use` closes the policy when the block exits, even on an exception, so closing
            // always happens before the restoration polling below.
            RegisteredPolicy(context!!, CaptureScope(false, 0, -1, true, false)).use { policy ->
                val beforeProbe = state.snapshot()
                val outputHandle = ownedOutput(beforeProbe, policy.address)
                val afterIdentity = state.snapshot()
                // The handle is resolved from two separate snapshots. If they differ, the state
                // moved between reads and the probe is not run.
                if (outputHandle != ownedOutput(afterIdentity, policy.address)) {
                    throw SecurityException("Owned output changed")
                }
                var platformResult = probe(outputHandle)
                // The fallback applies only to a 20-entry native result whose index 18 is 0. That
                // result is replaced by the executable's reply, and `platformExecutable` is set
                // true.
                if (platformResult != null && platformResult.size == 20 && platformResult[18] == 0L) {
                    platformResult = executableProbe(outputHandle)
                    result.put("platformExecutable", true)
                }
                result
                    .put("requestedFrames", 88)
                    .put("platformResult", if (platformResult == null) JSONObject.NULL else JSONArray(platformResult))
                val afterProbe = state.snapshot()
                // A third resolution after the probe. If the output has disappeared, this throws
                // SecurityException, and the catch below records it as `failure`.
                result.put("ownedOutputUnchanged", outputHandle == ownedOutput(afterProbe, policy.address))
            }
        } catch (error: Exception) {
            result.put("failure", "${error.javaClass.simpleName}: ${error.message}")
        } catch (error: Throwable) {
            failure = error
        }

        var restored = false
        // Up to 60 polls 50 ms apart, about 3 s at most, before the report says the state was not
        // restored.
        for (attempt in 0 until 60) {
            restored = before == state.snapshot().toString()
            if (restored) break
            Thread.sleep(50)
        }
        result.put("resourcesRestoredExactly", restored)
        failure?.let { throw it }
        return result
    }

    @JvmStatic
    fun ownedOutput(state: JSONObject, address: String): Int {
        var port = 0
        val ports = state.getJSONArray("ports")
        val configs = state.getJSONArray("configs")
        for (index in 0 until ports.length()) {
            val value = ports.getJSONObject(index)
            // `optInt` returns 0 for a missing deviceType, so entries without one never match.
            if (value.optInt("deviceType") == 143 && address == value.optString("address")) {
                // Duplicate detection relies on `port` still being 0 until the first match.
                if (port != 0) throw SecurityException("Ambiguous owned output")
                port = value.getInt("")
            }
        }
        if (port <= 0) throw SecurityException("Owned output missing")

        var deviceConfig = 0
        for (index in 0 until configs.length()) {
            val value = configs.getJSONObject(index)
            if (value.getInt("portId") == port) {
                if (deviceConfig != 0) throw SecurityException("Ambiguous device config")
                deviceConfig = value.getInt("")
            }
        }

        var handle = 0
        val patches = state.getJSONArray("patches")
        for (index in 0 until patches.length()) {
            val patch = patches.getJSONObject(index)
            val sinks = patch.getJSONArray("sinks")
            val sources = patch.getJSONArray("sources")
            // Only patches with exactly one sink are considered. Patches with more sinks are
            // skipped, not rejected.
            if (sinks.length() == 1 && sinks.getInt(0) == deviceConfig) {
                if (sources.length() != 1 || handle != 0) throw SecurityException("Ambiguous output patch")
                val source = sources.getInt(0)
                // Every config is scanned for the source id. A match must also carry port 3 and
                // the exact rate and format flags, or the handle stays 0.
                for (candidate in 0 until configs.length()) {
                    val value = configs.getJSONObject(candidate)
                    if (value.getInt("") == source &&
                        value.getInt("portId") == 3 &&
                        value.getInt("rate") == 44100 &&
                        value.getBoolean("stereo") &&
                        value.getBoolean("pcm16")
                    ) {
                        handle = value.getInt("handle")
                    }
                }
            }
        }
        if (handle !in 1..1_000_000) throw SecurityException("Owned output handle missing")
        return handle
    }

    @JvmStatic
    private fun pin(path: String, digest: String) {
        val file = Path.of(path)
        if (Files.size(file) > 4_194_304 ||
            HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))) != digest
        ) {
            throw SecurityException("Unsupported platform ABI")
        }
    }

    @JvmStatic
    private fun executableProbe(output: Int): LongArray {
        val source = Path.of("/data/local/tmp/homepod-output-period-probe")
        val size = Files.size(source)
        if (size > 1_048_576) throw SecurityException("Unexpected probe size")
        val bytes = Files.readAllBytes(source)
        // The length is checked again on the bytes actually read, since the file can change
        // between `Files.size` and the read.
        if (bytes.size > 1_048_576 ||
            HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)) != ""
        ) {
            throw SecurityException("Unverified platform executable")
        }

        val root = Files.createTempDirectory(
            Path.of("/data/local/tmp"),
            "homepod-period-",
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("")),
        )
        val executable = root.resolve("probe")
        var process: Process? = null
        try {
            // CREATE_NEW fails if the file already exists instead of writing over it.
            Files.write(executable, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
            Files.setPosixFilePermissions(
                executable,
                PosixFilePermissions.fromString(""),
            )
            process = ProcessBuilder(executable.toString(), output.toString()).start()
            // If the wait times out, `&&` skips `exitValue`, and `check` throws
            // IllegalStateException. The finally block then kills the process.
            check(process.waitFor(6, TimeUnit.SECONDS) && process.exitValue() == 0) { "Platform probe incomplete" }
            // One byte beyond the 2048 limit is read so that an over-long reply can be detected
            // rather than silently cut off.
            val reply = process.inputStream.readNBytes(2049).toString(StandardCharsets.US_ASCII).trim { it <= ' ' }
            if (reply.length > 2048) throw SecurityException("Invalid platform reply")
            val values = JSONArray(reply)
            if (values.length() != 20) throw SecurityException("Invalid platform reply")
            return LongArray(20) { index -> values.getLong(index) }
        } finally {
            if (process != null && process.isAlive) {
                process.destroyForcibly()
                process.waitFor(2, TimeUnit.SECONDS)
            }
            // The file is deleted before its directory, because the directory must be empty to be
            // removed.
            Files.deleteIfExists(executable)
            Files.deleteIfExists(root)
        }
    }

    @JvmStatic
    private external fun probe(output: Int): LongArray?
}
