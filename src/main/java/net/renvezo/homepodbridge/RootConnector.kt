package net.renvezo.homepodbridge

import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.RemoteException

/**
 * The app's client of SystemAudioBridge, the binder SystemUI hands in through
 * SystemBridgeProvider's "register" call. Every call writes the interface token and the caller's
 * lifetime binder, then the fields in the order the bridge reads them.
 */
object RootConnector {
    /** The bridge and the module need the Android 13 audio policy and volume APIs. */
    @JvmField val supportedOnPlatform = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    @Volatile private var bridge: IBinder? = null

    /** What OPEN_* replies: the read end of the capture pipe and the mix registration. */
    class Input(private val pipe: ParcelFileDescriptor, private val registration: String?, private val timed: Boolean) {
        fun pipe() = pipe
        fun registration() = registration
        fun timed() = timed
    }

    /** The source's media session token; supported is false when the bridge lacks MEDIA_SESSION. */
    class MediaSessionSnapshot(val token: MediaSession.Token?, val supported: Boolean)

    /** Asks SystemUI's bridge registration to register (again). */
    @JvmStatic fun request(context: Context) {
        context.sendBroadcast(Intent(RootProtocol.REQUEST))
    }

    /** Keeps the bridge until it dies or another one is registered. */
    @JvmStatic @Throws(RemoteException::class)
    fun register(bridge: IBinder?) {
        requireNotNull(bridge) { "Bridge required" }
        check(bridge.interfaceDescriptor == RootProtocol.DESCRIPTOR) { "Not a system audio bridge" }
        bridge.linkToDeath({ if (this.bridge === bridge) this.bridge = null }, 0)
        this.bridge = bridge
    }

    @JvmStatic fun available(): Boolean = bridge?.isBinderAlive == true

    /**
     * Opens root capture of sourcePackage. A zero probe needs whole-device capture and opens the
     * silent probe; other captures open a timed pipe. The low-latency profile asks for fast capture.
     */
    @JvmStatic fun open(sourcePackage: String, lifetime: IBinder, settings: StreamSettings, zeroProbe: Boolean): Input {
        val code = if (zeroProbe) RootProtocol.OPEN_SILENT_PROBE else RootProtocol.OPEN_TIMED
        val reply = call(code, lifetime) {
            writeString(sourcePackage)
            writeBoolean(settings.wholeDevice)
            writeInt(settings.effectiveBlockMs())
            writeBoolean(settings.lowLatency)
        } ?: throw IllegalStateException("System bridge unavailable")
        try {
            val pipe = ParcelFileDescriptor.CREATOR.createFromParcel(reply)
            return Input(pipe, reply.readString(), true)
        } finally {
            reply.recycle()
        }
    }

    /** False when no bridge is registered or it does not know external sessions. */
    @JvmStatic fun openExternal(lifetime: IBinder, whole: Boolean, sourcePackage: String?): Boolean {
        val reply = call(RootProtocol.OPEN_EXTERNAL, lifetime) {
            writeBoolean(whole)
            sourcePackage?.let(::writeString)
        } ?: return false
        reply.recycle()
        return true
    }

    /** Best effort: a missing or dead bridge has nothing left open for this lifetime. */
    @JvmStatic fun close(lifetime: IBinder) {
        try {
            call(RootProtocol.CLOSE, lifetime) {}?.recycle()
        } catch (_: RemoteException) {
        } catch (_: RuntimeException) {
        }
    }

    @JvmStatic fun captureTiming(lifetime: IBinder): LongArray? {
        val reply = call(RootProtocol.CAPTURE_TIMING, lifetime) {} ?: return null
        try {
            return reply.createLongArray()
        } finally {
            reply.recycle()
        }
    }

    @JvmStatic fun readMediaSession(lifetime: IBinder): MediaSessionSnapshot {
        val reply = call(RootProtocol.MEDIA_SESSION, lifetime) {} ?: return MediaSessionSnapshot(null, false)
        try {
            return MediaSessionSnapshot(reply.readTypedObject(MediaSession.Token.CREATOR), true)
        } finally {
            reply.recycle()
        }
    }

    /** Hands the whole-device volume callback to the bridge for this capture. */
    @JvmStatic fun volumeEndpoint(lifetime: IBinder, callback: IBinder) {
        call(RootProtocol.VOLUME_ENDPOINT, lifetime) { writeStrongBinder(callback) }?.recycle()
    }

    /**
     * Returns the reply after its exception header, or null when no bridge is registered or the
     * bridge does not handle the code.
     */
    private fun call(code: Int, lifetime: IBinder, write: Parcel.() -> Unit): Parcel? {
        val target = bridge ?: return null
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(RootProtocol.DESCRIPTOR)
            data.writeStrongBinder(lifetime)
            data.write()
            if (!target.transact(code, data, reply, 0)) {
                reply.recycle()
                return null
            }
            reply.readException()
            return reply
        } catch (error: Throwable) {
            reply.recycle()
            throw error
        } finally {
            data.recycle()
        }
    }
}
