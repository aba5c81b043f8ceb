/*
 * Fixed millisecond bounds for buffer settings, and a clamp into a range.
 */
package net.renvezo.homepodbridge

object BufferLimits {
    const val TIMING_MIN_MS = 10
    const val TIMING_MAX_MS = 2000
    const val RESERVE_MIN_MS = 0
    const val RESERVE_MAX_MS = 300
    const val CAPTURE_MIN_MS = 2
    const val CAPTURE_MAX_MS = 40

    const val DEDICATED_FRAMES = 22

    /**
     * The minimum wins when bounds cross: clamp(5, 10, 2) gives 10.
     */
    @JvmStatic
    fun clamp(value: Int, minimum: Int, maximum: Int): Int = maxOf(minimum, minOf(maximum, value))
}
