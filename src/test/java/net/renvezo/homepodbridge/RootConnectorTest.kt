/*
 * Checks the app's side of the root protocol by registering a FakeBridge with RootConnector; the
 * fake records each call it receives as a list that starts with the RootProtocol code. Each test
 * registers a new fake first, so later RootConnector calls reach that fake and its calls list
 * holds only that test's traffic.
 */
package net.renvezo.homepodbridge

import android.os.Binder
import android.os.ParcelFileDescriptor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RootConnectorTest {
    @Test fun openIsAnsweredByTheBridgeWithAPipeAndRegistration() {
        val bridge = FakeBridge()
        RootConnector.register(bridge)
        val lifetime = Binder()
        val settings = StreamSettings(true, 150, 10, 1500, lowLatency = true)
        val input = RootConnector.open("com.example.player", lifetime, settings, false)
        // One OPEN_TIMED call carries the lifetime binder and the package, followed by values
        // RootConnector derives from the settings.
        assertEquals(listOf(RootProtocol.OPEN_TIMED, lifetime, "com.example.player", true, 2, true), bridge.calls.single())
        // The registration string and the timed flag come from the bridge's reply, not from the
        // settings.
        assertEquals("0:ap:1mixp:2", input.registration())
        assertTrue(input.timed())
        // Bytes written into the fake's write end come out of input.pipe(). Closing the write end
        // ends the stream, which is what lets readBytes return.
        ParcelFileDescriptor.AutoCloseOutputStream(bridge.writeEnd).use { it.write(byteArrayOf(1, 2, 3, 4)) }
        ParcelFileDescriptor.AutoCloseInputStream(input.pipe()).use { assertArrayEquals(byteArrayOf(1, 2, 3, 4), it.readBytes()) }
    }

    @Test fun otherCallsFollowTheBridgeOrder() {
        // The fake refuses MEDIA_SESSION only, so every other call below is answered.
        val bridge = FakeBridge(refused = setOf(RootProtocol.MEDIA_SESSION))
        RootConnector.register(bridge)
        val lifetime = Binder()
        assertTrue(RootConnector.openExternal(lifetime, false, null))
        assertTrue(RootConnector.openExternal(lifetime, true, "com.example.player"))
        // Timing is the two-value array the fake answers with.
        assertArrayEquals(longArrayOf(1, 12_000), RootConnector.captureTiming(lifetime))
        val callback = Binder()
        RootConnector.volumeEndpoint(lifetime, callback)
        RootConnector.close(lifetime)
        // Each RootConnector call becomes exactly one bridge call, in call order, with its
        // arguments unchanged, including a null package.
        assertEquals(listOf(
            listOf(RootProtocol.OPEN_EXTERNAL, lifetime, false, null),
            listOf(RootProtocol.OPEN_EXTERNAL, lifetime, true, "com.example.player"),
            listOf(RootProtocol.CAPTURE_TIMING, lifetime),
            listOf(RootProtocol.VOLUME_ENDPOINT, lifetime, callback),
            listOf(RootProtocol.CLOSE, lifetime),
        ), bridge.calls)
        // A bridge that predates MEDIA_SESSION reports the protocol as unsupported.
        val snapshot = RootConnector.readMediaSession(lifetime)
        // A refused call gives an unsupported snapshot with no token rather than an exception.
        assertFalse(snapshot.supported)
        assertNull(snapshot.token)
    }

    @Test fun aZeroProbeOpensTheSilentProbeAndABinderOfAnotherKindIsRefused() {
        val bridge = FakeBridge()
        RootConnector.register(bridge)
        RootConnector.open("com.example.player", Binder(), StreamSettings(true, 150, 10, 1500), true)
        assertEquals(RootProtocol.OPEN_SILENT_PROBE, bridge.calls.single()[0])
        // Registering a binder that is not a bridge throws IllegalStateException.
        assertEquals(IllegalStateException::class.java, runCatching { RootConnector.register(Binder()) }.exceptionOrNull()?.javaClass)
    }
}
