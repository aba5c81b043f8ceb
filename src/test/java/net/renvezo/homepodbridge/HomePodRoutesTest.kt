package net.renvezo.homepodbridge

import android.content.Intent
import android.media.IMediaRoute2ProviderService
import android.media.IMediaRoute2ProviderServiceCallback
import android.media.MediaRoute2ProviderInfo
import android.media.MediaRoute2ProviderService
import android.media.RoutingSessionInfo
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneAudioRecord::class])
class HomePodRoutesTest {
    /** The system's media router, as the provider's binder callback sees it. */
    private class Router : IMediaRoute2ProviderServiceCallback.Stub() {
        val routes = mutableListOf<String>()
        var created: RoutingSessionInfo? = null
        var updated: RoutingSessionInfo? = null
        var released: RoutingSessionInfo? = null
        override fun notifyProviderUpdated(info: MediaRoute2ProviderInfo) { routes.addAll(info.routes.map { it.originalId }) }
        override fun notifySessionCreated(requestId: Long, info: RoutingSessionInfo) { created = info }
        override fun notifySessionsUpdated(infos: List<RoutingSessionInfo>) { updated = infos.lastOrNull() ?: updated }
        override fun notifySessionReleased(info: RoutingSessionInfo) { released = info }
        override fun notifyRequestFailed(requestId: Long, reason: Int) = error("request $requestId failed: $reason")
    }

    @Test fun routeSessionIsCreatedTakesVolumeAndIsReleased() {
        Hosts.phone()
        Robolectric.buildService(CaptureService::class.java, Hosts.captureIntent()).create().startCommand(0, 1)
        val receiver = Hosts.receiver()
        BridgeState.receivers = listOf(receiver)
        val provider = Robolectric.buildService(HomePodRoutes::class.java).create().get()
        val system = IMediaRoute2ProviderService.Stub.asInterface(
            provider.onBind(Intent(MediaRoute2ProviderService.SERVICE_INTERFACE)))
        val router = Router()
        ShadowBinder.setCallingUid(Process.SYSTEM_UID)
        system.setCallback(router)
        provider.changed()
        Hosts.await { receiver.id() in router.routes }

        system.requestCreateSession(7, BridgeState.MUSIC, receiver.id(), null)
        Hosts.await { router.created != null }
        val session = router.created!!
        assertTrue(BridgeState.connected)

        system.setSessionVolume(8, session.id, 40)
        Hosts.await { router.updated?.volume == 40 }
        assertEquals(40, BridgeState.volume)
        assertTrue(NativeSender.diagnostic()!!.contains("volume=40"))

        system.releaseSession(9, session.id)
        Hosts.await { router.released != null }
        assertNull(BridgeState.selected)
    }
}
