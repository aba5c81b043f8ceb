package net.renvezo.homepodbridge.halprobe

import kotlin.jvm.JvmStatic

/**
 * The phone's own HAL timing at 44.1 kHz: a period of periodMs whole milliseconds (1..21) and an
 * owned reserve of reserveFrames frames (64..800). Invalid values throw IllegalArgumentException.
 */
class PhoneTiming(val periodMs: Int, val reserveFrames: Int) {
    init {
        require(periodMs in 1..21) { "periodMs" }
        require(reserveFrames in 64..800) { "reserveFrames" }
    }

    fun periodMs() = periodMs
    fun reserveFrames() = reserveFrames

    /** periodMs at 44.1 kHz rounded up to a multiple of 16 frames: 1 ms gives 48, 21 ms gives 928. */
    fun periodFrames(): Int = (periodMs * 441 + 159) / 160 * 16

    fun actualPeriodMs(): Double = periodFrames() * 1000.0 / 44_100.0

    fun reserveMs(): Double = reserveFrames * 1000.0 / 44_100.0

    /** The latency window the phone is prepared with: one period plus the owned reserve. */
    fun latencyWindowFrames(): Int = periodFrames() + reserveFrames

    /** Compares periodMs and reserveFrames only. */
    override fun equals(other: Any?) =
        other is PhoneTiming && periodMs == other.periodMs && reserveFrames == other.reserveFrames

    override fun hashCode() = periodMs * 31 + reserveFrames

    override fun toString() = "PhoneTiming[periodMs=$periodMs, reserveFrames=$reserveFrames]"

    companion object {
        /** The shortest period with the reserve of one such period: 2 ms (96 frames) and 96 frames. */
        @JvmStatic fun fastest() = PhoneTiming(2, 96)

        /** Stored values that are out of range give fastest(), so bad preferences cannot stop a load. */
        @JvmStatic fun fromStored(periodMs: Int, reserveFrames: Int): PhoneTiming =
            if (periodMs in 1..21 && reserveFrames in 64..800) PhoneTiming(periodMs, reserveFrames) else fastest()

        /**
         * The timing whose actual period is nearest to periodMs. Values outside the actual periods
         * of 1 and 21 ms, or a reserve outside 64..800, throw IllegalArgumentException.
         */
        @JvmStatic fun nearest(periodMs: Double, reserveFrames: Int): PhoneTiming {
            val candidates = (1..21).map { PhoneTiming(it, 96) }
            require(periodMs >= candidates.first().actualPeriodMs() && periodMs <= candidates.last().actualPeriodMs())
            val period = candidates.minByOrNull { Math.abs(it.actualPeriodMs() - periodMs) }!!.periodMs
            return PhoneTiming(period, reserveFrames)
        }
    }
}
