package net.renvezo.homepodbridge

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

internal object NowPlayingPosition {
    // Between position updates, the local projection keeps remote progress moving, while the
    // clamps ensure that a stale session cannot invent an excessive playback position.
    fun estimate(
        position: Long,
        updatedAt: Long,
        now: Long,
        speed: Float,
        playing: Boolean,
        duration: Long,
    ): Long {
        // A negative position means unknown and returns -1 without clamping.
        if (position < 0) return -1
        val projected = if (
            playing &&
            updatedAt > 0L &&
            now >= updatedAt &&
            speed.isFinite() &&
            speed > 0f
        ) {
            // Elapsed time and the projected advance are each capped at one day (86,400,000 ms).
            // For example, 10,000 ms elapsed at speed 1.5 adds 15,000 ms.
            val elapsed = (now - updatedAt).coerceAtMost(86_400_000)
            (elapsed.toDouble() * speed.toDouble()).toLong().coerceIn(0L, 86_400_000L)
        } else {
            0L
        }
        val estimated = position.coerceAtMost(86_400_000L) + projected
        return if (duration > 0) {
            estimated.coerceIn(0L, minOf(duration, 86_400_000L))
        } else {
            estimated.coerceIn(0L, 86_400_000L)
        }
    }
}
