/*
 * Reads and writes a strict binary parcel layout in which each nested parcelable is a marker word
 * of 1 followed by a size word and its payload. Span confines every read to the current parcelable
 * and its parents. stream() builds a Stream with three Queues from an open reply, and
 * patch/patches parse patch records. writePatch and writeOpenArgs emit requests, using begin/end
 * to backpatch size words. Any violation throws bad(). Stream owns every ParcelFileDescriptor it
 * reads: they are closed on failure, and on success the caller must close the Stream.
 */
package net.renvezo.homepodbridge.halprobe

import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import java.util.function.Consumer
import net.renvezo.homepodbridge.compat.DexSymbols
import net.renvezo.homepodbridge.compat.compatibleMethod

object FrozenHalParcel {
    // Size-prefixed parcelable region; close() moves the parcel past its end.
    class Span(
        p: Parcel,
        parentEnd: Int,
    ) : AutoCloseable {
        val parcel: Parcel = p
        /**
         * Absolute parcel position just past this parcelable.
         */
        val end: Int

        /**
         * The size word counts itself and the payload, so end = position + size. Example: size 40
         * read at position 100 gives end 140. The parent's end keeps nested spans inside their
         * container.
         */
        init {
            val position = p.dataPosition()
            // The size word itself must fit before parentEnd, and parentEnd may not lie beyond the
            // parcel's data.
            if (position < 0 || position > parentEnd - 4 || parentEnd > p.dataSize()) {
                throw bad()
            }
            val size = p.readInt()
            if (size < 4 || size > 65_536 || size > parentEnd - position) {
                throw bad()
            }
            end = position + size
        }

        fun require(size: Int) {
            // Fails unless size bytes remain before end. require(0) only checks that a
            // variable-length read has not run past end. Example: end 140, position 136,
            // require(8) fails because 136 > 132.
            if (size < 0 || parcel.dataPosition() > end - size) {
                throw bad()
            }
        }

        fun integer(): Int {
            require(4)
            return parcel.readInt()
        }

        fun number(): Long {
            require(8)
            return parcel.readLong()
        }

        /**
         * Reads a length word and then that many ints. The length is capped at max, and n shl 2
         * bytes must fit: n = 3 needs 12.
         */
        fun integers(max: Int): IntArray {
            val n = integer()
            if (n !in 0..max) {
                throw bad()
            }
            require(n shl 2)
            return IntArray(n) { parcel.readInt() }
        }

        /**
         * A nested parcelable needs the marker 1, and its Span is bounded by this span's end.
         */
        fun typed(): Span {
            if (integer() != 1) {
                throw bad()
            }
            return Span(parcel, end)
        }

        /**
         * Jumps to end, so any unread trailing fields are skipped. Inside use {} this also runs
         * when a read throws.
         */
        override fun close() {
            parcel.setDataPosition(end)
        }
    }

    /**
     * fd is an index into the owning Queue's fds, which queue() checks. offset and extent are byte
     * counts.
     */
    class Grant(
        val fd: Int,
        val offset: Int,
        val extent: Long,
    )

    class Queue {
        var fds: Array<ParcelFileDescriptor?>? = null
        var grants: Array<Grant?>? = null
        var quantum: Int = 0
        var flags: Int = 0
    }

    class Stream : AutoCloseable {
        var binder: IBinder? = null
        var frameBytes: Int = 0
        var bufferFrames: Long = 0
        var command: Queue? = null
        var reply: Queue? = null
        var data: Queue? = null
        val acquired = mutableListOf<ParcelFileDescriptor>()

        /**
         * Close failures are ignored, and the list is cleared so a second close does nothing.
         */
        override fun close() {
            acquired.forEach {
                try {
                    it.close()
                } catch (_: Exception) {
                }
            }
            acquired.clear()
        }
    }

    class Patch {
        var id: Int = 0
        var sources: IntArray? = null
        var sinks: IntArray? = null
        var minimumFrames: Int = 0
        var latencies: IntArray? = null
    }

