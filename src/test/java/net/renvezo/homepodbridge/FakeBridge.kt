/*
 * Stands in for the root bridge binder. Every handled transaction is logged in calls as its code,
 * its caller binder and any arguments read for that code, and it is answered with no exception. A
 * timed or silent-probe open returns the read end of a new pipe and a registration string, and
 * keeps the write end in writeEnd so a test can feed audio.
 */
package net.renvezo.homepodbridge

import android.os.Binder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable

/**
 * SystemUI's SystemAudioBridge as the app sees it: reads each call in the bridge's order, records
 * what it read and answers as the bridge does. Codes in refused are left unhandled.
 */
class FakeBridge(private val refused: Set<Int> = emptySet()) : Binder() {
    val calls = mutableListOf<List<Any?>>()
    var writeEnd: ParcelFileDescriptor? = null

    init {
        attachInterface(null, RootProtocol.DESCRIPTOR)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Refused codes and the interface query fall through to Binder's own onTransact, so
        // refused calls are never logged.
        if (code == INTERFACE_TRANSACTION || code in refused) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(RootProtocol.DESCRIPTOR)
        val call = mutableListOf<Any?>(code, data.readStrongBinder())
        calls += call
        reply!!.writeNoException()
        when (code) {
            RootProtocol.OPEN_TIMED, RootProtocol.OPEN_SILENT_PROBE -> {
                call.addAll(listOf(data.readString(), data.readBoolean(), data.readInt(), data.readBoolean()))
                val pipe = ParcelFileDescriptor.createPipe()
                writeEnd = pipe[1]
                pipe[0].writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                reply.writeString("0:ap:1mixp:2")
            }
            // The trailing string is read only when bytes remain in the parcel; otherwise it is
            // logged as null.
            RootProtocol.OPEN_EXTERNAL -> call.addAll(listOf(data.readBoolean(), data.takeIf { it.dataAvail() > 0 }?.readString()))
            RootProtocol.CAPTURE_TIMING -> reply.writeLongArray(longArrayOf(1, 12_000))
            RootProtocol.MEDIA_SESSION -> reply.writeTypedObject(null, 0)
            RootProtocol.VOLUME_ENDPOINT -> call.add(data.readStrongBinder())
        }
        return true
    }
}
