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
        assertEquals(ReceiverRejection.NONE, ReceiverRejection.fromNative(null))
        assertEquals(ReceiverRejection.NONE, ReceiverRejection.fromNative(intArrayOf(0, 1)))
        assertEquals("", ReceiverRejection.NONE.message(context, true))
        val format = ReceiverRejection.fromNative(intArrayOf(415, 0))
        assertEquals(context.getString(R.string.receiver_request_compatibility, 415), format.message(context, true))
        val busy = ReceiverRejection.fromNative(intArrayOf(453, 0))
        assertEquals(context.getString(R.string.receiver_request_last_retry, 453), busy.message(context, true))
        assertEquals(context.getString(R.string.receiver_request_rejected, 453), busy.message(context, false))
        val final = ReceiverRejection.fromNative(intArrayOf(453, 1))
        assertEquals(context.getString(R.string.receiver_request_rejected, 453), final.message(context, true))
        final.save(context)
        assertEquals(final, ReceiverRejection.load(context))
        assertTrue(ReceiverRejection.load(context).terminal())
    }

    @Test fun ownedAudioPathReportsWhatTheRouteInspectionFound() {
        fun states(backend: OwnedAudioPath.Backend, close: Boolean = false): List<OwnedAudioPath.State> {
            val updates = mutableListOf<OwnedAudioPath.State>()
            val queued = mutableListOf<Runnable>()
            val path = OwnedAudioPath(backend, Executor { queued += it }, { updates += it.state() }, 928)
            path.start()
            if (close) path.close()
            queued.forEach(Runnable::run)
            return updates
        }
        val route = " - AudioDeviceAddress{id: 0:ap:1mixp:2}: Input open, active, refcount: 1"
        assertEquals(listOf(OwnedAudioPath.State.CHECKING, OwnedAudioPath.State.ACTIVE), states({ route }))
        assertEquals(listOf(OwnedAudioPath.State.CHECKING, OwnedAudioPath.State.RECOVERY_REQUIRED), states({ "" }))
        assertEquals(listOf(OwnedAudioPath.State.CHECKING, OwnedAudioPath.State.STANDARD), states({ throw IOException() }))
        assertEquals(listOf(OwnedAudioPath.State.CHECKING), states({ route }, close = true))
    }
}
