/*
 * Runs the SystemUI side of the bridge in one process. XposedHost.systemUi() runs before each
 * test, and two shadows make AudioRecord reads return whole blocks and give registered audio
 * policies a registration. The tests follow a media route transfer through the SystemRouteTransfer
 * hook into HomePodRoutes' routing session, and the binder protocol SystemAudioBridge answers.
 * They also check FirstUnlockGate's once-only start, how VolumeKeyChanges pairs index changes with
 * key presses, and how DexSymbols gets ready after a SystemUI package update.
 */
package net.renvezo.homepodbridge

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiopolicy.AudioPolicy
import android.media.IMediaRoute2ProviderService
import android.media.IMediaRoute2ProviderServiceCallback
import android.media.MediaRoute2Info
import android.media.MediaRoute2ProviderInfo
import android.media.MediaRoute2ProviderService
import android.media.MediaRouter2Manager
import android.media.RoutingSessionInfo
import android.net.Uri
import android.os.Binder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import java.io.DataInputStream
import net.renvezo.homepodbridge.XposedHost.Companion.SYSTEM_UI
import net.renvezo.homepodbridge.compat.DexKitPackageReceiver
import net.renvezo.homepodbridge.compat.DexSymbols
import net.renvezo.homepodbridge.hook.Hooks
import net.renvezo.homepodbridge.startup.FirstUnlockGate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayingAudioRecord::class, RegisteringAudioManager::class])
class SystemUiSideTest {
    @Before fun phone() = XposedHost.systemUi()

    @Test fun transferToABridgeRouteSelectsItAndTransferAwayStopsIt() {
        Hosts.phone()
        // A started capture, with consent given, is what the bridge route needs before a session
        // can play.
        Robolectric.buildService(CaptureService::class.java, Hosts.captureIntent()).create().startCommand(0, 1)
        val receiver = Hosts.receiver()
        // HomePodRoutes builds its routes from BridgeState.receivers, so this receiver becomes the
        // route the transfer picks.
        BridgeState.receivers = listOf(receiver)
        val routes = Robolectric.buildService(HomePodRoutes::class.java).create().get()
        // Binding with the provider-service action returns the binder the platform would talk to.
        val system = IMediaRoute2ProviderService.Stub.asInterface(routes.onBind(Intent(MediaRoute2ProviderService.SERVICE_INTERFACE)))
        var created: RoutingSessionInfo? = null
        var released: RoutingSessionInfo? = null
        // The callback is set while the calling uid is the system's; after that, calls run as
        // SystemUI's uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID)
        system.setCallback(object : IMediaRoute2ProviderServiceCallback.Stub() {
            override fun notifyProviderUpdated(info: MediaRoute2ProviderInfo) {}
            override fun notifySessionCreated(requestId: Long, info: RoutingSessionInfo) { created = info }
            override fun notifySessionsUpdated(infos: List<RoutingSessionInfo>) {}
            override fun notifySessionReleased(info: RoutingSessionInfo) { released = info }
            // Any failed request fails the test at once.
            override fun notifyRequestFailed(requestId: Long, reason: Int) = error("request failed: $reason")
        })
        ShadowBinder.setCallingUid(XposedHost.SYSTEM_UI_UID)

        val host = XposedHost(ApplicationInfo())
        // The hooks are placed through host, and host.call below invokes methods through them.
        Hooks.attach(host)
        SystemRouteTransfer.context = XposedHost.systemUiContext()
        SystemRouteTransfer.install(MediaRouter2Manager::class.java)
        // The AIRPLAY feature under the app's package marks this route as the bridge's; the
        // speaker route below has only FEATURE_LIVE_AUDIO.
        val route = MediaRoute2Info.Builder(receiver.id(), receiver.name()).addFeature("${RootProtocol.PACKAGE}.AIRPLAY").build()
        val transfer = MediaRouter2Manager::class.java.getMethod("transfer", String::class.java, MediaRoute2Info::class.java, UserHandle::class.java)
        host.call(transfer, XposedHost.routeManager(), BridgeState.MUSIC, route, Process.myUserHandle())
        // The session is created asynchronously, so the test waits for the callback.
        Hosts.await { created != null }
        // The created session selects the receiver's route and names the music package as its
        // client.
        assertTrue(receiver.id() in created!!.selectedRoutes.single())
        assertEquals(BridgeState.MUSIC, created!!.clientPackageName)
        // A transfer back to the phone ends the bridge's session with "stop", then goes on to the
        // platform's transfer (which fails here: there is no media router service).
        val speaker = MediaRoute2Info.Builder("speaker", "Phone").addFeature(MediaRoute2Info.FEATURE_LIVE_AUDIO).build()
        // runCatching absorbs the platform transfer's failure, so the test can go on to wait for
        // the release.
        runCatching { host.call(transfer, XposedHost.routeManager(), BridgeState.MUSIC, speaker, Process.myUserHandle()) }
        Hosts.await { released != null }
    }

