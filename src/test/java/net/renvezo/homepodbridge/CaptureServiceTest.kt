/*
 * Runs CaptureService through Robolectric's service controller, with PhoneAudioRecord shadowing
 * the recorder, and checks what it leaves in BridgeState and NativeSender. Each test starts the
 * service with the capture intent, calls select with a receiver and waits on the callback's
 * Boolean before it asserts. The first test also stops the service through the STOP intent and
 * destroy.
 */
package net.renvezo.homepodbridge

import android.media.audiopolicy.AudioMixingRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneAudioRecord::class])
class CaptureServiceTest {
    @Test fun projectionStreamReachesPlayingAndStops() {
        Hosts.phone()
        val controller = Robolectric.buildService(CaptureService::class.java, Hosts.captureIntent()).create()
        controller.startCommand(0, 1)
        val service = controller.get()
        assertEquals(service, BridgeState.capture)
        // Stays null until select reports, so the wait ends on either answer, and the assertion
        // below then tells success from failure.
        var ready: Boolean? = null
        service.select(Hosts.receiver()) { ready = it }
        Hosts.await { ready != null }
        assertEquals(true, ready)
        assertTrue(BridgeState.connected)
        assertEquals(R.string.playing, BridgeState.status)
        assertEquals(2, NativeSender.state())

        // STOP arrives as a second start command, and the service must stop itself before destroy.
        // Teardown is asserted only after NativeSender's state turns negative.
        controller.withIntent(android.content.Intent(CaptureService.STOP)).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        Hosts.await { NativeSender.state() < 0 }
        assertEquals(R.string.idle, BridgeState.status)
        assertEquals(null, BridgeState.capture)
    }

    @Test fun appOnlyCaptureFollowsAppleMusicAfterAWholeDeviceStart() {
        Hosts.phone()
        StreamSettings.load(Hosts.context).withWholeDevice(true).save(Hosts.context)
        val controller = Robolectric.buildService(CaptureService::class.java, Hosts.captureIntent()).create().startCommand(0, 1)
        // Whole-device is switched off after the start but before select. The single UID criterion
        // asserted below therefore shows that the policy follows the setting saved last, not the
        // one in force at start.
        StreamSettings.load(Hosts.context).withWholeDevice(false).save(Hosts.context)
        var ready: Boolean? = null
        controller.get().select(Hosts.receiver()) { ready = it }
        Hosts.await { ready != null }
        val criteria = Hosts.policies.last().mixes.single().rule.criteria
        assertEquals(listOf(10_123), criteria.filter { it.rule == AudioMixingRule.RULE_MATCH_UID }.map { it.intProp })
        controller.destroy()
    }
}
