/*
 * Checks two rule classes that need no screen. ReceiverRejection turns a native status pair into a
 * message that asks for compatibility settings, announces a last retry or reports a refusal, and
 * it can be saved and loaded again. OwnedAudioPath runs its route change and restore on an
 * executor the test controls, so the test decides when each queued step runs and what the route
 * reports.
 */
package net.renvezo.homepodbridge

import java.io.IOException
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun receiverRejectionsAskForSettingsRetryOrRefuseAndPersist() {
        val context = Hosts.context
        // Neither a null array nor a status of 0 counts as a rejection.
        assertEquals(ReceiverRejection.NONE, ReceiverRejection.fromNative(null))
        assertEquals(ReceiverRejection.NONE, ReceiverRejection.fromNative(intArrayOf(0, 1)))
        assertEquals("", ReceiverRejection.NONE.message(context, true))
        // Status 415 leads to the compatibility message, with the status shown in the text.
        val format = ReceiverRejection.fromNative(intArrayOf(415, 0))
        assertEquals(context.getString(R.string.receiver_request_compatibility, 415), format.message(context, true))
        // With 0 as its second element, 453 gives the last-retry message or the rejection message,
        // depending on the boolean passed to message.
        val busy = ReceiverRejection.fromNative(intArrayOf(453, 0))
        assertEquals(context.getString(R.string.receiver_request_last_retry, 453), busy.message(context, true))
        assertEquals(context.getString(R.string.receiver_request_rejected, 453), busy.message(context, false))
        // A 1 in the second element forces the rejection message whatever boolean message
        // receives.
        val final = ReceiverRejection.fromNative(intArrayOf(453, 1))
        assertEquals(context.getString(R.string.receiver_request_rejected, 453), final.message(context, true))
        // A saved rejection loads back equal and counts as terminal.
        final.save(context)
        assertEquals(final, ReceiverRejection.load(context))
        assertTrue(ReceiverRejection.load(context).terminal())
    }

    @Test fun ownedAudioPathReportsWhatTheRouteChangeGaveAndRestoresOnClose() {
        val operations = mutableListOf<String>()
        val queued = mutableListOf<Runnable>()
        val updates = mutableListOf<OwnedAudioPath.Update>()
        // The route lambda records each operation and returns the route's answer; a null route
        // throws IOException instead. The executor only queues, and 928 is the frame count that
        // appears in the operations and the report.
        fun path(route: String?) =
            OwnedAudioPath({ operations += it; route ?: throw IOException() }, Executor { queued += it }, { updates += it }, 928)
        // Runs queued work in FIFO order, including work queued while draining.
        fun drain() { while (queued.isNotEmpty()) queued.removeAt(0).run() }
        // Every path shares the same updates list, so this returns the newest state reported by
        // the path it just started.
        fun state(route: String?): OwnedAudioPath.State { path(route).start(); drain(); return updates.last().state() }

        // The answer "4096 -> 928" confirms the change. start reports CHECKING at once, and ACTIVE
        // follows only after drain runs the queued change.
        val confirmed = path("Owned latency window changed: 4096 -> 928;").apply { start(); drain() }
        assertEquals(listOf(OwnedAudioPath.State.CHECKING, OwnedAudioPath.State.ACTIVE), updates.map { it.state() })
        assertTrue(updates.last().report().startsWith("Device buffering of 928 frames"))
        // close queues the restore, so the operations are the change and then its restore.
        confirmed.close()
        drain()
        assertEquals(listOf("window-928", "restore-window-928"), operations)
        // An "UNAVAILABLE" answer and an IOException both leave the path STANDARD, while "MISSING"
        // requires recovery.
        assertEquals(OwnedAudioPath.State.STANDARD, state("UNAVAILABLE"))
        assertEquals(OwnedAudioPath.State.STANDARD, state(null))
        assertEquals(OwnedAudioPath.State.RECOVERY_REQUIRED, state("MISSING"))
        // Closed before the change runs: nothing is changed, restored or reported after CHECKING.
        operations.clear()
        updates.clear()
        // close runs before drain, so the change is still queued when the path closes.
        path("Owned latency window changed: 4096 -> 928;").apply { start(); close(); drain() }
        assertEquals(listOf(OwnedAudioPath.State.CHECKING), updates.map { it.state() })
        assertEquals(listOf<String>(), operations)
    }
}
