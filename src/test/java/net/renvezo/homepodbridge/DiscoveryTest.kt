/*
 * Checks how Discovery and Receiver.from turn RAOP announcements into receivers. The first test
 * starts discovery and feeds two found services to its single browse listener. It then idles the
 * main looper so resolution callbacks exist and answers each resolve; only Kitchen, with its
 * private IPv4 address, reaches BridgeState.receivers. The second test calls Receiver.from
 * directly, with one bad input at a time.
 */
package net.renvezo.homepodbridge

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    /**
     * Builds a resolved announcement with tp=UDP and cn=0,1,2,3 already set, so that only the name
     * and the addresses differ between services.
     */
    private fun service(name: String, vararg hosts: String) = NsdServiceInfo().apply {
        serviceName = name
        serviceType = "_raop._tcp."
        port = 7000
        hostAddresses = hosts.map(InetAddress::getByName)
        setAttribute("tp", "UDP")
        setAttribute("cn", "0,1,2,3")
    }

    @Test fun findsTheUsableOfTwoReceivers() {
        Discovery.forBridge(Hosts.context).start()
        val nsd = shadowOf(Hosts.context.getSystemService(NsdManager::class.java))
        val kitchen = service("AABBCCDDEEFF@Kitchen", "fe80::1", "192.168.1.20")
        val remote = service("112233445566@Office", "203.0.113.7")
        val listener = nsd.getDiscoveryListeners("_raop._tcp.")!!.single()
        listOf(kitchen, remote).forEach(listener::onServiceFound)
        // Idling lets Discovery react to the two finds and register the service-info callbacks
        // that the next lines look up.
        shadowOf(Looper.getMainLooper()).idle()
        nsd.getServiceInfoCallbacks(kitchen)!!.single().onServiceUpdated(kitchen)
        nsd.getServiceInfoCallbacks(remote)!!.single().onServiceUpdated(remote)

        val found = BridgeState.receivers.single()
        // Kitchen keeps its IPv4 address rather than fe80::1. The id is the device id in lower
        // case after "homepod-", and the device id is given back as colon-separated pairs.
        assertEquals(listOf("homepod-aabbccddeeff", "Kitchen", "192.168.1.20", 7000, "AA:BB:CC:DD:EE:FF"),
            listOf(found.id(), found.name(), found.host(), found.port(), found.deviceId()))
    }

    @Test fun receiversNeedALocalAddressADeviceIdUdpAndPcm() {
        val local = InetAddress.getByName("10.0.0.2")
        assertEquals("homepod-aabbccddeeff", Receiver.from("aabbccddeeff@Den", local, 7000, mapOf())!!.id())
        // Each null comes from a single flaw: no device id before '@', port 0, tp=TCP, or a cn
        // list of only 2,3. An empty attribute map still passes.
        assertNull(Receiver.from("Den", local, 7000, mapOf()))
        assertNull(Receiver.from("AABBCCDDEEFF@Den", local, 0, mapOf()))
        assertNull(Receiver.from("AABBCCDDEEFF@Den", local, 7000, mapOf("tp" to "TCP".toByteArray())))
        assertNull(Receiver.from("AABBCCDDEEFF@Den", local, 7000, mapOf("cn" to "2,3".toByteArray())))
        // The device id's case does not matter, since both spellings build equal receivers.
        assertEquals(Receiver.from("aabbccddeeff@Den", local, 7000, mapOf()), Receiver.from("AABBCCDDEEFF@Den", local, 7000, mapOf()))
    }
}