    @JvmStatic
    fun bad(): IllegalArgumentException = IllegalArgumentException("Invalid frozen parcel")

    @JvmStatic
    fun typed(p: Parcel): Span {
        // A top-level parcelable is bounded only by the parcel's data size.
        if (p.dataAvail() < 4 || p.readInt() != 1) {
            throw bad()
        }
        return Span(p, p.dataSize())
    }

    @JvmStatic
    fun patch(p: Parcel): Patch =
        typed(p).use { span ->
            Patch().apply {
                id = span.integer()
                sources = span.integers(16)
                sinks = span.integers(16)
                minimumFrames = span.integer()
                latencies = span.integers(16)
            }
        }

    @JvmStatic
    fun patches(p: Parcel): List<Patch> {
        // A count word (0..128) is followed by that many typed patch parcelables.
        if (p.dataAvail() < 4) {
            throw bad()
        }
        val n = p.readInt()
        if (n !in 0..128) {
            throw bad()
        }
        return List(n) { patch(p) }
    }

    // Writes a patch with no minimum frame count and no latencies.
    @JvmStatic
    fun writePatch(
        p: Parcel,
        id: Int,
        sources: IntArray,
        sinks: IntArray,
    ) {
        // Only id 0 and 1..16 sources and sinks are accepted.
        if (id != 0 || sources.size !in 1..16 || sinks.size !in 1..16) {
            throw bad()
        }
        p.writeInt(1)
        // The size word is first written as 0, then overwritten with next - start, which counts
        // itself as Span expects. Example with one source and one sink: 4 + 4 (id) + 8 + 8 + 4
        // (min) + 4 (empty array) = 32.
        val start = p.dataPosition()
        p.writeInt(0)
        p.writeInt(id)
        p.writeIntArray(sources)
        p.writeIntArray(sinks)
        p.writeInt(0)
        p.writeIntArray(IntArray(0))
        val next = p.dataPosition()
        p.setDataPosition(start)
        p.writeInt(next - start)
        p.setDataPosition(next)
    }

    @JvmStatic
    fun begin(p: Parcel): Int {
        val start = p.dataPosition()
        p.writeInt(0)
        return start
    }

    @JvmStatic
    fun end(p: Parcel, start: Int) {
        val next = p.dataPosition()
        p.setDataPosition(start)
        p.writeInt(next - start)
        p.setDataPosition(next)
    }

    @JvmStatic
    fun writeOpenArgs(p: Parcel, config: Int, frames: Long, input: Boolean) {
        // The same frame range is enforced when stream() reads the reply.
        if (config <= 0 || frames !in 1L..262_144L) {
            throw bad()
        }
        // The mask is obtained reflectively from a static factory on AudioChannelLayout and
        // written as a typed object inside the pcm parcelable.
        val mask =
            DexSymbols
                .findClass("android.media.audio.common.AudioChannelLayout")
                .compatibleMethod("layoutMask", Int::class.javaPrimitiveType!!)
                .invoke(null, 3)
        // Each begin/end pair writes a size-prefixed parcelable.
        p.writeInt(1)
        val args = begin(p)
        p.writeInt(config)
        p.writeInt(1)
        val format = begin(p)
        p.writeInt(1)
        p.writeInt(1)
        val pcm = begin(p)
        // Input and output requests differ in the fields written here, in the extra words after
        // the mask and format, and in the two null binders at the end. The order of writes is the
        // wire order.
        if (input) {
            p.writeInt(8)
            p.writeFloat(1f)
            p.writeInt(0)
        } else {
            p.writeInt(1)
            p.writeInt(2)
            p.writeFloat(1f)
        }
        p.writeTypedObject(mask as Parcelable?, 0)
        if (!input) {
            p.writeInt(0)
        }
        p.writeStringArray(emptyArray())
        end(p, pcm)
        end(p, format)
        if (!input) {
            p.writeInt(0)
        }
        p.writeLong(frames)
        if (!input) {
            p.writeStrongBinder(null)
            p.writeStrongBinder(null)
        }
        end(p, args)
    }

