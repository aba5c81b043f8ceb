/*
 * Checks StreamOpenLedger. The ledger follows each config's stream-open attempt from BEGUN through
 * an optional received reply to CLOSED, and hands the full entry list to its Journal on every
 * change. The fake journal stores each write as "config:input:PHASE" strings, or throws
 * IOException while failing is set. The tests show that begin writes before the transaction, that
 * a failed write leaves the ledger's state as it was, and that a ledger rebuilt from a BEGUN entry
 * stays uncertain.
 */
package net.renvezo.homepodbridge.halprobe

import java.io.IOException
import net.renvezo.homepodbridge.halprobe.StreamOpenLedger.Phase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamOpenLedgerTest {
    private val written = ArrayList<List<String>>()
    private var failing = false
    /**
     * Each write receives every entry, not just the changed one, as the two-entry write further
     * down shows.
     */
    private val journal = StreamOpenLedger.Journal { entries ->
        if (failing) throw IOException("disk full")
        written += entries.map { "${it.configId()}:${it.input()}:${it.phase().name}" }
    }

    @Test fun eachPhaseIsJournalledAndAClosedLedgerIsCertain() {
        val ledger = StreamOpenLedger(journal, emptyList())
        assertTrue(ledger.allClosed())
        assertFalse(ledger.attempted())
        ledger.begin(7, true)
        // Written before the transaction: the attempt is already on record and uncertain.
        assertEquals(listOf("7:true:BEGUN"), written.last())
        assertTrue(ledger.replyUncertain())
        // Recording the reply clears the uncertainty, but the stream still counts as open until
        // closed.
        ledger.received(7)
        assertFalse(ledger.replyUncertain())
        assertFalse(ledger.allClosed())
        ledger.closed(7)
        assertEquals(listOf("7:true:CLOSED"), written.last())
        assertTrue(ledger.allClosed())
        assertTrue(ledger.attempted())
    }

    @Test fun aReplyNeverRecordedStaysUncertainButCanStillClose() {
        val ledger = StreamOpenLedger(journal, listOf(StreamOpenLedger.Entry(3, false, Phase.CLOSED)))
        ledger.begin(5, true)
        failing = true
        // The journal write fails, so the received state is not applied.
        assertThrows(IOException::class.java) { ledger.received(5) }
        // The journal still says BEGUN, and so does the ledger.
        assertTrue(ledger.replyUncertain())
        failing = false
        ledger.closed(5)
        // The pre-existing entry 3 is written again, ahead of entry 5.
        assertEquals(listOf("3:false:CLOSED", "5:true:CLOSED"), written.last())
        assertTrue(ledger.allClosed())
        // Closing ends the uncertainty even though the reply was never recorded.
        assertTrue(ledger.replyUncertain().not())
    }

    @Test fun aFailedJournalWriteBeforeTheTransactionRecordsNoAttempt() {
        val ledger = StreamOpenLedger(journal, emptyList())
        failing = true
        // A begin whose write fails leaves no entry. The later received call for config 9
        // therefore has nothing begun and throws IllegalStateException.
        assertThrows(IOException::class.java) { ledger.begin(9, false) }
        assertFalse(ledger.attempted())
        failing = false
        assertThrows(IllegalStateException::class.java) { ledger.received(9) }
    }

    @Test fun aLedgerRebuiltFromAJournalKeepsItsUncertainty() {
        // Phase.valueOf rebuilds the phase from its stored name, as reading a journal back would.
        val ledger = StreamOpenLedger(journal, listOf(StreamOpenLedger.Entry(4, true, Phase.valueOf("BEGUN"))))
        assertTrue(ledger.attempted())
        assertTrue(ledger.replyUncertain())
        assertFalse(ledger.allClosed())
    }
}
