/*
 * Fixed-capacity store of 16-bit samples shared between the recording thread and exporters, with
 * every mutation under the instance lock. append accepts data only until finish or clear; snapshot
 * returns a copy only after finish and before clear, and clear zeroes the array permanently.
 */
package net.renvezo.homepodbridge

class AcousticRecording(capacity: Int) {
    private val samples = ShortArray(capacity.also { require(it > 0) })
    private var count = 0
    private var finished = false
    private var cleared = false

    @Synchronized fun count(): Int = count
    fun capacity(): Int = samples.size

    fun append(source: ShortArray, length: Int): Boolean = synchronized(this) {
        if (cleared || finished) return false
        // length must fit the source and the space left; an oversized append throws instead of
        // truncating.
        require(length in 0..source.size && length <= samples.size - count)
        System.arraycopy(source, 0, samples, count, length)
        count += length
        true
    }

    @Synchronized fun finish() {
        finished = true
    }

    /**
     * The copy covers only the count samples written so far.
     */
    @Synchronized fun snapshot(): ShortArray? = if (finished && !cleared) samples.copyOf(count) else null

    @Synchronized fun clear() {
        cleared = true
        samples.fill(0)
        count = 0
    }
}
