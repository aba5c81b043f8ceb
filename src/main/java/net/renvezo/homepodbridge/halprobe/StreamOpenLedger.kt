package net.renvezo.homepodbridge.halprobe

import java.io.IOException

/**
 * Records every stream open as BEGUN before its transaction, RECEIVED once the reply is read and
 * CLOSED after the stream is closed. Each change is written to the journal first and kept only
 * once the journal accepted it, so the journal always holds what this ledger reports. An entry
 * still BEGUN is an attempt whose reply is uncertain: the HAL may hold a stream nobody received.
 */
class StreamOpenLedger(private val journal: Journal, entries: List<Entry>) {
    fun interface Journal {
        @Throws(IOException::class)
        fun write(entries: List<Entry>)
    }

    enum class Phase { BEGUN, RECEIVED, CLOSED }

    data class Entry(private val configId: Int, private val input: Boolean, private val phase: Phase) {
        fun configId() = configId
        fun input() = input
        fun phase() = phase
    }

    private var entries: List<Entry> = entries.toList()

    @Synchronized
    fun begin(config: Int, input: Boolean) = commit(entries + Entry(config, input, Phase.BEGUN))

    @Synchronized
    fun received(config: Int) = move(config, Phase.BEGUN, Phase.RECEIVED)

    /** A stream whose reply was never read may still be closed, so BEGUN entries close too. */
    @Synchronized
    fun closed(config: Int) = move(config, null, Phase.CLOSED)

    @Synchronized
    fun allClosed() = entries.all { it.phase() == Phase.CLOSED }

    @Synchronized
    fun replyUncertain() = entries.any { it.phase() == Phase.BEGUN }

    @Synchronized
    fun attempted() = entries.isNotEmpty()

    private fun move(config: Int, from: Phase?, to: Phase) {
        // The newest open entry for the config is the one the current stream belongs to.
        val index = entries.indexOfLast {
            it.configId() == config && it.phase() != Phase.CLOSED && (from == null || it.phase() == from)
        }
        check(index >= 0) { "No open ledger entry for config $config" }
        commit(entries.toMutableList().also { it[index] = Entry(config, it[index].input(), to) })
    }

    private fun commit(next: List<Entry>) {
        journal.write(next)
        entries = next
    }
}
