/*
 * Holds one audio-policy capture input tied to a virtual-mix address, talking to the
 * media.audio_policy binder by reflection. The constructor validates the address, asks
 * `getInputForAttr` for an input, checks that it routes to an input device with that address, and
 * starts it. `close` stops and releases the input and may be called more than once. A failure
 * after the input is obtained closes it before rethrowing.
 */
package net.renvezo.homepodbridge.halprobe

import android.content.Context
import android.media.AudioManager
import android.os.IBinder
import net.renvezo.homepodbridge.compat.DexSymbols
import net.renvezo.homepodbridge.compat.compatibleField
import net.renvezo.homepodbridge.compat.compatibleMethod
import net.renvezo.homepodbridge.compat.compatibleName

class PolicyInputLease private constructor(context: Context, address: String?) : AutoCloseable {
    private val api: Class<*>
    private val service: Any
    /**
     * 0 means no input is held. `close` uses this to decide whether there is anything to release.
     */
    private var port = 0
    /**
     * Records whether `startInput` returned, so that `stopInput` is only sent for a started input.
     */
    private var started = false

    val input: Int

    init {
        if (address == null || !Regex("[0-9]+:ap:[0-9]+mixp:[0-9]+").matches(address)) {
            throw SecurityException("Unrecognized policy address")
        }
        api = DexSymbols.findClass("android.media.IAudioPolicyService")
        val binder = compatibleMethod(DexSymbols.findClass("android.os.ServiceManager"), "getService", String::class.java)
            .invoke(null, "media.audio_policy") as IBinder?
        if (binder == null || compatibleName(api) != binder.interfaceDescriptor) {
            throw SecurityException("Policy service unavailable")
        }
        service = compatibleMethod(DexSymbols.findClass("${compatibleName(api)}" + ""), "asInterface", IBinder::class.java)
            .invoke(null, binder)!!

        val attributesClass = DexSymbols.findClass("android.media.audio.common.AudioAttributes")
        val attributes = attributesClass.getConstructor().newInstance()
        compatibleField(attributesClass, "source").setInt(attributes, 8)
        compatibleField(attributesClass, "tags").set(attributes, arrayOf("addr=$address", "fixedVolume"))

        val configClass = DexSymbols.findClass("android.media.audio.common.AudioConfigBase")
        val config = configClass.getConstructor().newInstance()
        compatibleField(configClass, "sampleRate").setInt(config, 44100)
        compatibleField(configClass, "channelMask").set(
            config,
            compatibleMethod(DexSymbols.findClass("android.media.audio.common.AudioChannelLayout"), "layoutMask", Int::class.javaPrimitiveType!!)
                .invoke(null, 3),
        )
        val description = DexSymbols.findClass("android.media.audio.common.AudioFormatDescription")
            .getConstructor()
            .newInstance()
        compatibleField(description.javaClass, "type").setByte(description, 1)
        compatibleField(description.javaClass, "pcm").setByte(description, 1)
        compatibleField(description.javaClass, "encoding").set(description, "")
        compatibleField(configClass, "format").set(config, description)

        val attributionSource = compatibleMethod(context.attributionSource.javaClass, "asState")
            .invoke(context.attributionSource)
        val session = checkNotNull(context.getSystemService(AudioManager::class.java)) { "AudioManager unavailable" }
            .generateAudioSessionId()
        // A non-positive session id aborts the constructor before any input is requested.
        check(session > 0) { "No audio session" }
        val response = compatibleMethod(
            api,
            "getInputForAttr",
            attributesClass,
            Int::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!,
            attributionSource.javaClass,
            configClass,
            Int::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!,
        ).invoke(service, attributes, 0, -1, session, attributionSource, config, 0, 0)!!
        // `port` is set before the try block so that `close` in the catch sees it and releases the
        // input.
        port = compatibleField(response.javaClass, "portId").getInt(response)
        this.input = compatibleField(response.javaClass, "input").getInt(response)
        try {
            if (port <= 0 ||
                this.input <= 0 ||
                compatibleField(response.javaClass, "source").getInt(response) != 8
            ) {
                throw SecurityException("Unexpected input source")
            }
            val selected = compatibleField(response.javaClass, "selectedDeviceId").getInt(response)
            val route = checkNotNull(context.getSystemService(AudioManager::class.java)) { "AudioManager unavailable" }
                .getDevices(AudioManager.GET_DEVICES_INPUTS)
                .any { it.id == selected && it.isSource && address == it.address }
            if (!route) throw SecurityException("Input did not select the owned virtual mix")
            compatibleMethod(api, "startInput", Int::class.javaPrimitiveType!!).invoke(service, port)
            // Set only after `startInput` returns, so a start that throws leads to a release
            // without a stop.
            started = true
        } catch (failure: Exception) {
            close()
            throw failure
        }
    }

    override fun close() {
        val current = port
        if (current == 0) return
        // Clearing `port` before the binder calls makes a second `close` return at once, even if
        // these calls throw.
        port = 0
        try {
            if (started) {
                compatibleMethod(api, "stopInput", Int::class.javaPrimitiveType!!).invoke(service, current)
            }
        } finally {
            // Runs in finally, so the input is released even when `stopInput` throws.
            compatibleMethod(api, "releaseInput", Int::class.javaPrimitiveType!!).invoke(service, current)
            started = false
        }
    }

    companion object {
        @JvmStatic
        fun open(context: Context, address: String): PolicyInputLease =
            PolicyInputLease(context, address)
    }
}
