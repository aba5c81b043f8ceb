/*
 * Registers a temporary audio policy that loops this process's own media playback into a remote
 * submix address, opens either an input lease or a route lease on that address, and reports the
 * outcome as JSON. The run method builds the mixing rule, the mix and the policy through
 * reflection. It registers the policy with callbacks on a private HandlerThread looper, and can
 * also hand the address to HalPortProbe.policyCapture. Cleanup runs in reverse order: close the
 * lease, unregister the policy, then stop the looper. A ReadOnlyHalState snapshot taken before
 * anything starts is compared with fresh snapshots afterwards to report whether resources returned
 * exactly to the baseline.
 */
package net.renvezo.homepodbridge.halprobe

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import java.util.UUID
import net.renvezo.homepodbridge.compat.DexSymbols
import net.renvezo.homepodbridge.compat.compatibleMethod
import net.renvezo.homepodbridge.compat.compatibleName
import org.json.JSONArray
import org.json.JSONObject

object PolicyInputProbe {
    @JvmStatic
    fun run(
        routeOnly: Boolean,
        nonce: UUID?,
        directCapture: Boolean,
        target: Int,
        forwardZero: Boolean,
    ): JSONObject {
        // The baseline is kept as a string before any audio object exists, so each later check is
        // a plain string comparison against it.
        val state = ReadOnlyHalState()
        val before = state.snapshot().toString()
        // The reflective systemMain call below runs on this thread, so a Looper is prepared first
        // when the thread has none; an existing one is reused.
        if (Looper.myLooper() == null) Looper.prepare()
        val activityThread = DexSymbols.findClass("android.app.ActivityThread")
        // systemMain is static, hence the null receiver. Its result supplies the system Context. A
        // null Context fails at the !! below, which is outside the try, so no cleanup runs and no
        // JSON is returned for it.
        val system = activityThread.compatibleMethod("systemMain").invoke(null)
        val context =
            activityThread.compatibleMethod("getSystemContext").invoke(system) as Context?
        val audio = context!!.getSystemService(AudioManager::class.java)
        // The class object is kept because the mix Builder's constructor is looked up by this
        // exact parameter type.
        val ruleType = DexSymbols.findClass("android.media.audiopolicy.AudioMixingRule")
        // Match media usage (rule 1) coming from this process's UID (rule 4).
        val rule =
            ruleType
                .let {
                    // Nested Builder classes are found by appending $Builder to the resolved outer
                    // name. Each builder is created and driven only by reflection, and its build
                    // result becomes the value of the let block.
                    val builder =
                        DexSymbols.findClass(it.compatibleName() + "\$Builder")
                            .getConstructor()
                            .newInstance()
                    builder.javaClass.compatibleMethod(
                            "addRule",
                            AudioAttributes::class.java,
                            Int::class.javaPrimitiveType,
                        )
                        .invoke(
                            builder,
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build(),
                            1,
                        )
                    // addMixRule is looked up with an Object parameter, so the UID is passed
                    // boxed.
                    builder.javaClass.compatibleMethod(
                            "addMixRule",
                            Int::class.javaPrimitiveType,
                            Any::class.java,
                        )
                        .invoke(
                            builder,
                            4,
                            Process.myUid(),
                        )
                    builder.javaClass.compatibleMethod("build").invoke(builder)
                }
        val mixType = DexSymbols.findClass("android.media.audiopolicy.AudioMix")
        // Loop-back mix (route flag 2) in 44.1 kHz 16-bit stereo.
        val mix =
            mixType
                .let {
                    val builder =
                        DexSymbols.findClass(it.compatibleName() + "\$Builder")
                            .getConstructor(ruleType)
                            .newInstance(rule)
                    builder.javaClass.compatibleMethod(
                            "setRouteFlags",
                            Int::class.javaPrimitiveType,
                        )
                        .invoke(builder, 2)
                    builder.javaClass.compatibleMethod(
                            "setFormat",
                            AudioFormat::class.java,
                        )
                        .invoke(
                            builder,
                            AudioFormat.Builder()
                                .setSampleRate(44_100)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                .build(),
                        )
                    builder.javaClass.compatibleMethod("build").invoke(builder)
                }
        val policyType = DexSymbols.findClass("android.media.audiopolicy.AudioPolicy")
        val policyBuilder =
            policyType
                .let {
                    DexSymbols.findClass(it.compatibleName() + "\$Builder")
                        .getConstructor(Context::class.java)
                        .newInstance(context)
                }
        // The policy's callbacks are bound to this thread's looper; finally stops the thread
        // whether or not registration succeeded.
        val thread = HandlerThread("HomePod-policy-input-probe").also { it.start() }
        // primary keeps only the first failure. registered and the two leases tell finally which
        // resources need releasing.
        var primary: Exception? = null
        var registered = false
        var registeredPolicy: Any? = null
        var input: PolicyInputLease? = null
        var route: PolicyRouteLease? = null
        // phase names the step in progress and is reported only on failure. It is not advanced
        // after openInput, so a failure inside directCapture is also reported as openInput.
        var phase: String = "buildPolicy"
        val result = JSONObject()
        try {
            policyBuilder.javaClass.compatibleMethod("setLooper", Looper::class.java).invoke(policyBuilder, thread.looper)
            policyBuilder.javaClass.compatibleMethod("addMix", mixType).invoke(policyBuilder, mix)
            registeredPolicy = policyBuilder.javaClass.compatibleMethod("build").invoke(policyBuilder)
            phase = "registerPolicy"
            // A result other than SUCCESS throws before registered is set, so finally does not
            // unregister a policy that was never accepted.
            if (
                AudioManager::class.java
                    .compatibleMethod("registerAudioPolicy", policyType)
                    .invoke(audio, registeredPolicy) as Int
                != AudioManager.SUCCESS
            ) {
                throw IllegalStateException("Self-UID policy registration refused")
            }
            registered = true
            // The address is read from the mix after registration. A null address fails at the !!
            // and is recorded like any other failure.
            val address = mixType.compatibleMethod("getRegistration").invoke(mix) as String?
            phase = "openInput"
            // Exactly one lease is opened: a route lease when routeOnly is true, otherwise an
            // input lease.
            if (routeOnly) route = PolicyRouteLease.open(context, address!!)
            else input = PolicyInputLease.open(context, address!!)
            // recordCreated is always false. input is 0 in route-only mode because no input lease
            // exists then.
            result.put("inputStarted", !routeOnly)
                .put("virtualOutputConnected", routeOnly)
                .put("recordCreated", false)
                .put("playbackCreated", directCapture)
                .put("zeroSourceOnly", directCapture)
                .put("input", input?.input ?: 0)
            // Direct capture needs a nonce; a null nonce throws at the !! and is kept as primary.
            if (directCapture) {
                result.put(
                    "directCapture",
                    HalPortProbe.policyCapture(address, nonce!!, target, forwardZero),
                )
            }
        } catch (error: Exception) {
            // Only one exception is kept. A failure during cleanup is kept only when nothing
            // failed before it.
            primary = error
        } finally {
            // Leases are closed before the policy is unregistered, since they use its address.
            // Only one of them is non-null, so sharing one try loses nothing.
            try {
                input?.close()
                route?.close()
            } catch (error: Exception) {
                primary = primary ?: error
            }
            if (registered) {
                try {
                    AudioManager::class.java
                        .compatibleMethod("unregisterAudioPolicy", policyType)
                        .invoke(audio, registeredPolicy)
                } catch (error: Exception) {
                    primary = primary ?: error
                }
            }
            thread.quitSafely()
            // join waits at most 1000 ms, so a stuck looper cannot hold back the result.
            thread.join(1_000)
        }
        var restored = false
        // The state is polled up to 20 times, sleeping 50 ms after each miss, which is about one
        // second in total. State that settles shortly after release still counts as restored.
        for (attempt in 1..20) {
            restored = before == state.snapshot().toString()
            if (restored) break
            Thread.sleep(50)
        }
        result.put("resourcesRestoredExactly", restored)
        primary?.let {
            // Reflective invoke wraps failures, so the cause chain is followed to its end. For
            // example, an InvocationTargetException wrapping an IllegalStateException is reported
            // as IllegalStateException.
            val root = generateSequence<Throwable>(it) { error -> error.cause }.last()
            result.put("phase", phase)
                .put("failure", root::class.java.simpleName + ": " + root.message)
                .put(
                    "failureFrames",
                    JSONArray().also { frames ->
                        root.stackTrace.take(8).forEach { frame -> frames.put(frame.toString()) }
                    },
                )
        }
        // On a mismatch the baseline string is parsed back into JSON and a fresh snapshot is
        // attached. That snapshot may differ from the last one compared.
        if (!restored) result.put("baseline", JSONObject(before)).put("after", state.snapshot())
        return result
    }
}
