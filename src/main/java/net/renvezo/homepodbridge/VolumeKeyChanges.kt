package net.renvezo.homepodbridge

import android.media.AudioManager

/**
 * Turns index changes of the claimed speaker into volume key steps for the receiver. The speaker
 * is held at the percent it had when claimed, so each change away from it is one step up or down.
 * A change counts only when a volume key press was seen within a 30 ms window of it: other
 * changes (the speaker put back, volume set by an app) are dropped. A change is decided once its
 * window has passed, since its key may be reported after it.
 */
class VolumeKeyChanges(initialPercent: Int) {
    private val held = initialPercent
    private val changes = ArrayDeque<Pair<Long, Int>>()
    private val keys = ArrayDeque<Long>()

    fun changed(index: Int, nowMs: Long) {
        if (index == held) return
        changes.addLast(nowMs to if (index > held) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER)
    }

    fun key(timeMs: Long) {
        keys.addLast(timeMs)
    }

    /** The key steps whose window has passed, oldest first, as AudioManager ADJUST_* directions. */
    fun drain(nowMs: Long): IntArray {
        val steps = ArrayList<Int>()
        while (changes.isNotEmpty() && changes.first().first <= nowMs - WINDOW_MS) {
            val (time, direction) = changes.removeFirst()
            // Each key press stands for one change at most.
            val keyIndex = keys.indexOfFirst { Math.abs(it - time) <= WINDOW_MS }
            if (keyIndex >= 0) {
                keys.removeAt(keyIndex)
                steps += direction
            }
        }
        // A key can still match a change made up to one window after it, decided one window later.
        keys.removeAll { it < nowMs - 2 * WINDOW_MS }
        return steps.toIntArray()
    }

    fun pendingKeys(): Boolean = changes.isNotEmpty() || keys.isNotEmpty()

    private companion object {
        const val WINDOW_MS = 30L
    }
}
