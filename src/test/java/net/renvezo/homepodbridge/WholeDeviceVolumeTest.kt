/*
 * Runs a whole-device capture end to end under Robolectric and checks that volume changes from
 * SystemUI reach the native sender. It saves the whole-device setting, installs a SystemUI package
 * with its uid, registers a FakeBridge, starts CaptureService and waits for the receiver selection
 * to report. It then finds the volume-endpoint call the bridge recorded and transacts on the
 * callback binder from that call, as SystemUI would. A set to 30 followed by one raise must show
 * up in NativeSender's diagnostic and leave BridgeState.volume at 31.
 */
package net.renvezo.homepodbridge

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.os.IBinder
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneAudioRecord::class])
class WholeDeviceVolumeTest {
    @Test fun systemUiVolumeReachesTheSenderWhileConnectedWholeDevice() {
        Hosts.phone()
        Hosts.mediaSessions()
        // The setting is written before the service is built, so it is already stored when the
        // service starts.
        StreamSettings.load(Hosts.context).withWholeDevice(true).save(Hosts.context)
        // SystemUI is installed with the same uid that is later set as the binder calling uid, so
        // the package and the caller agree.
        shadowOf(Hosts.context.packageManager).installPackage(PackageInfo().apply {
            packageName = XposedHost.SYSTEM_UI
            applicationInfo = ApplicationInfo().apply { packageName = XposedHost.SYSTEM_UI; uid = XposedHost.SYSTEM_UI_UID }
        })
        val bridge = FakeBridge()
        RootConnector.register(bridge)
        val controller = Robolectric.buildService(CaptureService::class.java, Hosts.captureIntent()).create().startCommand(0, 1)
        val service = controller.get()
        var ready: Boolean? = null
        // The callback's Boolean may be true or false; ready only stops being null once select has
        // answered, and that is what await polls for.
        service.select(Hosts.receiver()) { ready = it }
        Hosts.await { ready != null }

        // Connected whole-device, the remote session hands its callback to SystemUI's bridge for
        // this capture's lifetime; SystemVolumeEndpoint then calls it as below.
        val endpoint = bridge.calls.single { it[0] == RootProtocol.VOLUME_ENDPOINT }
        // The endpoint call carries the service's lifetime as its second argument and the callback
        // binder as its third.
        assertEquals(service.lifetime(), endpoint[1])
        // Each call writes the callback's interface token and one int into a fresh parcel, sends
        // it one-way with no reply parcel, then recycles it.
        fun systemUi(code: Int, value: Int) = Parcel.obtain().run {
            writeInterfaceToken(RootProtocol.VOLUME_CALLBACK)
            writeInt(value)
            (endpoint[2] as IBinder).transact(code, this, null, IBinder.FLAG_ONEWAY)
            recycle()
        }
        ShadowBinder.setCallingUid(XposedHost.SYSTEM_UI_UID)
        systemUi(RootProtocol.SET_VOLUME, 30)
        Hosts.await { "volume=30 " in NativeSender.diagnostic()!! }
        // Starting from 30, a single ADJUST_RAISE is expected to land on 31.
        systemUi(RootProtocol.ADJUST_VOLUME, AudioManager.ADJUST_RAISE)
        Hosts.await { "volume=31 " in NativeSender.diagnostic()!! }
        // After the raise, BridgeState agrees with what the sender reported.
        assertEquals(31, BridgeState.volume)
        controller.destroy()
    }
}