    @Test fun bridgeRefusesOtherCallersAndAnswersTheAppsOpenTimingAndClose() {
        Hosts.phone()
        // SystemUI holds the permission its audio policies need.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MODIFY_AUDIO_ROUTING")
        // Called as RootConnector calls it, but kept out of RootConnector so that no other capture
        // in this test process can reach it.
        val bridge = SystemAudioBridge(XposedHost.systemUiContext(), XposedHost.MODULE_APK)
        val lifetime = Binder()
        // Each call writes the interface token, the lifetime binder and then the call's own
        // arguments. readException rethrows an exception the bridge wrote into the reply, which is
        // how the SecurityException reaches assertThrows.
        fun call(code: Int, write: Parcel.() -> Unit = {}): Parcel {
            val data = Parcel.obtain().apply { writeInterfaceToken(RootProtocol.DESCRIPTOR); writeStrongBinder(lifetime); write() }
            return Parcel.obtain().also { bridge.transact(code, data, it, 0); it.readException() }
        }
        ShadowBinder.setCallingUid(10_500)
        // A caller of another uid is refused, even for timing.
        assertThrows(SecurityException::class.java) { call(RootProtocol.CAPTURE_TIMING) }
        ShadowBinder.setCallingUid(Process.myUid())
        val opened = call(RootProtocol.OPEN_TIMED) { writeString(BridgeState.MUSIC); writeBoolean(false); writeInt(10); writeBoolean(false) }
        // The reply holds the pipe's descriptor first and then a non-empty registration string,
        // and they are read in that order.
        val pipe = ParcelFileDescriptor.CREATOR.createFromParcel(opened)
        assertTrue(opened.readString()!!.isNotEmpty())
        // Timing stays null until the capture has produced some, so the test polls while idling
        // the looper.
        Hosts.await { call(RootProtocol.CAPTURE_TIMING).createLongArray() != null }
        // CLOSE ends the capture tied to this lifetime binder.
        call(RootProtocol.CLOSE)
        // Robolectric's pipe is a file, so it holds what the capture wrote: the timed pipe's
        // 16-byte headers with PcmPipe's magic, then PCM.
        assertEquals(PcmPipe.MAGIC, DataInputStream(ParcelFileDescriptor.AutoCloseInputStream(pipe)).use { it.readInt() })
        // After CLOSE there is no timing for this lifetime.
        assertNull(call(RootProtocol.CAPTURE_TIMING).createLongArray())
    }

    @Test fun startUpWaitsForTheFirstUnlockAndRunsOnce() {
        val users = shadowOf(Hosts.context.getSystemService(UserManager::class.java))
        // While the user is locked, run only waits and the action does not run.
        users.setUserUnlocked(false)
        var runs = 0
        FirstUnlockGate().run(Hosts.context) { runs++ }
        assertEquals(0, runs)
        users.setUserUnlocked(true)
        // Two unlock broadcasts still run the action just once.
        repeat(2) { Hosts.context.sendBroadcast(Intent(Intent.ACTION_USER_UNLOCKED)) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, runs)
        // A new gate on an unlocked user runs the action at once, without a broadcast.
        FirstUnlockGate().run(Hosts.context) { runs++ }
        assertEquals(2, runs)
    }

    @Test fun indexChangesWithAKeyPressBecomeKeySteps() {
        // The keys object starts from index 50. Every change and key is recorded before the first
        // drain, and each drain returns the steps due by the time it is given.
        val keys = VolumeKeyChanges(50)
        keys.changed(55, 1_000)
        keys.key(1_005)
        // The speaker put back, and a change no key made, are no steps.
        keys.changed(50, 1_010)
        keys.changed(40, 1_200)
        keys.key(1_400)
        keys.changed(45, 1_420)
        // Nothing is due at 1,020. By 1,300 the raise paired with the 1,005 key comes out, and the
        // 1,400 key is still pending.
        assertArrayEquals(intArrayOf(), keys.drain(1_020))
        assertArrayEquals(intArrayOf(AudioManager.ADJUST_RAISE), keys.drain(1_300))
        assertTrue(keys.pendingKeys())
        // The change at 1,420 after the 1,400 key comes out at 1,500 as a lower, and that leaves
        // no key pending.
        assertArrayEquals(intArrayOf(AudioManager.ADJUST_LOWER), keys.drain(1_500))
        assertFalse(keys.pendingKeys())
    }

    @Test fun systemUiUpdateReachesTheProfileProviderAndPreparesTheSymbols() {
        val packages = shadowOf(Hosts.context.packageManager)
        // The SystemUI package starts at version code 35, and preparation does not complete on
        // that version.
        packages.installPackage(PackageInfo().apply { packageName = SYSTEM_UI; longVersionCode = 35 })
        var prepared = false
        DexSymbols.whenPrepared(XposedHost.systemUiContext(), true) { prepared = true }
        assertFalse(prepared)
        packages.installPackage(PackageInfo().apply { packageName = SYSTEM_UI; longVersionCode = 36 })
        val receiver = DexKitPackageReceiver()
        // A replace broadcast for some other package leaves the symbols unprepared.
        receiver.onReceive(Hosts.context, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(prepared)
        // Only a replace broadcast for SystemUI, after its version changed to 36, leads to the
        // prepared callback.
        receiver.onReceive(Hosts.context, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:$SYSTEM_UI")))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(prepared)
    }
}

/** The phone plays: each read of a capture returns a full block (of silence), at most every 5 ms. */
@Implements(AudioRecord::class)
class PlayingAudioRecord : PhoneAudioRecord() {
    @Implementation
    fun native_read_in_direct_buffer(buffer: Any, sizeInBytes: Int, isBlocking: Boolean): Int {
        // Each read takes at least 5 ms and reports the full size, leaving the buffer as it was
        // (silence).
        Thread.sleep(5)
        return sizeInBytes
    }
}

/** The audio service names a registered policy, as the platform's registerAudioPolicy does. */
@Implements(AudioManager::class)
class RegisteringAudioManager : ShadowAudioManager() {
    @Implementation
    override fun registerAudioPolicy(audioPolicy: Any): Int =
        super.registerAudioPolicy(audioPolicy).also { (audioPolicy as AudioPolicy).setRegistration("policy-1") }
}