    @JvmStatic
    fun stream(p: Parcel): Stream = stream(p) {}

    @JvmStatic
    fun stream(p: Parcel, opened: Consumer<IBinder>): Stream {
        val value = Stream()
        try {
            typed(p).use { streamReturn ->
                streamReturn.require(4)
                val received = p.readStrongBinder()
                value.binder = received
                streamReturn.require(0)
                if (received == null) {
                    throw bad()
                }
                opened.accept(received)
                streamReturn.typed().use { descriptor ->
                    value.command = queue(descriptor, value, 8)
                    value.reply = queue(descriptor, value, 56)
                    value.frameBytes = descriptor.integer()
                    value.bufferFrames = descriptor.number()
                    if (value.frameBytes != 4 ||
                        value.bufferFrames !in 1L..262_144L
                    ) {
                        throw bad()
                    }
                    if (descriptor.integer() != 1 || descriptor.integer() != 0) {
                        throw bad()
                    }
                    value.data = queue(descriptor, value, 1)
                    // The data queue's third grant must span the whole buffer. For example,
                    // frameBytes 4 and bufferFrames 1024 need an extent of 4096.
                    val grant = value.data!!.grants!!.get(2)!!
                    if (grant.extent !=
                        value.frameBytes.toLong() * value.bufferFrames
                    ) {
                        throw bad()
                    }
                }
            }
        } catch (error: Throwable) {
            // Closes every descriptor acquired so far, so a partial parse leaves none open, then
            // rethrows.
            value.close()
            throw error
        }
        return value
    }

    @JvmStatic
    private fun queue(
        parent: Span,
        owner: Stream,
        quantum: Int,
    ): Queue {
        val parcel = parent.parcel
        val value = Queue()
        parent.typed().use { span ->
            val grantCount = span.integer()
            if (grantCount != 3 && grantCount != 4) {
                throw bad()
            }
            value.grants = arrayOfNulls(grantCount)
            for (i in 0 until grantCount) {
                span.typed().use { grant ->
                    val fd = grant.integer()
                    val offset = grant.integer()
                    val extent = grant.number()
                    if (fd !in 0..7 ||
                        offset < 0 ||
                        extent !in 1L..4_194_304L
                    ) {
                        throw bad()
                    }
                    value.grants!![i] = Grant(fd, offset, extent)
                }
            }
            span.typed().use { descriptors ->
                val count = descriptors.integer()
                if (count !in 1..8) {
                    throw bad()
                }
                value.fds = arrayOfNulls(count)
                for (i in 0 until count) {
                    descriptors.require(4)
                    val descriptor =
                        parcel.readTypedObject(ParcelFileDescriptor.CREATOR)
                    if (descriptor != null) {
                        // The descriptor is recorded in owner before the bounds check, so it is
                        // still closed if require(0) or a later check throws.
                        owner.acquired.add(descriptor)
                    }
                    descriptors.require(0)
                    if (descriptor == null) {
                        throw bad()
                    }
                    value.fds!![i] = descriptor
                }
                if (descriptors.integers(16).isNotEmpty()) {
                    throw bad()
                }
            }
            value.quantum = span.integer()
            value.flags = span.integer()
            if (value.quantum != quantum || value.flags != 1) {
                throw bad()
            }
            // Each grant's fd must index a read descriptor. Grants 0 and 1 must be 8 bytes and
            // 8-aligned, and grant 3 (when present) 4 bytes and 4-aligned.
            for (i in 0 until grantCount) {
                val grant = value.grants!![i]!!
                if (grant.fd >= value.fds!!.size) {
                    throw bad()
                }
                if (i < 2 &&
                    (grant.extent != 8L || grant.offset % 8 != 0)
                ) {
                    throw bad()
                }
                if (i == 3 &&
                    (grant.extent != 4L || grant.offset % 4 != 0)
                ) {
                    throw bad()
                }
            }
            // Example: quantum 56 accepts an extent of 560 but rejects 500.
            if (value.grants!![2]!!.extent % quantum != 0L) {
                throw bad()
            }
        }
        return value
    }
}
