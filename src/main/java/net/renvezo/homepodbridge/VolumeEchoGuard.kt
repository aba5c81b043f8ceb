/*
 * Filters out a single expected hardware volume report that matches the clamped previous level
 * within 150 ms of an explicit change.
 */
package net.renvezo.homepodbridge

class VolumeEchoGuard {
    private var ignored = -1
    private var expiresAt = 0L

    fun explicitChange(previous: Int, requested: Int, nowMs: Long) {
        ignored = if (previous == requested) -1 else VolumePolicy.apply(previous)
        expiresAt = nowMs + 150
    }

    fun ignore(hardware: Int, nowMs: Long): Boolean {
        if (ignored < 0) return false
        // One-shot: any check consumes the expectation, whether or not it matched.
        val shouldIgnore = nowMs <= expiresAt && hardware == ignored
        ignored = -1
        return shouldIgnore
    }

    fun clear() {
        ignored = -1
    }
}
