package net.renvezo.homepodbridge

import android.media.AudioRecord
import java.io.IOException
import java.nio.ByteBuffer

// Reads whole stereo frames into a fixed block. In drain mode an empty read falls
// back to reading one frame, then the rest of the block.
internal class PcmCaptureReader(blockBytes: Int, private val drain: Boolean,
    private val reader: Reader) {
    fun interface Reader { fun read(buffer: ByteBuffer, bytes: Int, mode: Int) : Int }
    val buffer: ByteBuffer
    private val afterFirstFrame: ByteBuffer   // view of buffer past the first stereo frame

    init {
        // A block must be at least one whole 4-byte stereo frame.
        require(blockBytes >= 4 && blockBytes % 4 == 0) { "Stereo block required" }
        buffer = ByteBuffer.allocateDirect(blockBytes)
        // The slice shares buffer's memory from byte 4 on, so a 176-byte block gives a 172-byte
        // view. clear() then restores buffer for reuse.
        buffer.position(4)
        afterFirstFrame = buffer.slice()
        buffer.clear()
    }

    @Throws(IOException::class)
    fun read(): Int {
        buffer.clear()
        var total = reader.read(buffer, buffer.capacity(),
            if (drain) AudioRecord.READ_NON_BLOCKING else AudioRecord.READ_BLOCKING)
        check(total, buffer.capacity())
        // A drain read that returns nothing falls back to one frame in blocking mode, then the
        // remainder in non-blocking mode into the view past it.
        if (drain && total == 0) {
            total = reader.read(buffer, 4, AudioRecord.READ_BLOCKING)
            check(total, 4)
            if (total > 0 && afterFirstFrame.capacity() > 0) {
                val second = reader.read(afterFirstFrame, afterFirstFrame.capacity(),
                    AudioRecord.READ_NON_BLOCKING)
                check(second, afterFirstFrame.capacity())
                if (second < 0) total = second else total += second
            }
        }
        // Negative totals leave an empty buffer; the negative value is still returned.
        buffer.position(0).limit(maxOf(0, total))
        return total
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        private fun check(count: Int, maximum: Int) {
            // Negative counts pass through as end of input, and only overlong reads or partial
            // frames throw.
            if (count > maximum || (count > 0 && count % 4 != 0)) {
                throw IOException("Invalid stereo capture read")
            }
        }
    }
}
