/*
 * Reads blocks of PCM from a byte channel and checks that each holds whole 4-byte stereo frames.
 * In timed mode each block is preceded by a header with a magic number, a payload length and a
 * start clock, plus a queue depth for HAL records. After each timed read, transitMicros holds the
 * clock's elapsed time since that start, and pendingFrames holds the last queue depth. HAL pipes
 * read through a 200-byte staging buffer, so a header and its payload can arrive in one channel
 * read and be split afterwards.
 */
package net.renvezo.homepodbridge

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel
import java.util.function.LongSupplier

// halMagic is 0 for plain pipes, or HAL_MAGIC/HAL_ZERO_MAGIC for zero HAL records.
internal class PcmPipe(input: ReadableByteChannel, timed: Boolean, clock: LongSupplier, halMagic: Int) {
    /**
     * This is recomputed on every timed read and stays -1 for untimed pipes.
     */
    private var transitMicros = -1L
    // HAL queue depth from the last zero HAL record; -1 while unknown.
    @Volatile private var pendingFrames = -1L

    init {
        require(halMagic == 0 || halMagic == HAL_MAGIC || halMagic == HAL_ZERO_MAGIC)
        // HAL records are always parsed as timed headers, so a HAL magic number without timing is
        // rejected at construction.
        require(halMagic == 0 || timed) { "HAL records require timing" }
    }

    private val input = input
    private val timed = timed
    private val clock = clock
    private val halRecords = halMagic != 0
    private val halMagic = halMagic
    // A HAL record header is (magic, payloadLength, startClockNanos, pendingFrames).
    // Other pipes use the 16-byte header without pendingFrames.
    private val header = ByteBuffer.allocateDirect(if (halRecords) 24 else 16)
    /**
     * The initial limit of 0 makes the first fill read from the channel. 200 bytes fits a 24-byte
     * header plus the largest 176-byte payload.
     */
    private val record = if (halRecords) ByteBuffer.allocateDirect(200).also { it.limit(0) } else null

    @JvmOverloads
    constructor(input: ReadableByteChannel, timed: Boolean = false,
        clock: LongSupplier = LongSupplier { System.nanoTime() }, halZero: Boolean = false) :
        this(input, timed, clock, if (halZero) HAL_ZERO_MAGIC else 0)

    fun pendingFrames(): Long = pendingFrames

    fun transitMicros(): Long = transitMicros

    // Returns the byte count of complete stereo frames, or -1 at end of input.
    @Throws(IOException::class)
    fun read(pcm: ByteBuffer): Int {
        pcm.clear()
        var started = 0L
        if (timed) {
            header.clear()
            // A clean end of input before any header byte returns -1, but a partial header throws.
            if (fill(header) == 0) return -1
            if (header.position() != header.capacity()) throw IOException("Truncated timing header")
            header.flip()
            if (header.int != if (halRecords) halMagic else MAGIC) throw IOException("Invalid timing header")
            val count = header.int
            started = header.long
            // pendingFrames is stored before the length checks, so a record rejected below has
            // still updated it.
            if (halRecords) header.long.also {
                // -1 is accepted only from HAL_MAGIC records.
                if (it < (if (halMagic == HAL_MAGIC) -1 else 0) || it > 4096) {
                    throw IOException("Invalid HAL queue depth")
                }
                pendingFrames = it
            }
            // The length must be positive, fit the caller's buffer and cover whole frames.
            if (count <= 0 || count > pcm.capacity() || count % 4 != 0) {
                throw IOException("Invalid PCM block length")
            }
            if (halRecords && (!(count == 176 || (halMagic == HAL_MAGIC && count == 88)) || started <= 0)) {
                // Zero records carry 44 frames (or 22 on HAL_MAGIC pipes) and a start time.
                throw IOException("Invalid zero HAL record")
            }
            pcm.limit(count)
        }
        // This is the header's count in timed mode, or the buffer's full capacity otherwise.
        val expected = pcm.remaining()
        val complete = fill(pcm)
        // Untimed reads may return fewer bytes than requested, as long as they end on a frame
        // boundary.
        if (timed && complete != expected) throw IOException("Truncated timed PCM block")
        if (complete % 4 != 0) throw IOException("Truncated stereo frame")
        if (timed) {
            // For example, a start of 1,000,000 ns and a clock of 1,350,000 ns give 350 µs. A
            // negative difference leaves -1.
            val micros = clock.asLong - started
            transitMicros = if (started > 0 && micros >= 0) micros / 1_000 else -1
        }
        pcm.flip()
        // An untimed read that gets no bytes also reports end of input.
        return if (complete == 0) -1 else complete
    }

    @Throws(IOException::class)
    private fun fill(buffer: ByteBuffer): Int {
        val start = buffer.position()
        while (buffer.hasRemaining()) {
            if (record != null) {
                if (!record.hasRemaining()) {
                    record.clear()
                    val read = input.read(record)
                    record.flip()
                    if (read < 0) break
                    if (read == 0) continue
                }
                val saved = record.limit()
                // The copy is capped at what the target still needs. For example, a 24-byte header
                // is taken from a 200-byte chunk and the payload stays staged for the next fill.
                record.limit(record.position() + minOf(buffer.remaining(), record.remaining()))
                buffer.put(record)
                record.limit(saved)
            } else if (input.read(buffer) < 0) break
        }
        return buffer.position() - start
    }

    /**
     * The plain timed magic number, used when halMagic is 0.
     */
    companion object { const val MAGIC = 0x48_42_50_31
        const val HAL_ZERO_MAGIC = 0x48_42_50_32
        const val HAL_MAGIC = 0x48_42_50_33 }
}
