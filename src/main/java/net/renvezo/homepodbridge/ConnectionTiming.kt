package net.renvezo.homepodbridge

import java.util.function.LongSupplier

// Records the first timestamp of each connection stage; the clock is
// injectable so the bookkeeping does not depend on OS time.
class ConnectionTiming(private val clock: LongSupplier = LongSupplier { System.nanoTime() }) {
    enum class Stage {
        SELECTED, WORKER, NETWORK, CAPTURE, SENDER, AUTHENTICATED, READY,
    }

    // -1 marks a stage not yet reached.
    private val times = LongArray(Stage.entries.size) { -1L }

    init {
        mark(Stage.SELECTED)
    }

    @Synchronized
    fun mark(stage: Stage) {
        markAt(stage, clock.asLong)
    }

    // Keeps only the first positive timestamp per stage, and none earlier
    // than SELECTED.
    @Synchronized
    fun markAt(stage: Stage, at: Long) {
        if (times[stage.ordinal] >= 0 || at <= 0) return
        // A later mark cannot precede SELECTED, which is set at construction.
        if (times[Stage.SELECTED.ordinal] >= 0 && at < times[Stage.SELECTED.ordinal]) return
        times[stage.ordinal] = at
    }

    @Synchronized
    fun micros(from: Stage, to: Stage): Long {
        val start = times[from.ordinal]
        val end = times[to.ordinal]
        // Converts nanoseconds to microseconds: 1_000_000 to 3_500_000 gives 2500. Returns -1 if
        // either stage is missing or out of order.
        return if (start >= 0 && end >= start) (end - start) / 1000L else -1L
    }

    @Synchronized
    fun summary(): String {
        return "connectionTimingMs queue=${ms(Stage.SELECTED, Stage.WORKER)} " +
            "network=${ms(Stage.WORKER, Stage.NETWORK)} capture=${ms(Stage.NETWORK, Stage.CAPTURE)} " +
            "handshake=${ms(Stage.SENDER, Stage.AUTHENTICATED)} total=${ms(Stage.SELECTED, Stage.READY)}"
    }

    // Truncates, so 2500 µs gives 2 ms. A -1 for a missing stage passes through.
    private fun ms(from: Stage, to: Stage): Long = micros(from, to).let { if (it < 0) -1L else it / 1000L }
}
