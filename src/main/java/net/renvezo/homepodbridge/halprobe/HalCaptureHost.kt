package net.renvezo.homepodbridge.halprobe

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Looper
import java.io.DataOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import net.renvezo.homepodbridge.RootProtocol
import net.renvezo.homepodbridge.compat.DexSymbols
import net.renvezo.homepodbridge.compat.compatibleMethod
import org.json.JSONObject

object HalCaptureHost {

    @JvmStatic
    fun main(args: Array<String>) {
        var failure: Throwable? = null
        var state: ReadOnlyHalState? = null
        var before: String? = null
        var requestedAddress: String? = null
        var started = false
        var resourcesRestored = false
        var ownedReleased = false
        val periodExperiments = arrayOfNulls<HalPeriodExperiment>(2)
        val result = JSONObject()
        try {
            // Three arguments are session id, scope and target package. Five adds two integers of
            // explicit phone timing.
            if (args.size != 3 && args.size != 5) throw SecurityException()
            // Only the canonical lowercase UUID form survives this round trip, so the socket name
            // and later UUID.fromString calls see the same id.
            if (UUID.fromString(args[0]).toString() != args[0]) throw SecurityException()
            // The target must be dot-separated identifier segments with at least one dot, and at
            // most 255 characters.
            if (!Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+").matches(args[2])) throw SecurityException()
            if (args[2].length > 255) throw SecurityException()
            HalPortProbe.rootPreflight()
            val reader = ReadOnlyHalState()
            state = reader
            before = reader.snapshot().toString()
            // ActivityThread.systemMain needs a Looper on this thread, so one is prepared before
            // the reflective call.
            if (Looper.myLooper() == null) Looper.prepare()
            val activityThread = DexSymbols.findClass("android.app.ActivityThread")
            val activityThreadInstance = compatibleMethod(activityThread, "systemMain").invoke(null)
            val context = compatibleMethod(activityThread, "getSystemContext").invoke(activityThreadInstance) as Context
            val bridgeUid = context.packageManager
                .getApplicationInfo(RootProtocol.PACKAGE, 0).uid
            val targetUid = context.packageManager.getApplicationInfo(args[2], 0).uid
            // Capturing the bridge's own uid is refused before any scope is built.
            if (targetUid == bridgeUid) throw SecurityException("Cannot capture Bridge itself")
            val captureScope = CaptureScope.parse(args[1], targetUid, bridgeUid)
            val isShortPeriod = args[1].endsWith("-short")
            // Explicit phone timing is only accepted for short-period captures
            if (args.size == 5 && !isShortPeriod) throw SecurityException()
            // Non-numeric timing arguments throw NumberFormatException, which is recorded as the
            // failure.
            val timing = if (args.size == 5) PhoneTiming(args[3].toInt(), args[4].toInt()) else PhoneTiming.fastest()
            // Only the two named test scopes change the target frames; every other scope uses 800.
            val targetFrames = when (args[1]) {
                "test-target-752" -> 752
                "test-target-768" -> 768
                else -> 800
            }
            LocalSocket().use { bridgeClient ->
                bridgeClient.connect(
                    LocalSocketAddress(
                        "hpb-live-" + args[0],
                        LocalSocketAddress.Namespace.ABSTRACT
                    )
                )
                // The abstract socket name is guessable from the session id, so the peer uid is
                // checked. Only the bridge app may receive the capture events.
                if (bridgeClient.peerCredentials.uid != bridgeUid) throw SecurityException("Bridge client required")
                val bridgeStopped = AtomicBoolean(false)
                // Any read result or error means the bridge client went away
                Thread({
                    try { bridgeClient.inputStream.read() } catch (_: IOException) {
                    } finally {
                        // Closing the socket also unblocks any writer still sending events.
                        bridgeStopped.set(true)
                        try { bridgeClient.close() } catch (_: IOException) {}
                    }
                }, "HomePod-HAL-client").apply { isDaemon = true; start() }
                started = true
                var standbyWorker: HalQueueMapping.PreparedWorker? = null
                if (isShortPeriod) {
                    standbyWorker = HalQueueMapping.PreparedWorker(
                        args[0], if (captureScope.zeroOnly()) ProbeScenario.LIVE_ZERO else ProbeScenario.LIVE
                    )
                }
                // standbyWorker is null for non-short periods; use still runs the block and closes
                // nothing.
                standbyWorker.use {
                    RegisteredPolicy(
                        context, captureScope,
                        RegisteredPolicy.BeforeRoute {
                            // Both experiment slots are filled together, and only for short
                            // periods, so later code can index 0 and 1 after routing.
                            if (!isShortPeriod) return@BeforeRoute
                            if (bridgeStopped.get()) throw IOException("Client stopped")
                            periodExperiments[0] = HalPeriodExperiment(it, false, timing)
                            periodExperiments[1] = HalPeriodExperiment(it, true, timing)
                        }
                    ).use { registration ->
                        requestedAddress = registration.address
                        val events = bridgeClient.outputStream
                        val ownedInputPrepared = HalPortProbe.Ready {
                            // Frame layout: int marker, then session id and registered address as
                            // length-prefixed modified UTF-8.
                            val sideChannel = DataOutputStream(events)
                            sideChannel.writeInt(1213223473)
                            sideChannel.writeUTF(args[0])
                            sideChannel.writeUTF(registration.address)
                            sideChannel.flush()
                        }
                        if (isShortPeriod) {
                            result.put(
                                "shortPeriod",
                                HalPeriodExperiment.requireOutput(reader, registration.address, timing)
                            )
                            result.put(
                                "capture",
                                HalPortProbe.livePeriodCapture(
                                    registration.address, UUID.fromString(args[0]), captureScope.zeroOnly(),
                                    captureScope.pulse(),
                                    events, { bridgeStopped.get() }, ownedInputPrepared,
                                    bridgeClient.fileDescriptor,
                                    {
                                        // Experiments are closed in reverse creation order before
                                        // the capture continues. The stop check follows so a
                                        // departed client aborts after cleanup.
                                        periodExperiments[1]!!.close()
                                        periodExperiments[0]!!.close()
                                        if (bridgeStopped.get()) throw IOException("Client stopped")
                                    },
                                    timing
                                )
                            )
                        } else {
                            result.put(
                                "capture",
                                HalPortProbe.inputSession(
                                    registration.address, UUID.fromString(args[0]), targetFrames, false,
                                    true, captureScope.zeroOnly(),
                                    captureScope.pulse(),
                                    events, { bridgeStopped.get() }, ownedInputPrepared, bridgeClient.fileDescriptor
                                )
                            )
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            failure = error
        }
        failure?.let {
            try {
                // Only the exception class name is reported, never its message.
                result.put("failure", it.javaClass.simpleName)
            } catch (_: Exception) {
            }
        }
        // Reverse order mirrors the in-capture close sequence. A failing close is recorded without
        // stopping the others.
        for (index in periodExperiments.indices.reversed()) {
            try {
                periodExperiments[index]?.close()
            } catch (failureDuringCleanup: Exception) {
                try {
                    result.put("periodCleanupFailure", failureDuringCleanup.javaClass.simpleName)
                } catch (_: Exception) {
                }
            }
        }
        var periodCleanupConfirmed = true
        for (experiment in periodExperiments) {
            if (experiment != null && !experiment.cleanupConfirmed()) periodCleanupConfirmed = false
        }
        try {
            result.put("periodCleanupConfirmed", periodCleanupConfirmed)
        } catch (_: Exception) {
        }
        // If the client was never connected, nothing was allocated, so both checks start as
        // passed.
        resourcesRestored = !started
        ownedReleased = !started
        try {
            if (started && state != null) {
                // Poll until the HAL state settles back after the capture
                for (attempt in 0 until 60) {
                    val after = state.snapshot()
                    // Exact restoration compares the JSON string form of the before and after
                    // snapshots.
                    resourcesRestored = before == after.toString()
                    val ports = after.getJSONArray("ports")
                    var registrationRemains = false
                    for (i in 0 until ports.length()) {
                        val port = ports.getJSONObject(i)
                        if (requestedAddress != null && requestedAddress == port.optString("address")) {
                            registrationRemains = true
                        }
                    }
                    val capture = result.optJSONObject("capture")
                    // Ownership release needs a known address, no port still listing it, and the
                    // capture reporting its input released.
                    ownedReleased = requestedAddress != null &&
                        !registrationRemains &&
                        capture != null &&
                        capture.optBoolean("ownedInputReleased")
                    if (resourcesRestored || ownedReleased) break
                    Thread.sleep(50L)
                }
            }
            result.put("resourcesRestoredExactly", resourcesRestored)
                .put("ownedResourcesReleased", ownedReleased)
                .put("noAllocations", !started)
            // Both snapshots are included only when they differ, to show what changed.
            if (!resourcesRestored && before != null) {
                result.put("before", JSONObject(before))
                result.put("after", state!!.snapshot())
            }
        } catch (error: Exception) {
            try {
                result.put("resourcesRestoredExactly", false)
            } catch (_: Exception) {
            }
        }
        println(result)
        System.out.flush()
        // exitProcess(0) is called only when period cleanup was confirmed and one of the restore
        // checks passed; otherwise main simply returns.
        if (periodCleanupConfirmed &&
            (result.optBoolean("resourcesRestoredExactly") || result.optBoolean("ownedResourcesReleased"))
        ) exitProcess(0)
    }
}
