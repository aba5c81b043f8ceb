/*
 * Connects to the r_submix audio module binder and checks its descriptor, interface version and
 * hash once in the constructor. After that, only transaction codes on an allow list are sent,
 * through read. objects decodes a reply as a bounded typed array of a framework Parcelable class
 * looked up by name. snapshot reads ports, port configs and patches in turn, reads their fields by
 * reflection through the companion helpers, and builds JSON from them. read hands each reply
 * Parcel to its caller, which must recycle it.
 */
package net.renvezo.homepodbridge.halprobe

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import net.renvezo.homepodbridge.compat.DexSymbols
import net.renvezo.homepodbridge.compat.compatibleDeclaredMethod
import net.renvezo.homepodbridge.compat.compatibleField
import net.renvezo.homepodbridge.compat.compatibleMethod
import org.json.JSONArray
import org.json.JSONObject

class ReadOnlyHalState {
    /**
     * Looked up through ServiceManager.getService by reflection. A missing service gives null,
     * which becomes a SecurityException, so no instance exists without a binder.
     */
    @JvmField
    val module: IBinder = DexSymbols.findClass("android.os.ServiceManager")
        .compatibleDeclaredMethod("getService", String::class.java)
        .invoke(null, "android.hardware.audio.core.IModule/r_submix") as IBinder?
        ?: throw SecurityException()

    init {
        // Checked before the version and hash reads, so those transactions only go to a binder
        // reporting this descriptor.
        if (module.interfaceDescriptor != DESCRIPTOR) throw SecurityException()
        // Interface version of the module
        val version = read(16777215)
        // read returns a reply that the caller owns, so it is recycled even when the check throws.
        try {
            if (version.readInt() != 3) throw SecurityException("Unsupported version")
        } finally {
            version.recycle()
        }
        // Interface hash of the module
        val hash = read(16777214)
        try {
            // Any other string, or a null string, rejects the module.
            if ("eb5f1f5af402830af56b50eb66bdd60fd8cc774e" != hash.readString()) {
                throw SecurityException("Unsupported hash")
            }
        } finally {
            hash.recycle()
        }
    }

