/*
 * Checks the entry points of SystemBridgeProvider.call. ShadowBinder sets the calling uid each
 * call sees, and only the uid given to the installed com.android.systemui package is accepted.
 * From that uid the provider takes select, stop and register, and it refuses a select whose route
 * is not the receiver's id.
 */
package net.renvezo.homepodbridge

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class SystemBridgeProviderTest {
    /**
     * Creates the provider and attaches it under RootProtocol.AUTHORITY.
     */
    private val provider = Robolectric.setupContentProvider(SystemBridgeProvider::class.java, RootProtocol.AUTHORITY)

    @Before fun systemUi() {
        // Gives com.android.systemui the uid the tests then call with.
        shadowOf(Hosts.context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.systemui"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.systemui"; uid = SYSTEM_UI }
        })
    }

    @Test fun refusesOtherCallersAndAcceptsSelectAndStopFromSystemUi() {
        val selection = Bundle().apply {
            putString("source", BridgeState.MUSIC)
            putString("route", Hosts.receiver().id())
        }
        ShadowBinder.setCallingUid(10_500)
        // Any other uid fails with SecurityException before the method is looked at.
        assertThrows(SecurityException::class.java) { provider.call("select", null, selection) }
        ShadowBinder.setCallingUid(SYSTEM_UI)
        assertTrue(provider.call("select", null, selection).getBoolean("accepted"))
        assertTrue(provider.call("stop", null, null).getBoolean("accepted"))
        // Changing only the route to an id that is not the receiver's gets
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            provider.call("select", null, Bundle(selection).apply { putString("route", "elsewhere") })
        }
    }

    @Test fun registersTheBridgeSystemUiHandsIn() {
        ShadowBinder.setCallingUid(SYSTEM_UI)
        provider.call("register", null, Bundle().apply { putBinder("bridge", FakeBridge()) })
        // A bridge handed in under "bridge" is what makes RootConnector report itself available.
        assertTrue(RootConnector.available())
    }

    private companion object {
        const val SYSTEM_UI = 10_077
    }
}
