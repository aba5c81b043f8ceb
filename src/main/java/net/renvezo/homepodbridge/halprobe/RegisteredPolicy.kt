/*
 * Registers an audio policy holding one mix, built by reflection, and keeps it until close. The
 * constructor builds a mixing rule from the CaptureScope and wraps it in a mix with a fixed 44.1
 * kHz 16-bit stereo format. It registers the policy with callbacks on its own HandlerThread and
 * passes the mix's registration address to the BeforeRoute hook. It then opens a PolicyRouteLease
 * on that address and asks the audio service to force remote submix full volume. If any step
 * throws, close undoes whatever was already set and the error is rethrown.
 */
package net.renvezo.homepodbridge.halprobe

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Binder
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import net.renvezo.homepodbridge.compat.DexSymbols
import net.renvezo.homepodbridge.compat.compatibleMethod
import net.renvezo.homepodbridge.compat.compatibleName

class RegisteredPolicy @JvmOverloads constructor(
    context: Context,
    scope: CaptureScope,
    before: BeforeRoute = BeforeRoute { },
) : AutoCloseable {
    // Called with the registration address after the policy is registered and before the route
    // lease opens. An exception here aborts construction and runs cleanup.
    fun interface BeforeRoute {
        @Throws(Exception::class)
        fun ready(address: String)
    }

    // Started first in init so its looper exists for the policy builder; close quits it.
    private val callbacks = HandlerThread("HomePod-HAL-policy")
    // The same Binder is passed to both the enable and the disable full-volume calls.
    private val volumeToken: IBinder = Binder()
    private val manager = context.getSystemService(AudioManager::class.java)
        ?: throw IllegalStateException("AudioManager unavailable")
    private val policyType = DexSymbols.findClass("android.media.audiopolicy.AudioPolicy")
    // Non-null only while registered; close uses it to decide whether to unregister.
    private var policy: Any? = null
    @JvmField
    val address: String
    private var route: PolicyRouteLease? = null
    private var audioServiceType: Class<*>? = null
    private var audioService: Any? = null
    // Set just before the enable call, so close sends the disable call even when the enable call
    // itself throws.
    private var volumeRequested = false

    init {
        callbacks.start()
        try {
            val ruleType = DexSymbols.findClass("android.media.audiopolicy.AudioMixingRule")
            val ruleBuilder = DexSymbols.findClass(
                ruleType.compatibleName() + "\$Builder"
            ).getConstructor().newInstance()
            // For a whole scope, the rule sets a target mix role, excludes the scope's excluded
            // uid and excludes each excluded usage. Otherwise it matches one usage and one uid.
            if (scope.whole()) {
                ruleBuilder.javaClass.compatibleMethod("setTargetMixRole", Int::class.javaPrimitiveType)(
                    ruleBuilder,
                    0
                )
                ruleBuilder.javaClass.compatibleMethod(
                    "excludeMixRule",
                    Int::class.javaPrimitiveType,
                    Any::class.java
                )(ruleBuilder, 4, scope.excludedUid())
                // excludedUsages must be non-null here; an empty list adds no usage exclusions.
                for (usage in scope.excludedUsages()!!) {
                    ruleBuilder.javaClass.compatibleMethod(
                        "excludeRule",
                        AudioAttributes::class.java,
                        Int::class.javaPrimitiveType
                    )(
                        ruleBuilder,
                        AudioAttributes.Builder().setUsage(usage).build(),
                        1
                    )
                }
            } else {
                ruleBuilder.javaClass.compatibleMethod(
                    "addRule",
                    AudioAttributes::class.java,
                    Int::class.javaPrimitiveType
                )(
                    ruleBuilder,
                    AudioAttributes.Builder().setUsage(scope.matchedUsage()).build(),
                    1
                )
                ruleBuilder.javaClass.compatibleMethod(
                    "addMixRule",
                    Int::class.javaPrimitiveType,
                    Any::class.java
                )(ruleBuilder, 4, scope.selectedUid())
            }
            val mixType = DexSymbols.findClass("android.media.audiopolicy.AudioMix")
            val mixRule = ruleBuilder.javaClass.compatibleMethod("build")(ruleBuilder)
            // The mix builder is made through its constructor that takes the rule type, fed the
            // built rule.
            val mixBuilder = DexSymbols.findClass(
                mixType.compatibleName() +
                    "\$Builder"
            ).getConstructor(ruleType).newInstance(mixRule)
            mixBuilder.javaClass.compatibleMethod("setRouteFlags", Int::class.javaPrimitiveType)(mixBuilder, 2)
            mixBuilder.javaClass.compatibleMethod("setFormat", AudioFormat::class.java)(
                mixBuilder,
                AudioFormat.Builder()
                    .setSampleRate(44_100)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            val audioMix = mixBuilder.javaClass.compatibleMethod("build")(mixBuilder)

            val policyBuilder = DexSymbols.findClass(
                policyType.compatibleName() + "\$Builder"
            ).getConstructor(Context::class.java).newInstance(context)
            // Policy callbacks are delivered on the dedicated thread's looper.
            policyBuilder.javaClass.compatibleMethod("setLooper", Looper::class.java)
                .invoke(policyBuilder, callbacks.looper)
            policyBuilder.javaClass.compatibleMethod("addMix", mixType).invoke(policyBuilder, audioMix)
            policy = policyBuilder.javaClass.compatibleMethod("build")(policyBuilder)
            // Any status other than 0 counts as a refusal and sends construction into the cleanup
            // path.
            val status = AudioManager::class.java.compatibleMethod("registerAudioPolicy", policyType)(
                manager,
                policy
            ) as Int
            if (status != 0) throw IllegalStateException("Playback policy refused")
            // The address is read from the mix after registration, and the hook runs before
            // routing so it can act on that address.
            address = mixType.compatibleMethod("getRegistration")(audioMix) as String
            before.ready(address)
            // Assigned before the volume step, so close releases the lease if a later step fails.
            route = PolicyRouteLease.open(context, address)
            // The audio service binder is fetched from ServiceManager and turned into an
            // IAudioService proxy with Stub.asInterface.
            val serviceBinder = DexSymbols.findClass("android.os.ServiceManager")
                .compatibleMethod("getService", String::class.java)(null, "audio") as IBinder?
            audioServiceType = DexSymbols.findClass("android.media.IAudioService")
            audioService = DexSymbols.findClass("android.media.IAudioService\$Stub")
                .compatibleMethod("asInterface", IBinder::class.java)(null, serviceBinder)
            volumeRequested = true
            audioServiceType!!.compatibleMethod(
                "forceRemoteSubmixFullVolume",
                Boolean::class.javaPrimitiveType,
                IBinder::class.java
            )(audioService, true, volumeToken)
        } catch (error: Exception) {
            // close only undoes what is set: the volume call depends on its flag, the route and
            // policy on being non-null.
            close()
            throw error
        }
    }

    // Nested try/finally blocks make each release step run even when an earlier one throws. The
    // order is: disable full volume, close the route, unregister the policy, stop the callback
    // thread. The flag and policy are cleared, so a second close skips the volume and unregister
    // calls.
    override fun close() {
        try {
            try {
                if (volumeRequested) {
                    audioServiceType!!.compatibleMethod(
                        "forceRemoteSubmixFullVolume",
                        Boolean::class.javaPrimitiveType,
                        IBinder::class.java
                    )(audioService, false, volumeToken)
                }
            } finally {
                volumeRequested = false
                route?.close()
            }
        } finally {
            try {
                if (policy != null) {
                    AudioManager::class.java.compatibleMethod("unregisterAudioPolicy", policyType)(manager, policy)
                }
            } finally {
                policy = null
                callbacks.quitSafely()
                // Waits at most one second for the callback thread; close returns even if it is
                // still running.
                callbacks.join(1_000)
            }
        }
    }
}