    /**
     * Sends a request holding only the interface token. Any code outside the fixed allow list
     * throws before anything is sent. On success the caller owns the reply and must recycle it. On
     * failure (a false transact result or a remote exception rethrown by readException) the reply
     * is recycled here and the error propagates. The request is recycled in every case.
     */
    fun read(transaction: Int): Parcel {
        if (transaction !in intArrayOf(8, 10, 11, 16777214, 16777215)) {
            throw SecurityException("Read-only method required")
        }
        val request = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            request.writeInterfaceToken(DESCRIPTOR)
            if (!module.transact(transaction, request, reply, 0)) {
                throw IllegalStateException("Unavailable")
            }
            // Consumes the status header, leaving the position at the start of the result payload.
            reply.readException()
            return reply
        } catch (error: Exception) {
            reply.recycle()
            throw error
        } finally {
            request.recycle()
        }
    }

    /**
     * Peeks the element count and rejects anything outside 0 to 128. It then rewinds four bytes so
     * createTypedArray reads that same count itself. For example, a count of 3 rewinds to the
     * count and yields three elements. Bytes left after the array make the reply invalid. The
     * reply is recycled on every path.
     */
    fun objects(transaction: Int, type: String): Array<Any?>? {
        val reply = read(transaction)
        try {
            val length = reply.readInt()
            if (length !in 0..128) throw IllegalArgumentException("Invalid inventory length")
            // Step back so the typed array reads its own length
            reply.setDataPosition(reply.dataPosition() - 4)
            // The element class must expose a static CREATOR; a null value fails at the !! below.
            val creator = DexSymbols.findClass(type).compatibleField("CREATOR").get(null)
                    as Parcelable.Creator<Any?>?
            val values = reply.createTypedArray(creator!!)
            if (reply.dataAvail() != 0) throw IllegalArgumentException("Trailing inventory data")
            return values
        } finally {
            reply.recycle()
        }
    }

    /**
     * Fails fast on a dead binder, then makes three transactions in a fixed order: ports, port
     * configs, patches. In each list, ids must be positive and unique, or the whole snapshot
     * throws.
     */
    fun snapshot(): JSONObject {
        if (!module.isBinderAlive) throw IllegalStateException("Module instance died")

        val ports = JSONArray()
        val configs = JSONArray()
        val patches = JSONArray()
        val portIds = HashSet<Int>()
        for (port in objects(
            11,
            "android.media.audio.common.AudioPort"
        )!!) {
            val id = integer(port!!, "id")
            // HashSet.add returns false on a repeat, so id 5 seen twice throws here. A zero or
            // negative id throws with the same message.
            if (id <= 0 || !portIds.add(id)) throw IllegalStateException("Duplicate port")
            val view = JSONObject().put("id", id)
            val ext = field(port, "ext")!!
            // The ext value is told apart by tag, which compares its getTag result with the static
            // constant named by the second argument.
            if (tag(ext, "device")) {
                val device = call(ext, "getDevice")!!
                val endpoint = field(device, "device")!!
                val type = field(endpoint, "type")
                val address = field(endpoint, "address")
                // Only device types 143 or 11 with connection "virtual" are accepted. Any other
                // device port aborts the snapshot.
                val deviceType = integer(type!!, "type")
                val connection = field(type, "connection") as String?
                if (deviceType !in intArrayOf(143, 11) ||
                    "virtual" != connection
                ) throw SecurityException("Non-virtual device in submix module")
                // The address is written only when its tag is id; any other address form becomes
                // JSON null.
                view.put("kind", "device").put("deviceType", deviceType)
                    .put("address", if (tag(address!!, "id")) call(address, "getId") else JSONObject.NULL)
            } else if (tag(ext, "mix")) {
                view.put("kind", "mix").put("handle", integer(call(ext, "getMix")!!, "handle"))
            } else {
                throw IllegalStateException("Unknown port kind")
            }
            ports.put(view)
        }

        val configIds = HashSet<Int>()
        for (config in objects(
            10,
            "android.media.audio.common.AudioPortConfig"
        )!!) {
            val id = integer(config!!, "id")
            if (id <= 0 || !configIds.add(id)) throw IllegalStateException("Duplicate config")
            // format supplies rate, stereo and pcm16, and id and portId are added to the same
            // object.
            val view = format(config).put("id", id).put("portId", integer(config, "portId"))
            val ext = field(config, "ext")!!
            // Only mix configs get a handle key; other kinds omit it.
            if (tag(ext, "mix")) view.put("handle", integer(call(ext, "getMix")!!, "handle"))
            configs.put(view)
        }

        // Patches are parsed by FrozenHalParcel from the raw reply instead of through objects, so
        // the trailing-data check and the recycling happen here.
        val reply = read(8)
        try {
            val patchIds = HashSet<Int>()
            for (patch in FrozenHalParcel.patches(reply)) {
                if (patch.id <= 0 || !patchIds.add(patch.id)) {
                    throw IllegalStateException("Duplicate patch")
                }
                patches.put(
                    JSONObject()
                        .put("id", patch.id)
                        .put("sources", JSONArray(patch.sources))
                        .put("sinks", JSONArray(patch.sinks))
                        .put("minimumFrames", patch.minimumFrames)
                )
            }
            if (reply.dataAvail() != 0) {
                throw IllegalArgumentException("Trailing patches")
            }
        } finally {
            reply.recycle()
        }

        return JSONObject().put("version", 3).put("ports", ports)
            .put("configs", configs).put("patches", patches)
    }

    companion object {
        const val DESCRIPTOR = "android.hardware.audio.core.IModule"

        @JvmStatic
        fun field(`object`: Any, name: String): Any? = `object`.javaClass.compatibleField(name)[`object`]

        /**
         * Fails if the field is null or not a Number.
         */
        @JvmStatic
        fun integer(`object`: Any, name: String): Int = (field(`object`, name) as Number).toInt()

        @JvmStatic
        fun call(`object`: Any, name: String): Any? = `object`.javaClass.compatibleMethod(name)(`object`)

        /**
         * Compares the instance's getTag result with the static int field of the same class named
         * name. For example, tag(ext, "mix") is true when getTag equals that class's static mix
         * constant.
         */
        @JvmStatic
        fun tag(`object`: Any, name: String): Boolean =
            (call(`object`, "getTag") as Number).toInt() == `object`.javaClass.compatibleField(name).getInt(null)

        /**
         * A null sampleRate gives rate -1. stereo needs a channel mask tagged layoutMask whose
         * value equals 0b11. pcm16 needs both type and pcm equal to 1. Null fields yield false or
         * -1 instead of throwing.
         */
        @JvmStatic
        fun format(`object`: Any): JSONObject {
            val rate = field(`object`, "sampleRate")
            val layout = field(`object`, "channelMask")
            val encoding = field(`object`, "format")
            return JSONObject()
                .put("rate", if (rate == null) -1 else integer(rate, "value"))
                .put(
                    "stereo",
                    layout != null && tag(layout, "layoutMask") &&
                        (call(layout, "getLayoutMask") as Number).toInt() == 0b11
                )
                .put(
                    "pcm16",
                    encoding != null && integer(encoding, "type") == 1 && integer(encoding, "pcm") == 1
                )
        }

        /**
         * Rejects any argument and prints one snapshot as a single line of JSON.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.isEmpty())
            println(ReadOnlyHalState().snapshot().toString())
        }
    }
}
