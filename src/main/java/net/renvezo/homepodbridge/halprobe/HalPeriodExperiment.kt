package net.renvezo.homepodbridge.halprobe

import android.content.Context
import android.os.Looper
import java.util.UUID
import net.renvezo.homepodbridge.compat.DexSymbols
import net.renvezo.homepodbridge.compat.compatibleMethod
import org.json.JSONObject

/**
 * Shortens the period of the owned output at a policy address while that output opens: the HAL
 * stream's period (mixer false) or the mixer's (mixer true) is swapped for the phone timing's
 * period, and close() swaps the original back. Both swaps are compare-and-set in the helper
 * library, so a value someone else changed in between is never overwritten; cleanupConfirmed()
 * tells whether the original was put back.
 */
class HalPeriodExperiment(private val address: String, private val mixer: Boolean, timing: PhoneTiming) : AutoCloseable {
    private val frames = timing.periodFrames()
    private val original: Int
    private var closed = false
    private var restored = false

    init {
        if (!policyAddress.matches(address)) throw SecurityException("Unexpected policy registration")
        loadLibrary()
        original = period(address, mixer)
        if (original <= 0) throw IllegalStateException("Owned period unavailable")
        check(exchangePeriod(address, mixer, original, frames)) { "Period change refused" }
    }

    /** Idempotent: the capture closes the experiments early and the host closes them again. */
    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        restored = exchangePeriod(address, mixer, frames, original)
        check(restored) { "Period restore refused" }
    }

    @Synchronized
    fun cleanupConfirmed() = closed && restored

    companion object {
        private val policyAddress = Regex("[0-9]+:ap:[0-9]+mixp:[0-9]+")

        /**
         * The owned output at the address: exactly one virtual output port (type 143), one config
         * on it and one patch feeding that config from a mix config. Anything else throws.
         */
        @JvmStatic
        fun requireOutput(state: ReadOnlyHalState, address: String, timing: PhoneTiming): JSONObject {
            val snapshot = state.snapshot()
            val ports = snapshot.getJSONArray("ports")
            val configs = snapshot.getJSONArray("configs")
            val patches = snapshot.getJSONArray("patches")
            val port = (0 until ports.length()).map { ports.getJSONObject(it) }
                .filter { it.optInt("deviceType") == 143 && address == it.optString("address") }
                .singleOrNull() ?: throw SecurityException("Owned output missing")
            val deviceConfig = (0 until configs.length()).map { configs.getJSONObject(it) }
                .filter { it.getInt("portId") == port.getInt("id") }
                .singleOrNull() ?: throw SecurityException("Owned output config missing")
            val patch = (0 until patches.length()).map { patches.getJSONObject(it) }
                .filter { it.getJSONArray("sinks").let { sinks -> sinks.length() == 1 && sinks.getInt(0) == deviceConfig.getInt("id") } }
                .singleOrNull() ?: throw SecurityException("Owned output patch missing")
            val sources = patch.getJSONArray("sources")
            val mix = (0 until configs.length()).map { configs.getJSONObject(it) }
                .filter { sources.length() == 1 && it.getInt("id") == sources.getInt(0) && it.has("handle") }
                .singleOrNull() ?: throw SecurityException("Owned output mix missing")
            return JSONObject().put("port", port.getInt("id")).put("deviceConfig", deviceConfig.getInt("id"))
                .put("patch", patch.getInt("id")).put("handle", mix.getInt("handle"))
                .put("minimumFrames", patch.optInt("minimumFrames")).put("requestedPeriodFrames", timing.periodFrames())
                .put("reserveFrames", timing.reserveFrames())
        }

        /**
         * Registers a self-UID zero policy, shortens the period while its route opens (the HAL's
         * only, or with mixer also the mixer's), checks the owned output and, with capture, runs
         * the short-period capture, which closes the experiments once its input is open.
         */
        @JvmStatic
        fun run(mixer: Boolean, capture: Boolean, timing: PhoneTiming): JSONObject {
            val state = ReadOnlyHalState()
            val before = state.snapshot().toString()
            val result = JSONObject().put("mixer", mixer).put("requestedPeriodFrames", timing.periodFrames())
                .put("playbackCreated", capture).put("networkStarted", false)
            if (Looper.myLooper() == null) Looper.prepare()
            val activityThread = DexSymbols.findClass("android.app.ActivityThread")
            val systemThread = compatibleMethod(activityThread, "systemMain").invoke(null)
            val context = compatibleMethod(activityThread, "getSystemContext").invoke(systemThread) as Context
            val experiments = ArrayList<HalPeriodExperiment>()
            val closeAll = HalPortProbe.Ready { experiments.asReversed().forEach { it.close() } }
            var failure: Throwable? = null
            try {
                RegisteredPolicy(context, CaptureScope(false, 0, -1, true, false), RegisteredPolicy.BeforeRoute {
                    experiments += HalPeriodExperiment(it, false, timing)
                    if (mixer) experiments += HalPeriodExperiment(it, true, timing)
                }).use { policy ->
                    result.put("output", requireOutput(state, policy.address, timing))
                    if (capture) result.put("capture", HalPortProbe.periodCapture(policy.address, UUID.randomUUID(), closeAll))
                    closeAll.run()
                }
            } catch (error: Exception) {
                result.put("failure", "${error.javaClass.simpleName}: ${error.message}")
            } catch (error: Throwable) {
                failure = error
            }
            try {
                closeAll.run()
            } catch (error: Exception) {
                result.put("periodCleanupFailure", error.javaClass.simpleName)
            }
            result.put("periodCleanupConfirmed", experiments.all { it.cleanupConfirmed() })
            // The module may settle after the policy is gone: up to 60 looks, 50 ms apart.
            result.put("resourcesRestoredExactly", (0 until 60).any {
                (before == state.snapshot().toString()).also { same -> if (!same) Thread.sleep(50) }
            })
            failure?.let { throw it }
            return result
        }

        /**
         * The helper library comes from inside the installed APK, as OutputPeriodProbe loads it;
         * HalRootProbe loads it here too.
         */
        @JvmStatic
        internal fun loadLibrary() {
            val apk = System.getenv("CLASSPATH")
            if (apk == null || !Regex("/data/app/[A-Za-z0-9_=/+.~-]+/base\\.apk").matches(apk)) {
                throw SecurityException("Installed helper required")
            }
            System.load("$apk!/lib/arm64-v8a/libhomepod_hal.so")
        }

        /** The period in frames that the owned output's HAL stream (or mixer) reports, or -1. */
        @JvmStatic
        private external fun period(address: String, mixer: Boolean): Int

        /** Sets the period to frames only if it is still expected; true when it was set. */
        @JvmStatic
        private external fun exchangePeriod(address: String, mixer: Boolean, expected: Int, frames: Int): Boolean
    }
}
