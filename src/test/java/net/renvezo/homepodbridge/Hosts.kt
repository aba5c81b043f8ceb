package net.renvezo.homepodbridge

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.AudioRecord
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.media.IAudioService
import android.media.audiopolicy.AudioPolicyConfig
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionManager
import android.media.session.MediaSessionManager
import java.lang.reflect.Proxy
import org.robolectric.shadows.ShadowServiceManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Host set-up the tests share: what the system, the network and the user provide here. */
internal object Hosts {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** The consent MainActivity receives: a projection binder whose every call succeeds. */
    fun consent(): Intent {
        val projection = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                reply?.writeNoException()
                reply?.writeInt(1)
                return true
            }
        }
        return Intent().putExtras(Bundle().apply {
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection)
        })
    }

    /** The playback-capture policies the app registered with the audio service, latest last. */
    val policies = ArrayList<AudioPolicyConfig>()

    fun captureIntent(): Intent = Intent(context, CaptureService::class.java)
        .putExtra("consent", consent()).putExtra("result", Activity.RESULT_OK)

    /**
     * A Wi-Fi network outside any VPN, Apple Music installed, the user's grant to record audio,
     * and an audio service that registers playback-capture policies.
     */
    fun phone() {
        policies.clear()
        val audio = Proxy.newProxyInstance(IAudioService::class.java.classLoader, arrayOf(IAudioService::class.java)) { _, method, args ->
            when {
                method.name == "registerAudioPolicy" -> "policy-1".also { policies += args[0] as AudioPolicyConfig }
                method.returnType == java.lang.Boolean.TYPE -> false
                method.returnType.isPrimitive && method.returnType != Void.TYPE -> 0.toByte().let {
                    when (method.returnType) { Integer.TYPE -> 0; java.lang.Long.TYPE -> 0L; java.lang.Float.TYPE -> 0f; else -> it } }
                else -> null
            }
        } as IAudioService
        ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService::class.java, audio)
        AudioManager::class.java.getDeclaredField("sService").apply { isAccessible = true }.set(null, null)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = BridgeState.MUSIC
            applicationInfo = ApplicationInfo().apply { packageName = BridgeState.MUSIC; uid = 10_123 }
        })
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
    }

    /**
     * The system's media session service as far as a remote session needs it: a controller's
     * volume adjustment reaches the session's callback, as the service does for remote playback.
     */
    fun mediaSessions() {
        fun <T> binder(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T = type.cast(
            Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
                when (method.name) {
                    "asBinder" -> Binder()
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args!![0]
                    else -> answer(method.name, args ?: arrayOf()) ?: when (method.returnType) {
                        java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; java.lang.Long.TYPE -> 0L; else -> null }
                }
            })
        val manager = binder(ISessionManager::class.java) { name, args ->
            if (name != "createSession") return@binder null
            val callback = args[1] as ISessionCallback
            val controller = binder(ISessionController::class.java) { call, values ->
                if (call == "adjustVolume") callback.onAdjustVolume(values[0] as String, 0, 0, values[2] as Int)
                null
            }
            binder(ISession::class.java) { call, _ -> if (call == "getController") controller else null }
        }
        // Robolectric's manager answers with a service that does nothing; this one takes its place.
        MediaSessionManager::class.java.getDeclaredField("mService").apply { isAccessible = true }
            .set(context.getSystemService(MediaSessionManager::class.java), manager)
    }

    fun receiver(name: String = "Kitchen"): Receiver =
        Receiver.from("AABBCCDDEEFF@$name", InetAddress.getByName("192.168.1.20"), 7000, mapOf())!!

    /** Runs the main looper until the condition holds or ten seconds pass. */
    fun await(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!condition() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(condition()) { "condition not reached" }
    }
}

/**
 * The audio input of a phone: Robolectric's minimum buffer (22,050 bytes for 44.1 kHz stereo) is
 * not a whole number of frames, which no device reports; here it is 100 ms of frames.
 */
@Implements(AudioRecord::class)
open class PhoneAudioRecord {
    companion object {
        @JvmStatic @Implementation
        fun native_get_min_buff_size(sampleRate: Int, channels: Int, format: Int): Int = sampleRate / 10 * channels * 2
    }
}
