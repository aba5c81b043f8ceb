/*
 * Creates, configures, patches and opens audio HAL module resources over raw binder transactions,
 * and checks each result against module state read before and after the call. A probe instance
 * holds the module handle (through ReadOnlyHalState), an epoch string for the module process, a
 * stream ledger that is persisted to a journal, and the OpenStream records. The instance methods
 * open, patch, configure and createVirtualPort first check the stop flag, then send one IModule
 * transaction, and reject replies whose ids, ports or formats differ from the request. The
 * companion entry points build a probe, write a journal of the starting state, schedule a forced
 * close, and run the steps. They then close streams, remove the owned patch and configs newest
 * first, and report whether the final snapshot equals the starting one.
 */
package net.renvezo.homepodbridge.halprobe

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.system.OsConstants
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.HexFormat
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.BooleanSupplier
import net.renvezo.homepodbridge.TextCompatibility
import net.renvezo.homepodbridge.compat.DexSymbols
import net.renvezo.homepodbridge.compat.compatibleField
import net.renvezo.homepodbridge.compat.compatibleMethod
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the companion can pass a registered address. The public three-argument constructor passes
 * null, so the address is derived from the nonce.
 */
class HalPortProbe private constructor(
    nonce: UUID,
    rate: Int,
    fast: Boolean,
    registeredAddress: String?,
) : OwnedHalResources.Backend {
    /**
     * Stays null until a companion entry point assigns it. open, closeStreams and the result
     * reporting dereference it with !!, so it must be set before any stream is opened.
     */
    private var ledger: StreamOpenLedger? = null
    private val state = ReadOnlyHalState()
    /**
     * Holds a "pid:starttime" string that identifies the module process at construction. snapshot
     * and the journals compare against it to tell a restarted module from a live one.
     */
    private val epoch = Companion.epoch()
    /**
     * A copy-on-write list, so the deadline thread can walk it in closeStreams while open appends
     * on the caller's thread.
     */
    private val streams: MutableList<OpenStream> = CopyOnWriteArrayList()
    /**
     * Set by the deadline task and by the client-death thread. Once set, it makes later open,
     * patch, configure and createVirtualPort calls fail their stop check.
     */
    private val stopRequested = AtomicBoolean()
    /**
     * By default this never reports stop. inputSession replaces it with the caller's supplier, and
     * isStopping ORs it with the internal flag.
     */
    private var externalStopped = BooleanSupplier { false }
    private val rate: Int
    private val fast: Boolean
    private val address: String
    private val tag: OwnedHalResources.Tag

    constructor(nonce: UUID, rate: Int, fast: Boolean) : this(nonce, rate, fast, null)

    init {
        // Only these four rates are accepted. configure writes this rate into each config and
        // rejects a reply that reports any other rate.
        require(rate == 44100 || rate == 32000 || rate == 16000 || rate == 8000)
        this.rate = rate
        this.fast = fast
        // A registered address must match the digits:ap:digitsmixp:digits pattern exactly.
        // Anything else is refused before any module state is touched.
        if (registeredAddress != null && !Regex("[0-9]+:ap:[0-9]+mixp:[0-9]+").matches(registeredAddress)) {
            throw SecurityException("Unexpected policy registration")
        }
        // createVirtualPort writes this string as the device address of the new port. configure
        // and inputSession match ports against it to decide what this probe owns.
        address = registeredAddress ?: "HomePodBridgeDirect:$nonce"
        // Masking to 27 bits and setting bit 30 keeps the handle positive and within
        // 0x40000000..0x47ffffff. For example, a hash of -1 gives 0x07ffffff, and after the OR it
        // becomes 0x47ffffff.
        val handle = nonce.hashCode() and 0x07ffffff or 0x40000000
        // The second handle flips bit 29, which the first handle never has set, so the two mix
        // handles always differ. configure requires a mix port id to equal the tag's mix id for
        // its direction; callers pass 3 for output and 4 for input.
        tag = OwnedHalResources.Tag("HomePodBridgeDirect:$nonce", 3, 4, handle, handle xor 0x20000000)
    }

    private fun isStopping() = stopRequested.get() || externalStopped.asBoolean

    /**
     * If the binder is dead and the epoch has not changed, the same module process still exists
     * but cannot be reached, which is treated as an error. If the epoch has changed, an empty
     * snapshot carrying the new epoch is returned, so it never equals a baseline taken from the
     * old module.
     */
    override fun snapshot(): OwnedHalResources.Snapshot {
        if (!state.module.isBinderAlive) {
            val current = Companion.epoch()
            if (epoch == current) throw IOException("Binder unavailable but original module still exists")
            return OwnedHalResources.Snapshot(current, emptyList(), emptyList(), emptyList())
        }
        return decode(state.snapshot(), epoch)
    }

    /**
     * Each removal maps to one fixed IModule transaction code. remove refuses any other code.
     */
    override fun removePatch(id: Int) = remove(19, id)
    override fun removeConfig(id: Int) = remove(20, id)
    override fun disconnectPort(id: Int) = remove(7, id)

    /**
     * With no ledger this returns false. It returns true only when the ledger reports all streams
     * closed and each tracked OpenStream is marked closed.
     */
    override fun streamsClosed() = ledger?.allClosed() == true && streams.all { it.closed }

    /**
     * Synchronized because the deadline task and the session thread can both call it. Streams are
     * closed newest first. Each one fetches its common binder if needed, sends two IStreamCommon
     * transactions, records the close in the ledger and only then marks itself closed. A stream
     * whose close fails stays unmarked, so a later call retries it and streamsClosed keeps
     * reporting false.
     */
    @Synchronized
    fun closeStreams() {
        for (index in streams.indices.reversed()) {
            val stream = streams[index]
            if (stream.closed) continue
            try {
                common(stream)
                call(stream.common!!, "android.hardware.audio.core.IStreamCommon",
                    IBinder.FIRST_CALL_TRANSACTION + 1).recycle()
                call(stream.common!!, "android.hardware.audio.core.IStreamCommon",
                    IBinder.FIRST_CALL_TRANSACTION + 0).recycle()
                ledger!!.closed(stream.config)
                stream.closed = true
            } catch (ignored: Exception) {
                // A failed close still releases the stream descriptor below.
            } finally {
                // Runs whether or not the transactions succeeded. The descriptor is null when open
                // failed before the stream parcel was fully read.
                stream.descriptor?.close()
            }
        }
    }

    /**
     * Sends a single id to the module. A false from transact becomes IllegalStateException, and
     * readException rethrows any error the service reported. Both parcels are recycled on every
     * path.
     */
    private fun remove(method: Int, id: Int) {
        if (method != 7 && method != 19 && method != 20) throw SecurityException()
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken("android.hardware.audio.core.IModule")
            data.writeInt(id)
            check(state.module.transact(method, data, reply, 0)) { "Cleanup unavailable" }
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Returns a JSON summary of the stream's queue sizes. The ledger records the attempt before
     * the transaction is sent, so the journal shows an open in progress even if the reply is lost.
     * The input flag selects transaction 14 or 15.
     */
    fun open(config: Int, input: Boolean, frames: Int): JSONObject {
        check(!isStopping()) { "Probe stopping" }
        // Rejects zero, negative and oversized frame counts before anything is written to the
        // ledger.
        require(frames in 1..262144)
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        val opened = arrayOfNulls<OpenStream>(1)
        try {
            data.writeInterfaceToken("android.hardware.audio.core.IModule")
            FrozenHalParcel.writeOpenArgs(data, config, frames.toLong(), input)
            ledger!!.begin(config, input)
            check(state.module.transact(if (input) 14 else 15, data, reply, 0)) { "Open unavailable" }
            reply.readException()
            // The callback receives the stream binder while the reply is still being parsed. It
            // registers the stream right away, so a failure later in parsing still leaves
            // something closeStreams can close.
            val stream = FrozenHalParcel.stream(reply) { binder ->
                val openStream = OpenStream(binder, input, config)
                // The stream is added to the list before the ledger and stop checks, so even if
                // they throw, closeStreams still sees it.
                streams.add(openStream)
                opened[0] = openStream
                try {
                    // A journal write failure is wrapped so the open fails. The stream is already
                    // tracked and will still be closed.
                    ledger!!.received(config)
                } catch (exception: Exception) {
                    throw IllegalStateException("Stream journal unavailable", exception)
                }
                // A stop that arrives during the open aborts here, after registration. The
                // half-opened stream is closed by the normal close path.
                check(!isStopping()) { "Probe stopping" }
                try {
                    common(openStream)
                } catch (exception: Exception) {
                    throw IllegalStateException(exception)
                }
            }
            // The opened slot was filled inside the callback. Only once parsing completes does the
            // stream get its descriptor for closeStreams and queue mapping.
            opened[0]!!.descriptor = stream
            // dataBytes comes from the extent of grant index 2 in the data queue. openedUnstarted
            // marks that no start command was sent.
            return JSONObject()
                .put("input", input).put("frameBytes", stream.frameBytes)
                .put("bufferFrames", stream.bufferFrames)
                .put("commandQuantum", stream.command!!.quantum)
                .put("replyQuantum", stream.reply!!.quantum)
                .put("dataBytes", stream.data!!.grants!![2]!!.extent)
                .put("openedUnstarted", true)
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * The snapshot taken before the call lets the returned id be checked as new. The reply is
     * rejected unless its id is positive, absent before, and its sources and sinks are exactly the
     * one-element arrays requested.
     */
    fun patch(source: Int, sink: Int): FrozenHalParcel.Patch {
        check(!isStopping()) { "Probe stopping" }
        val before = snapshot()
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken("android.hardware.audio.core.IModule")
            FrozenHalParcel.writePatch(data, 0, intArrayOf(source), intArrayOf(sink))
            check(state.module.transact(17, data, reply, 0)) { "Patch unavailable" }
            reply.readException()
            val patch = FrozenHalParcel.patch(reply)
            if (patch.id <= 0 || before.patches().any { it.id() == patch.id } ||
                !patch.sources.contentEquals(intArrayOf(source)) ||
                !patch.sinks.contentEquals(intArrayOf(sink))) {
                throw SecurityException("Unexpected patch identity")
            }
            return patch
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Finds the single device port of the requested type whose connection is "virtual" and whose
     * address is an empty id, and uses it as a template. Its address is rewritten to this probe's
     * address, and it is sent as a connect request (transaction 6). Returns the new port id only
     * after a fresh snapshot shows a port with that id, type and address.
     */
    fun createVirtualPort(type: Int): Int {
        check(!isStopping()) { "Probe stopping" }
        var template: Any? = null
        // A port that is not a device port, or whose type, connection or address does not match,
        // is skipped. A second match stops the scan with "Ambiguous template".
        for (port in state.objects(11, "android.media.audio.common.AudioPort")!!) {
            val ext = ReadOnlyHalState.field(port!!, "ext")!!
            if (!ReadOnlyHalState.tag(ext, "device")) continue
            val device = ReadOnlyHalState.call(ext, "getDevice")!!
            val deviceId = ReadOnlyHalState.field(device, "device")!!
            val deviceType = ReadOnlyHalState.field(deviceId, "type")!!
            val deviceAddress = ReadOnlyHalState.field(deviceId, "address")
            if (ReadOnlyHalState.integer(deviceType, "type") != type ||
                "virtual" != ReadOnlyHalState.field(deviceType, "connection")) continue
            if (!ReadOnlyHalState.tag(deviceAddress!!, "id") ||
                "" != ReadOnlyHalState.call(deviceAddress, "getId")) continue
            check(template == null) { "Ambiguous template" }
            template = port
        }
        if (template == null) throw IllegalStateException("Virtual template unavailable")
        val ext = ReadOnlyHalState.field(template, "ext")!!
        val device = ReadOnlyHalState.call(ext, "getDevice")!!
        val deviceId = ReadOnlyHalState.field(device, "device")!!
        // Builds the address through the class's static id factory, found by reflection.
        val deviceAddress = DexSymbols.findClass("android.media.audio.common.AudioDeviceAddress")
            .compatibleMethod("id", String::class.java).invoke(null, address)
        // This edits the template object returned by state.objects in place before it is sent.
        deviceId.javaClass.compatibleField("address").set(deviceId, deviceAddress)
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken("android.hardware.audio.core.IModule")
            data.writeTypedObject(template as Parcelable, 0)
            check(state.module.transact(6, data, reply, 0)) { "Connect unavailable" }
            reply.readException()
            // The reply's port is read with the class's CREATOR, found by reflection.
            val creator = DexSymbols.findClass("android.media.audio.common.AudioPort")
                .compatibleField("CREATOR").get(null) as Parcelable.Creator<*>
            val port = reply.readTypedObject(creator)
            val id = ReadOnlyHalState.integer(port!!, "id")
            // The connect reply alone is not trusted. The port must also appear in the module's
            // own port list with the expected identity.
            val after = snapshot()
            if (after.ports().none {
                    it.id() == id && it.type() == type && address == it.address()
                }) throw SecurityException("Created port identity changed")
            return id
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Builds a 16-bit stereo PCM config at the probe rate for either an owned mix port or an owned
     * virtual device port, and returns the new config id. When the last matching entry in the scan
     * is used, a later duplicate id wins. Flags are copied from the port. If fast is set and a mix
     * is being configured, they are replaced by the single FAST bit.
     */
    fun configure(portId: Int, input: Boolean, mix: Boolean): Int {
        check(!isStopping()) { "Probe stopping" }
        var port: Any? = null
        for (candidate in state.objects(11, "android.media.audio.common.AudioPort")!!) {
            if (ReadOnlyHalState.integer(candidate!!, "id") == portId) port = candidate
        }
        if (port == null) throw IllegalStateException("Owned port unavailable")
        val config = DexSymbols.findClass("android.media.audio.common.AudioPortConfig")
            .getConstructor().newInstance()
        setNumber(config, "portId", portId)
        // The sample rate field's own type is instantiated and its value set to the probe rate.
        config.javaClass.compatibleField("sampleRate").let {
            val value = it.type.getConstructor().newInstance()
            setNumber(value, "value", rate)
            it.set(config, value)
        }
        config.javaClass.compatibleField("channelMask").let {
            // The channel mask is built with layoutMask(3). configure later requires the reply to
            // report stereo.
            it.set(config, it.type.compatibleMethod("layoutMask", Int::class.java).invoke(null, 3))
        }
        // The format is set to type 1 with pcm 1 and an empty encoding. The reply must report
        // pcm16.
        config.javaClass.compatibleField("format").let {
            val value = it.type.getConstructor().newInstance()
            setNumber(value, "type", 1)
            setNumber(value, "pcm", 1)
            value.javaClass.compatibleField("encoding").set(value, "")
            it.set(config, value)
        }
        config.javaClass.compatibleField("flags").set(config, ReadOnlyHalState.field(port, "flags"))
        // The flag value is 1 shifted left by the FAST constant. For example, a constant of 2
        // gives 4, and the reply must then report exactly 4. When fast is not requested, flag
        // stays 0 and a mix reply must report zero flags.
        val flag = if (fast && mix) {
            val flagsClass = DexSymbols.findClass("android.media.audio.common.${if (input) "AudioInputFlags" else "AudioOutputFlags"}")
            val bit = 1 shl flagsClass.compatibleField("FAST").getInt(null)
            val flagsField = config.javaClass.compatibleField("flags")
            flagsField.set(config, flagsField.type.compatibleMethod(if (input) "input" else "output", Int::class.java)
                .invoke(null, bit))
            bit
        } else 0
        var ext = ReadOnlyHalState.field(port, "ext")
        // A mix config is accepted only for the tag's mix port for its direction. It is given the
        // tag's handle and a usecase built from the constant 8 for input or 3 for output.
        if (mix) {
            if (if (input) portId != tag.inputMix() else portId != tag.outputMix()) throw SecurityException()
            val mixObject = ReadOnlyHalState.call(ext!!, "getMix")!!
            val mixConfig = mixObject.javaClass.getConstructor().newInstance()
            setNumber(mixConfig, "handle", if (input) tag.inputHandle() else tag.outputHandle())
            mixConfig.javaClass.compatibleField("usecase").let { usecase ->
                usecase.set(mixConfig, usecase.type.compatibleMethod(if (input) "source" else "stream",
                    Int::class.java).invoke(null, if (input) 8 else 3))
            }
            ext = ext.javaClass.compatibleMethod("mix", mixConfig.javaClass).invoke(null, mixConfig)
        } else {
            // A device config is allowed only on a port this probe created. Such a port carries
            // this address and has type 11 for input or 143 for output.
            val current = snapshot()
            if (current.ports().none {
                    it.id() == portId && address == it.address() && it.type() == if (input) 11 else 143
                }) throw SecurityException("Not an owned virtual device")
        }
        config.javaClass.compatibleField("ext").set(config, ext)
        // This snapshot is taken after the ownership check so the returned config id can be
        // checked as new.
        val before = snapshot()
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken("android.hardware.audio.core.IModule")
            data.writeTypedObject(config as Parcelable, 0)
            check(state.module.transact(18, data, reply, 0)) { "Configure unavailable" }
            reply.readException()
            // The reply holds a validity flag followed by the config. A null config gives id 0,
            // which fails the identity check below.
            val valid = reply.readBoolean()
            val creator = config.javaClass.compatibleField("CREATOR").get(null) as Parcelable.Creator<*>
            val result = reply.readTypedObject(creator)
            val id = if (result != null) ReadOnlyHalState.integer(result, "id") else 0
            // The result must be valid, have a positive id that was absent before, and be attached
            // to the requested port. Otherwise the final IllegalStateException reports the
            // module's config.
            if (valid && id > 0 && before.configs().none { it.id() == id } &&
                ReadOnlyHalState.integer(result!!, "portId") == portId) {
                val format = ReadOnlyHalState.format(result)
                if (format.getInt("rate") != rate || !format.getBoolean("pcm16") || !format.getBoolean("stereo")) {
                    throw SecurityException("Unexpected configured format")
                }
                // For a mix, the echoed flags must equal the requested flag exactly, and the
                // echoed handle must still be the tag's handle.
                if (mix) {
                    val flags = ReadOnlyHalState.field(result, "flags")!!
                    val actual = ReadOnlyHalState.call(flags, if (input) "getInput" else "getOutput") as Number
                    if (actual.toInt() != flag) throw SecurityException("Requested flags not honored")
                }
                if (mix) {
                    val actual = ReadOnlyHalState.call(ReadOnlyHalState.field(result, "ext")!!, "getMix")!!
                    if (ReadOnlyHalState.integer(actual, "handle") !=
                        if (input) tag.inputHandle() else tag.outputHandle()) throw SecurityException("Mix handle changed")
                }
                return id
            }
            throw IllegalStateException("Port format rejected: $result")
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    companion object {
        /**
         * A per-thread override read by inputSession only when the session is neither live nor
         * forwarding zeros. runMain and periodCapture set it; periodCapture clears it again.
         */
        private val diagnosticScenario = ThreadLocal<ProbeScenario?>()

        @JvmStatic
        private fun readString(path: Path): String =
            String(Files.readAllBytes(path), StandardCharsets.UTF_8)

        @JvmStatic
        private fun setNumber(target: Any, name: String, value: Int) {
            val field = target.javaClass.compatibleField(name)
            when (field.type) {
                Byte::class.javaPrimitiveType -> field.setByte(target, value.toByte())
                Short::class.javaPrimitiveType -> field.setShort(target, value.toShort())
                else -> field.setInt(target, value)
            }
        }

        @JvmStatic
        private fun call(binder: IBinder, descriptor: String, method: Int): Parcel {
            if (descriptor != binder.interfaceDescriptor) throw SecurityException("Unexpected stream interface")
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(descriptor)
                check(binder.transact(method, data, reply, 0)) { "Stream method unavailable" }
                reply.readException()
                return reply
            } catch (failure: Exception) {
                reply.recycle()
                throw failure
            } finally {
                data.recycle()
            }
        }

        @JvmStatic
        private fun common(stream: OpenStream) {
            if (stream.common != null) return
            val type = "android.hardware.audio.core." + if (stream.input) "IStreamIn" else "IStreamOut"
            val reply = call(stream.binder, type, IBinder.FIRST_CALL_TRANSACTION)
            try {
                stream.common = reply.readStrongBinder()
                if (stream.common?.interfaceDescriptor != "android.hardware.audio.core.IStreamCommon") {
                    throw SecurityException("Unexpected common interface")
                }
            } finally {
                reply.recycle()
            }
        }

        @JvmStatic
        fun decode(value: JSONObject, epoch: String?): OwnedHalResources.Snapshot {
            val ports = ArrayList<OwnedHalResources.Port>()
            val configs = ArrayList<OwnedHalResources.Config>()
            val patches = ArrayList<OwnedHalResources.Patch>()
            value.getJSONArray("ports").let { array ->
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    ports += OwnedHalResources.Port(item.getInt("id"),
                        item.optInt("deviceType", 0), item.optString("address", ""))
                }
            }
            value.getJSONArray("configs").let { array ->
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    configs += OwnedHalResources.Config(item.getInt("id"), item.getInt("portId"),
                        item.optInt("handle", 0))
                }
            }
            value.getJSONArray("patches").let { array ->
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    patches += OwnedHalResources.Patch(item.getInt("id"),
                        integers(item.getJSONArray("sources")), integers(item.getJSONArray("sinks")))
                }
            }
            return OwnedHalResources.Snapshot(epoch, ports, configs, patches)
        }

        @JvmStatic
        fun integers(array: JSONArray): List<Int> =
            (0 until array.length()).map { array.getInt(it) }

        @JvmStatic
        fun epoch(): String {
            val process = ProcessBuilder("dumpsys", "--pid",
                "android.hardware.audio.core.IModule/r_submix").start()
            val pid = String(process.inputStream.readNBytes(128), StandardCharsets.US_ASCII).trim { it <= ' ' }
            if (!process.waitFor(2, TimeUnit.SECONDS) || !pid.matches(Regex("[0-9]{1,7}"))) {
                throw IllegalStateException("Module PID unavailable")
            }
            val root = Path.of("/proc", pid)
            if (TextCompatibility.split(readString(root.resolve("cmdline")), "\u0000")[0] !=
                "/vendor/bin/hw/audiohalservice.qti" ||
                !readString(root.resolve("status"))
                    .matches(Regex("(?s).*\\nUid:\\s+1041\\s+1041\\s+1041\\s+1041\\s*\\n.*"))) {
                throw SecurityException("Unexpected module process")
            }
            val stat = readString(root.resolve("stat"))
            // Cutting after the last ')' plus a space skips the command name, which may itself
            // contain spaces or parentheses. The split then starts at the state field, so index 19
            // is the process start time field in /proc stat.
            val fields = TextCompatibility.split(stat.substring(stat.lastIndexOf(')') + 2), "\\s+")
            check(fields.size >= 20 && fields[19].matches(Regex("[0-9]+"))) {
                "Module start time unavailable"
            }
            return "$pid:${fields[19]}"
        }

        @JvmStatic
        fun policyCapture(address: String, nonce: UUID, target: Int, forwardZero: Boolean) =
            inputSession(address, nonce, target, forwardZero, false, true,
                false, null, BooleanSupplier { false }, Ready {})

        @JvmStatic
        @JvmOverloads
        fun inputSession(
            address: String,
            nonce: UUID,
            target: Int,
            forwardZero: Boolean,
            live: Boolean,
            zeroOnly: Boolean,
            pulse: Boolean,
            sink: OutputStream?,
            stopped: BooleanSupplier,
            ready: Ready,
            directSocket: FileDescriptor? = null,
        ): JSONObject = inputSession(address, nonce, target, forwardZero, live, zeroOnly, pulse, sink, stopped,
            ready, directSocket, Ready {}, 928, null)

        @JvmStatic
        private fun inputSession(
            address: String,
            nonce: UUID,
            target: Int,
            forwardZero: Boolean,
            live: Boolean,
            zeroOnly: Boolean,
            pulse: Boolean,
            sink: OutputStream?,
            stopped: BooleanSupplier,
            ready: Ready,
            directSocket: FileDescriptor?,
            afterOpen: Ready,
            sourcePeriodFrames: Int,
            phoneTiming: PhoneTiming?,
        ): JSONObject {
            // Phone timing must agree with both target and source period. For example,
            // periodCapture passes 96 for both, which must equal PhoneTiming.fastest's reserve and
            // period.
            if (phoneTiming != null && (target != phoneTiming.reserveFrames() ||
                    sourcePeriodFrames != phoneTiming.periodFrames())) throw SecurityException()
            // Without phone timing, only the listed targets are allowed. With it, any target from
            // 64 to 800 is allowed.
            require(target == 2587 || target == 928 ||
                target == 464 || target == 800 || target == 752 || target == 768 ||
                phoneTiming != null && target in 64..800)
            val probe = HalPortProbe(nonce, 44100, false, address)
            probe.externalStopped = stopped
            // This baseline is used to find the registered port and, at the end, to decide
            // resourcesRestoredExactly.
            val snapshot = probe.snapshot()
            var registeredPort = 0
            // Exactly one type-11 port must carry the registered address. A second one makes the
            // session refuse to run.
            for (port in snapshot.ports()) {
                if (port.type() == 11 && address == port.address()) {
                    if (registeredPort != 0) throw SecurityException("Ambiguous policy input")
                    registeredPort = port.id()
                }
            }
            if (registeredPort == 0) throw SecurityException("Policy input port missing")
            // CREATE_NEW makes a repeated nonce fail instead of overwriting an earlier journal.
            // verifyClosedCapture later reads this file's epoch, zeroOnly, registeredAddress and
            // streamLedger.
            val path = Path.of("/data/local/tmp/homepod-policy-input-$nonce.json")
            val journal = probe.state.snapshot().put("epoch", probe.epoch)
                .put("registeredAddress", address).put("zeroOnly", zeroOnly)
                .put("streamLedger", JSONArray())
            Files.write(path, journal.toString().toByteArray(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"))
            // The journal is replaced atomically through a synced sibling file.
            probe.ledger = StreamOpenLedger(StreamOpenLedger.Journal { entries ->
                    journal.put("streamLedger", JSONArray().also { array ->
                        entries.forEach {
                            // Each ledger entry is saved with its config id, direction and phase
                            // name. verifyClosedCapture requires every phase to read CLOSED.
                            array.put(JSONObject()
                                .put("config", it.configId()).put("input", it.input())
                                .put("phase", it.phase().name))
                        }
                    })
                    // CREATE_NEW fails if a .next file is already present. The journal update then
                    // throws back to the ledger.
                    val next = path.resolveSibling("${path.fileName}.next")
                    Files.write(next, journal.toString().toByteArray(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
                    Files.setPosixFilePermissions(next, PosixFilePermissions.fromString("rw-------"))
                    // The temporary file is forced to storage before the rename, so the
                    // replacement never exposes a partly written journal.
                    FileChannel.open(next, StandardOpenOption.WRITE).use { it.force(true) }
                    Files.move(next, path, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING)
                }, emptyList())
            val owned = ArrayList<OwnedHalResources.Config>()
            val result = JSONObject()
            val executor = Executors.newSingleThreadScheduledExecutor { task ->
                Thread(task, "HomePod-policy-input-close").apply { isDaemon = true }
            }
            // Streams are force-closed once the deadline passes.
            val cleanup = executor.schedule(Runnable {
                // On the deadline (20 s live, 22 s forward-zero, otherwise 15 s), further steps
                // are stopped and streams closed from the executor thread. A live session cancels
                // this task once it is ready.
                probe.stopRequested.set(true); probe.closeStreams()
            }, if (live) 20L else if (forwardZero) 22L else 15L, TimeUnit.SECONDS)
            // Only for non-live forward-zero runs: a blocking one-byte read on stdin returns at
            // EOF, on input or on error, and any of these sets the stop flag.
            if (forwardZero && !live) Thread({
                try {
                    FileInputStream(FileDescriptor.`in`).use { it.read() }
                } catch (ignored: IOException) {
                } finally {
                    probe.stopRequested.set(true)
                }
            }, "HomePod-zero-client-death").apply { isDaemon = true }.start()
            // These flags are set before the helper runs, so a failed or unconfirmed change still
            // gets a restore attempt.
            var windowChanged = false
            var reserveChanged = false
            var capturePatch: OwnedHalResources.Patch? = null
            var failure: Exception? = null
            var fatalFailure: Throwable? = null
            try {
                // The input mix is configured with mix=true, but the probe was built with
                // fast=false, so the requested flag is 0. first throws if the new config is
                // missing from the snapshot, and that lands in failure.
                val mix = probe.configure(4, true, true)
                owned += probe.snapshot().configs().first { it.id() == mix }
                val source = probe.configure(registeredPort, true, false)
                owned += probe.snapshot().configs().first { it.id() == source }
                val patch = probe.patch(source, mix)
                // The patch is recorded with the source and mix lists, so it can later be found in
                // snapshots by equality.
                capturePatch = OwnedHalResources.Patch(patch.id, listOf(source), listOf(mix))
                result.put("stream", probe.open(mix, true, patch.minimumFrames))
                result.put("targetFillFrames", target)
                afterOpen.run()
                if (phoneTiming != null) {
                    windowChanged = true
                    reserveChanged = true
                    val tuning = changePolicyReserve(address, PhonePreparation(phoneTiming).command())
                    result.put("tuning", tuning).put("latencyWindow", tuning)
                    // The helper's output must contain the exact change lines. For example, target
                    // 96 with a window of W must show "2587 -> 96" and "4096 -> W".
                    check("Owned reserve changed: 2587 -> $target;" in tuning &&
                        "Owned latency window changed: 4096 -> ${phoneTiming.latencyWindowFrames()};" in tuning) {
                        "Private phone preparation not confirmed"
                    }
                } else if (target != 2587) {
                    reserveChanged = true
                    val tuning = changePolicyReserve(address, reserveOperation(target, false))
                    result.put("tuning", tuning)
                    check("Owned reserve changed: 2587 -> $target;" in tuning) {
                        "Reserve change not confirmed"
                    }
                }
                ready.run()
                // Non-live sessions always play zeros. A live session cancels the deadline and
                // plays zeros only when zeroOnly is set. use on a null playback simply runs the
                // block.
                val zeroPlayback = if (!live) {
                    ZeroPlayback(pulse, sourcePeriodFrames)
                } else {
                    cleanup.cancel(false)
                    if (zeroOnly) ZeroPlayback(pulse, sourcePeriodFrames) else null
                }
                zeroPlayback.use { playback ->
                    val scenario = if (live) {
                        if (zeroOnly) ProbeScenario.LIVE_ZERO else ProbeScenario.LIVE
                    } else if (forwardZero) ProbeScenario.POLICY_FORWARD else
                        diagnosticScenario.get() ?: ProbeScenario.POLICY_INPUT
                    // The child inspects the descriptors of every tracked stream. A stream whose
                    // descriptor was never set makes this throw, and the session records a
                    // failure.
                    val mapping = HalQueueMapping.inspectInChild(
                        probe.streams.stream().map { it.descriptor!! }.toList(),
                        nonce.toString(), scenario, sink, stopped, directSocket)
                    result.put("mapping", mapping)
                    result.put("sourceWrittenFrames", playback?.writtenFrames() ?: 0L)
                        .put("sourceBufferFrames", playback?.bufferFrames() ?: 0)
                        .put("sourceUnderruns", playback?.underruns() ?: 0)
                }
            } catch (exception: Exception) {
                // Ordinary exceptions become a failure entry. Errors are held until cleanup and
                // reporting are done.
                failure = exception
            } catch (throwable: Throwable) {
                fatalFailure = throwable
            }
            failure?.let { result.put("failure", "${it::class.java.simpleName}: ${it.message}") }
            // Each restore is attempted on its own. A failure is recorded by class name and does
            // not stop the remaining cleanup.
            if (windowChanged) {
                try {
                    result.put("restoreLatencyWindow", changePolicyReserve(address,
                        "restore-window-${phoneTiming!!.latencyWindowFrames()}"))
                } catch (exception: Exception) {
                    result.put("latencyWindowRestoreFailure", exception::class.java.simpleName)
                }
            }
            if (reserveChanged) {
                try {
                    result.put("restore", changePolicyReserve(address, reserveOperation(target, true)))
                } catch (exception: Exception) {
                    result.put("restoreFailure", exception::class.java.simpleName)
                }
            }
            // shutdownNow cancels a still-pending deadline, since streams are closed here already.
            probe.closeStreams()
            executor.shutdownNow()
            // The patch and configs are removed only when every stream is confirmed closed.
            // Otherwise they stay in place.
            if (probe.streamsClosed()) {
                capturePatch?.let {
                    // The patch is removed only if the module still holds exactly the recorded
                    // patch.
                    if (probe.snapshot().patches().contains(it)) probe.removePatch(it.id())
                }
                // Configs are removed newest first. A fresh snapshot is read for each one, and a
                // config is skipped if it is already gone or still referenced by any patch.
                owned.asReversed().forEach {
                    val current = probe.snapshot()
                    if (it in current.configs() && current.patches().none { patch ->
                            it.id() in patch.sources() || it.id() in patch.sinks()
                        }) probe.removeConfig(it.id())
                }
            }
            result.put("streamsClosed", probe.streamsClosed())
                .put("openReplyUncertain", probe.ledger!!.replyUncertain())
                .put("resourcesRestoredExactly", probe.snapshot() == snapshot)
            val final = probe.snapshot()
            // Released means no owned config id and no patch with the owned id remains. It is then
            // combined with closed streams and a ledger that has no uncertain open reply.
            var released = owned.none { config -> final.configs().any { it.id() == config.id() } }
            capturePatch?.let { ownedPatch ->
                for (patch in final.patches()) {
                    if (patch.id() == ownedPatch.id()) released = false
                }
            }
            result.put("ownedInputReleased",
                released && probe.streamsClosed() && !probe.ledger!!.replyUncertain())
            fatalFailure?.let { throw it }
            return result
        }

        @JvmStatic
        fun periodCapture(address: String, nonce: UUID, afterOpen: Ready): JSONObject {
            diagnosticScenario.set(ProbeScenario.POLICY_HALF)
            try {
                return inputSession(address, nonce, 96, false, false, true, false, null,
                    BooleanSupplier { false }, Ready {}, null, afterOpen, 96, PhoneTiming.fastest())
            } finally {
                diagnosticScenario.remove()
            }
        }

        @JvmStatic
        @JvmOverloads
        fun livePeriodCapture(
            address: String, nonce: UUID, zero: Boolean, pulse: Boolean, output: OutputStream?,
            stopped: BooleanSupplier, ready: Ready, directSocket: FileDescriptor?, afterOpen: Ready,
            timing: PhoneTiming = PhoneTiming.fastest(),
        ): JSONObject {
            // The output side is checked for this timing before any capture resources are created.
            HalPeriodExperiment.requireOutput(ReadOnlyHalState(), address, timing)
            // A live session whose reserve target and source period both come from the timing, as
            // the check in inputSession requires.
            return inputSession(address, nonce, timing.reserveFrames(), false, true,
                zero, pulse, output, stopped, ready, directSocket, afterOpen, timing.periodFrames(), timing)
        }

        @JvmStatic
        private fun changePolicyReserve(address: String, operation: String): String {
            val process = ProcessBuilder("timeout", "-k", "1", "5", "app_process", "/system/bin",
                "net.renvezo.homepodbridge.HalRootProbe", address, operation).start()
            try {
                if (!process.waitFor(7, TimeUnit.SECONDS)) throw IOException("Reserve helper timed out")
                val output = String(process.inputStream.readNBytes(4096), StandardCharsets.UTF_8)
                if (process.exitValue() != 0) throw IOException("Reserve helper failed")
                return output.trim { it <= ' ' }
            } finally {
                if (process.isAlive) process.destroyForcibly()
            }
        }

        @JvmStatic
        private fun reserveOperation(target: Int, restore: Boolean): String {
            // Any target from 64 to 800 maps to a generic name. For example, 800 gives
            // "reserve-800" and on restore "restore-reserve-800". Outside that range, 928 gives
            // "brief" or "restore-brief", and 2587 throws.
            if (target in 64..800) return (if (restore) "restore-reserve-" else "reserve-") + target
            val name = when (target) {
                96 -> "tiny-period"
                464 -> "minimum"
                752 -> "direct-752"
                768 -> "direct-768"
                800 -> "direct"
                928 -> "brief"
                else -> throw IllegalArgumentException()
            }
            return if (restore) "restore-$name" else name
        }

        @JvmStatic
        fun rootPreflight() {
            if (android.os.Process.myUid() != 0) throw SecurityException("Root-owned transport required")
            listOf("/vendor/lib64/libaudioserviceexampleimpl.so" to
                "ef1bad7d1ae1d66a6ac6b39a009fba43e00031bb9a3316e435965d4e91564d61",
                "/vendor/lib64/libnbaio_mono.so" to
                "c363ecab034babaa344163bc4aaf67dfe42945055c433e0640ba555b86d159aa").forEach { (name, sha) ->
                val path = Path.of(name)
                if (Files.size(path) > 4 * 1024 * 1024 || HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path))) != sha) {
                    throw SecurityException("Unsupported vendor build")
                }
            }
            val process = ProcessBuilder("dumpsys",
                "android.hardware.audio.core.IModule/r_submix").start()
            val output = process.inputStream.readNBytes(8193)
            if (!process.waitFor(2, TimeUnit.SECONDS) || process.exitValue() != 0 ||
                output.size > 8192 || String(output, StandardCharsets.UTF_8)
                    .replace("\r", "").trim { it <= ' ' } != "SubmixRoutes:\n <Empty>") {
                throw SecurityException("Existing submix route; no allocation allowed")
            }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            // For policy-forward, println output goes to stderr, and stdout is no longer written
            // by println.
            if (args.firstOrNull() == "policy-forward") System.setOut(System.err)
            try {
                runMain(args)
            } catch (throwable: Throwable) {
                // Any Throwable becomes one JSON line that carries only the error's class name.
                println("""{"probeFailed":true,"errorType":"${throwable::class.java.simpleName}"}""")
            }
        }

        @JvmStatic
        private fun runMain(args: Array<String>) {
            rootPreflight()
            // Copies the audioserver image, up to 8 MiB, to a read-only file named by its SHA-256.
            // An existing file at that path is left as it is.
            if (args.size == 3 && args[0] == "export-audioserver") {
                require(UUID.fromString(args[1]).toString() == args[1] && args[2] == "44100")
                val bytes = Files.readAllBytes(Path.of("/system/bin/audioserver"))
                if (bytes.size > 8 * 1024 * 1024) throw SecurityException("Unexpected server image size")
                val digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
                val path = Path.of("/data/local/tmp/homepod-audioserver-$digest.elf")
                if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                    Files.write(path, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
                    Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("r--r--r--"))
                }
                println(JSONObject().put("bytes", bytes.size).put("sha256", digest).put("readOnlyImage", path.toString()))
                return
            }
            if (args.size == 3 && (args[0] in listOf("getter-period", "getter-period-mixer", "getter-period-capture") ||
                    args[0].matches(Regex("getter-period-step-(?:[1-9]|1[0-9]|2[01])")))) {
                require(UUID.fromString(args[1]).toString() == args[1] && args[2] == "44100")
                // For step variants the number after the 19-character "getter-period-step-" prefix
                // becomes the timing's first argument. For example, "getter-period-step-12" gives
                // 12 with 96.
                val result = HalPeriodExperiment.run(args[0] != "getter-period",
                    args[0].endsWith("capture"), if (args[0].startsWith("getter-period-step-"))
                        PhoneTiming(args[0].substring(19).toInt(), 96) else PhoneTiming.fastest())
                println(result); System.out.flush()
                // The process exits with status 0 only when resources were restored exactly.
                // Otherwise it returns normally.
                if (result.optBoolean("resourcesRestoredExactly")) System.exit(0)
                return
            }
            if (args.size == 3 && args[0] == "output-period") {
                require(UUID.fromString(args[1]).toString() == args[1] && args[2] == "44100")
                val result = OutputPeriodProbe.run()
                println(result); System.out.flush()
                if (result.optBoolean("resourcesRestoredExactly")) System.exit(0)
                return
            }
            if (args.size == 3 && args[0] in listOf("policy-input", "policy-route", "policy-capture",
                    "policy-capture-fast", "policy-capture-minimum", "policy-capture-smaller",
                    "policy-capture-poll", "policy-capture-half", "policy-forward")) {
                require(UUID.fromString(args[1]).toString() == args[1] && args[2] == "44100")
                // These two modes select a diagnostic scenario for this thread before the probe
                // runs.
                if (args[0] == "policy-capture-poll") diagnosticScenario.set(ProbeScenario.POLICY_POLL)
                if (args[0] == "policy-capture-half") diagnosticScenario.set(ProbeScenario.POLICY_HALF)
                // Targets by mode: -fast gives 928, -minimum gives 464,
                // -smaller/-poll/-half/forward give 800, and the rest give 2587. Only policy-input
                // passes false for the first flag.
                val result = PolicyInputProbe.run(args[0] != "policy-input",
                    UUID.fromString(args[1]), args[0].startsWith("policy-capture") ||
                        args[0] == "policy-forward",
                    if (args[0] == "policy-capture-fast") 928 else
                        if (args[0] == "policy-capture-minimum") 464 else
                            if (args[0] in listOf("policy-capture-smaller", "policy-forward",
                                    "policy-capture-poll", "policy-capture-half"))
                                800 else 2587,
                    args[0] == "policy-forward")
                println(result); System.out.flush()
                // A missing directCapture counts as passing, because null != false. A present one
                // must report streams closed, a certain open reply and exact restoration.
                if (result.optBoolean("resourcesRestoredExactly") &&
                    result.optJSONObject("directCapture")?.let {
                        it.optBoolean("streamsClosed") &&
                            !it.optBoolean("openReplyUncertain") &&
                            it.optBoolean("resourcesRestoredExactly")
                    } != false) System.exit(0)
                return
            }
            if (args.size == 3 && args[0] == "metrics") {
                require(UUID.fromString(args[1]).toString() == args[1] && args[2] == "44100")
                // The epoch is read again after counting fds and threads. A different module
                // process would make the counts meaningless.
                val epoch = epoch()
                val pid = TextCompatibility.split(epoch, ":")[0]
                val root = Path.of("/proc", pid)
                val openFds = Files.list(root.resolve("fd")).use { it.count() }
                val threads = Files.list(root.resolve("task")).use { it.count() }
                if (epoch != epoch()) throw SecurityException("Module changed during observation")
                println(JSONObject().put("moduleEpoch", epoch)
                    .put("openFdCount", openFds).put("threadCount", threads).put("readOnly", true))
                return
            }
            if (args.size == 3 && args[0] == "stop") {
                val uuid = UUID.fromString(args[1]).toString()
                require(uuid == args[1] && args[2] == "44100")
                val matches = ArrayList<Path>()
                // Only numeric /proc entries are checked. Processes that vanish or cannot be read
                // are skipped.
                Files.list(Path.of("/proc")).use { stream ->
                    stream.filter { it.fileName.toString().matches(Regex("[1-9][0-9]{0,6}")) }.toList()
                        .forEach { process ->
                            try {
                                val command = readString(process.resolve("cmdline"))
                                val status = readString(process.resolve("status"))
                                if (OwnedProbeProcess.matches(command, status, uuid)) matches.add(process)
                            } catch (ignored: Exception) {}
                        }
                }
                // Exactly one matching process is required. Zero or several means no signal is
                // sent.
                if (matches.size != 1) throw SecurityException("Expected exactly one owned prototype process")
                val beforeCmdline = readString(matches[0].resolve("cmdline"))
                val beforeStat = readString(matches[0].resolve("stat"))
                // A process in a closed cycle is signalled only after its capture journal proves
                // the capture was released.
                if (OwnedProbeProcess.matchesClosedCycle(beforeCmdline, uuid)) verifyClosedCapture(uuid)
                if (!OwnedProbeProcess.matches(readString(matches[0].resolve("cmdline")),
                        readString(matches[0].resolve("status")), uuid)) throw SecurityException()
                val afterStat = readString(matches[0].resolve("stat"))
                fun start(value: String) =
                    TextCompatibility.split(value.substring(value.lastIndexOf(')') + 2), "\\s+")[19]
                // An unchanged start time and a repeated match make sure the pid still names the
                // same process when SIGTERM is sent.
                if (start(beforeStat) != start(afterStat)) throw SecurityException("Helper identity changed")
                android.os.Process.sendSignal(matches[0].fileName.toString().toInt(), OsConstants.SIGTERM)
                println("OWNED_PROBE_STOP_SENT")
                return
            }
            val scenario = if (args.isEmpty()) null else ProbeScenario.forOperation(args[0])
            // The remaining modes are create, recover, configs, configs-fast or any scenario
            // operation. A third argument, when given, becomes the sample rate.
            require((args.size == 2 || args.size == 3) && (args[0] == "create" || args[0] == "recover" ||
                args[0] == "configs" || args[0] == "configs-fast" || scenario != null))
            val uuid = UUID.fromString(args[1])
            require(uuid.toString() == args[1])
            val journal = Path.of("/data/local/tmp/homepod-direct-$uuid.json")
            val sampleRate = if (args.size == 3) args[2].toInt() else 44100
            val fast = args[0] == "configs-fast"
            val probe = HalPortProbe(uuid, sampleRate, fast)
            val loaded = if (args[0] == "recover") {
                // A recovery journal must not be a symlink, must be at most 64 KiB, and must be
                // owned by this uid. Any other case refuses recovery.
                if (Files.isSymbolicLink(journal) || Files.size(journal) > 65536 ||
                    (Files.getAttribute(journal, "unix:uid", LinkOption.NOFOLLOW_LINKS) as Number).toInt() !=
                    android.os.Process.myUid()) {
                    throw SecurityException("Invalid ownership journal")
                }
                JSONObject(readString(journal))
            } else probe.state.snapshot()
                .put("epoch", probe.epoch)
                .put("streamLedger", JSONArray())
                .put("zeroOnly", scenario != null && scenario.zeroFrames > 0)
                .also {
                    Files.write(journal, it.toString().toByteArray(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
                    Files.setPosixFilePermissions(journal, PosixFilePermissions.fromString("rw-------"))
                }
            // A different epoch means the module that owned these resources has restarted, so
            // nothing is changed.
            if (probe.epoch != loaded.getString("epoch")) {
                println("""{"oldModuleGone":true,"mutations":0}""")
                return
            }
            // A recovery journal without a stream ledger cannot show whether streams are open, so
            // cleanup is refused.
            check(args[0] != "recover" || loaded.has("streamLedger")) {
                "Legacy journal has unknown stream state; automatic cleanup refused"
            }
            probe.ledger = StreamOpenLedger(StreamOpenLedger.Journal { entries ->
                loaded.put("streamLedger", JSONArray().also { array ->
                    entries.forEach { array.put(JSONObject().put("config", it.configId())
                        .put("input", it.input()).put("phase", it.phase().name)) }
                })
                val next = journal.resolveSibling("${journal.fileName}.next")
                Files.write(next, loaded.toString().toByteArray(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
                Files.setPosixFilePermissions(next, PosixFilePermissions.fromString("rw-------"))
                FileChannel.open(next, StandardOpenOption.WRITE).use { it.force(true) }
                Files.move(next, journal, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING)
            }, loaded.optJSONArray("streamLedger")?.let { array ->
                (0 until array.length()).map {
                    val item = array.getJSONObject(it)
                    StreamOpenLedger.Entry(item.getInt("config"), item.getBoolean("input"),
                        StreamOpenLedger.Phase.valueOf(item.getString("phase")))
                }
            } ?: emptyList())
            // The journal's state serves as the baseline both for cleanup and for
            // resourcesRestoredExactly.
            val snapshot = decode(loaded, probe.epoch)
            val resources = OwnedHalResources(probe, snapshot, probe.tag)
            // After 15 s, the deadline task stops further steps, closes streams and runs cleanup
            // from the executor thread.
            val executor = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
            executor.schedule(Runnable {
                probe.stopRequested.set(true)
                probe.closeStreams()
                resources.cleanup()
            }, 15, TimeUnit.SECONDS)
            val created = JSONArray()
            val rates = JSONArray()
            val opened = JSONArray()
            var mapping: JSONObject? = null
            var failure: Exception? = null
            try {
                // recover skips creation and only cleans up. Other modes create two virtual ports,
                // and configs or scenario modes add configs and two patches. Scenario modes also
                // open both streams and inspect their queues.
                if (args[0] != "recover") {
                    val sinkPort = probe.createVirtualPort(143)
                    val sourcePort = probe.createVirtualPort(11)
                    created.put(sinkPort)
                    created.put(sourcePort)
                    if (args[0].startsWith("configs") || scenario != null) {
                        val source = probe.configure(3, false, true)
                        val mix = probe.configure(4, true, true)
                        val virtualSink = probe.configure(sinkPort, false, false)
                        val virtualSource = probe.configure(sourcePort, true, false)
                        val playback = probe.patch(source, virtualSink)
                        val capture = probe.patch(virtualSource, mix)
                        rates.put(playback.minimumFrames); rates.put(capture.minimumFrames)
                        if (scenario != null) {
                            opened.put(probe.open(source, false, playback.minimumFrames))
                            opened.put(probe.open(mix, true, capture.minimumFrames))
                            mapping = HalQueueMapping.inspectInChild(
                                probe.streams.stream().map { it.descriptor!! }.toList(),
                                uuid.toString(), scenario)
                        }
                    }
                }
            } catch (exception: Exception) {
                failure = exception
            } catch (throwable: Throwable) {
                // For a non-Exception Throwable, cleanup runs before it propagates, and no result
                // is printed.
                probe.closeStreams()
                resources.cleanup()
                executor.shutdownNow()
                throw throwable
            }
            probe.closeStreams()
            // On the normal path, streams are closed before cleanup, so cleanup can see them
            // closed.
            val cleanup = resources.cleanup()
            executor.shutdownNow()
            val result = JSONObject().put("created", created)
                .put("cleanupComplete", cleanup.complete())
                .put("oldInstanceGone", cleanup.oldInstanceGone())
                .put("noStreamOpenAttempted", !probe.ledger!!.attempted())
                .put("openReplyUncertain", probe.ledger!!.replyUncertain())
                .put("streams", opened)
                .put("streamsClosed", probe.streamsClosed())
                .put("sampleRate", probe.rate)
                .put("minimumFrames", rates)
                .put("fastRequested", probe.fast)
                .put("cleanupErrors", JSONArray(cleanup.errors()))
            result.put("resourcesRestoredExactly", probe.snapshot() == snapshot)
            mapping?.let { result.put("mapping", it) }
            failure?.let { result.put("failure", "${it::class.java.simpleName}: ${it.message}") }
            println(result)
            // The result is printed before this check, so the report exists even when cleanup is
            // incomplete.
            check(cleanup.complete()) { "Owned port cleanup incomplete" }
            failure?.let { throw it }
        }

        private fun verifyClosedCapture(uuid: String) {
            // The capture journal must not be a symlink, must be at most 64 KiB and must be owned
            // by uid 0. It must come from a zero-only run on the same module epoch, and no port
            // may still carry its registered address.
            val journal = Path.of("/data/local/tmp/homepod-policy-input-$uuid.json")
            if (Files.isSymbolicLink(journal) || Files.size(journal) > 65536 ||
                (Files.getAttribute(journal, "unix:uid", LinkOption.NOFOLLOW_LINKS) as Number).toInt() != 0) {
                throw SecurityException("Invalid closed capture journal")
            }
            val saved = JSONObject(readString(journal))
            val probe = HalPortProbe(UUID.fromString(uuid), 44100, false)
            val snapshot = probe.snapshot()
            if (!saved.getBoolean("zeroOnly") || saved.getString("epoch") != probe.epoch ||
                snapshot.ports().any { it.address() == saved.optString("registeredAddress") }) {
                throw SecurityException("Capture policy still owned")
            }
            val entries = saved.getJSONArray("streamLedger")
            // An empty ledger is refused. Each entry must be CLOSED, and its config id must be
            // absent from the module. A missing id reads as 0.
            if (entries.length() == 0) throw SecurityException("Missing closed capture proof")
            (0 until entries.length()).forEach { index ->
                val item = entries.getJSONObject(index)
                if (item.getString("phase") != "CLOSED" || item.optInt("config")
                        .let { config -> snapshot.configs().any { it.id() == config } }) {
                    throw SecurityException("Capture input still owned")
                }
            }
        }

        @JvmStatic
        private fun streamsCount(probe: HalPortProbe): Int = probe.streams.size
    }

    /**
     * The fields are volatile because open writes them on the session thread while closeStreams
     * may read them on the deadline thread.
     */
    private class OpenStream(val binder: IBinder, val input: Boolean, val config: Int) {
        @Volatile var closed = false
        @Volatile var common: IBinder? = null
        @Volatile var descriptor: FrozenHalParcel.Stream? = null
    }

    fun interface Ready {
        @Throws(Exception::class)
        fun run()
    }
}
