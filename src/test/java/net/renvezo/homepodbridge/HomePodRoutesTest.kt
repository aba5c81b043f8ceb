/*
 * Drives HomePodRoutes as the system media router does. bind wraps the provider's binder, sets the
 * calling uid to SYSTEM_UID and registers a Router stub that records route lists and session
 * notices. Each test starts CaptureService, makes a receiver known, waits for its id among the
 * routes and creates a session on it. One test follows that session's volume and release; the
 * other closes MainActivity and checks that the routes, the session and the connection remain.
 */
package net.renvezo.homepodbridge

import android.content.Intent
import android.media.IMediaRoute2ProviderService
import android.media.IMediaRoute2ProviderServiceCallback
import android.media.MediaRoute2ProviderInfo
import android.media.MediaRoute2ProviderService
import android.media.RouteDiscoveryPreference
import android.media.RoutingSessionInfo
import android.os.Looper
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneAudioRecord::class])
class HomePodRoutesTest {
    /** The system's media router, as the provider's binder callback sees it. */
    private class Router : IMediaRoute2ProviderServiceCallback.Stub() {
        /**
         * Route ids from the provider's latest update; each update replaces the whole list.
         */
        var routes = listOf<String>()
        var created: RoutingSessionInfo? = null
        var updated: RoutingSessionInfo? = null
        var released: RoutingSessionInfo? = null
        override fun notifyProviderUpdated(info: MediaRoute2ProviderInfo) { routes = info.routes.map { it.originalId } }
        override fun notifySessionCreated(requestId: Long, info: RoutingSessionInfo) { created = info }
        /**
         * An empty update keeps the previous session, so a wait on its volume never falls back to
         * null.
         */
        override fun notifySessionsUpdated(infos: List<RoutingSessionInfo>) { updated = infos.lastOrNull() ?: updated }
        override fun notifySessionReleased(info: RoutingSessionInfo) { released = info }
        /**
         * Any failed request fails the test at once, from inside the binder callback.
         */
        override fun notifyRequestFailed(requestId: Long, reason: Int) = error("request $requestId failed: $reason")
    }

    private val router = Router()

    /** The system binds the route service and registers its router. */
    private fun bind(): Pair<ServiceController<HomePodRoutes>, IMediaRoute2ProviderService> {
        val provider = Robolectric.buildService(HomePodRoutes::class.java).create()
        val system = IMediaRoute2ProviderService.Stub.asInterface(
            provider.get().onBind(Intent(MediaRoute2ProviderService.SERVICE_INTERFACE)))
        // Set before setCallback, so the registration appears to come from the system uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID)
        system.setCallback(router)
        return provider to system
    }

    @Test fun routeSessionIsCreatedTakesVolumeAndIsReleased() {
        Hosts.phone()
        Robolectric.buildService(CaptureService::class.java, Hosts.captureIntent()).create().startCommand(0, 1)
        val receiver = Hosts.receiver()
        BridgeState.receivers = listOf(receiver)
        val (provider, system) = bind()
        // The provider is told of the change by hand. The wait shows the receiver placed in
        // BridgeState above reaching the router's routes.
        provider.get().changed()
        Hosts.await { receiver.id() in router.routes }

        system.requestCreateSession(7, BridgeState.MUSIC, receiver.id(), null)
        Hosts.await { router.created != null }
        val session = router.created!!
        assertTrue(BridgeState.connected)

        // Volume 40 has to reach three places: the updated session, BridgeState.volume and the
        // native sender's diagnostic text.
        system.setSessionVolume(8, session.id, 40)
        Hosts.await { router.updated?.volume == 40 }
        assertEquals(40, BridgeState.volume)
        assertTrue(NativeSender.diagnostic()!!.contains("volume=40"))

        system.releaseSession(9, session.id)
        Hosts.await { router.released != null }
        assertNull(BridgeState.selected)
    }

    @Test fun closingTheAppKeepsTheSwitcherRoutesAndItsLiveSession() {
        Hosts.phone()
        val capture = Robolectric.buildService(CaptureService::class.java, Hosts.captureIntent()).create().startCommand(0, 1)
        // The app opens before the system binds the route service and asks it for routes.
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val (provider, system) = bind()
        // Requests HomePodRoutes.FEATURE with active scan before the announcement, so the route
        // here comes from live discovery rather than a preset receiver list.
        system.updateDiscoveryPreference(RouteDiscoveryPreference.Builder(listOf(HomePodRoutes.FEATURE), true).build())
        shadowOf(Looper.getMainLooper()).idle()
        announce(Hosts.context, "A0B1C2D3E4F5@Kitchen")
        val route = "homepod-a0b1c2d3e4f5"
        Hosts.await { router.routes == listOf(route) }
        system.requestCreateSession(7, BridgeState.MUSIC, route, null)
        Hosts.await { router.created != null }

        // Pause, stop and destroy stand for the app closing. The route list, the unreleased
        // session and the connection must all outlive it.
        app.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(route), router.routes)
        assertNull(router.released)
        assertTrue(BridgeState.connected)
        provider.destroy()
        capture.destroy()
    }
}
