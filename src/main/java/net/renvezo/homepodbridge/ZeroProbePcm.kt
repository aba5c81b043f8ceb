/*
 * Zeroes the first bytes of a stereo 16-bit PCM buffer in place with absolute puts, leaving
 * position and limit unchanged.
 */
package net.renvezo.homepodbridge

import java.nio.ByteBuffer

object ZeroProbePcm {
    @JvmStatic
    fun clear(pcm: ByteBuffer, bytes: Int) {
        require(bytes > 0 && bytes % 4 == 0 && bytes <= pcm.capacity()) { "Invalid stereo payload" }
        // One stereo 16-bit frame per 4 bytes.
        for (i in 0 until bytes step 4) pcm.putInt(i, 0)
    }
}
