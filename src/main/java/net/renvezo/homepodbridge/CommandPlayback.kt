/*
 * Runs one time-limited test transfer: it refuses to start while a capture is live or the root
 * bridge is missing, then discovers receivers and goes on only when exactly one is visible. It
 * then starts CaptureService in the foreground and polls BridgeState until the service appears.
 * After that it asks the service to select the receiver in one of three modes. An epoch counter,
 * raised by every start and close, is captured by each callback and delayed task, so work left
 * over from an earlier run does nothing. close() releases the probe, the discovery and the service
 * this run owns, and a 25-second timer calls it if the run is still current.
 */
package net.renvezo.homepodbridge

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import java.util.function.Consumer

// Starts one bounded, muted zero-input transfer to the single discovered
// receiver; no accessibility, no app switch, no UI automation.
internal class CommandPlayback(
    private val context: Context,
    private val status: Consumer<String>,
) : AutoCloseable {

    private val main = Handler(Looper.getMainLooper())

    private var discovery: Discovery? = null
    private var ownedService: CaptureService? = null
    /**
     * Binder taken from the service's lifetime() after selection; close() stops the service only
     * while it still returns this same object, so a session begun by someone else is left running.
     */
    private var ownedLifetime: IBinder? = null
    private var acoustic: AcousticProbe? = null
    private var dedicatedHal = false
    private var testWhole = false
    private var pulse = false
    private var normal = false
    /**
     * Set once the single receiver is chosen, so later discovery callbacks in the same run are
     * ignored.
     */
    private var selectionPending = false
    /** Set once this run has asked for CaptureService, until close() ends the run. */
    private var serviceStarted = false
    /**
     * Callbacks act only while this still equals the token captured at their start.
     */
    private var epoch = 0L

    fun startAcoustic(probe: AcousticProbe) {
        // The probe becomes this object's to close, both on early refusal and in close().
        start(true, whole = false, pulse = false, normal = false, acoustic = probe)
    }

    /**
     * The default for whole is read from StreamSettings on each call, not once.
     */
    fun start(
        dedicatedHal: Boolean = false,
        whole: Boolean = StreamSettings.load(context).wholeDevice,
        pulse: Boolean = false,
        normal: Boolean = false,
    ) = start(dedicatedHal, whole, pulse, normal, null)

    private fun start(
        dedicatedHal: Boolean,
        whole: Boolean,
        pulse: Boolean,
        normal: Boolean,
        acoustic: AcousticProbe?,
    ) {
        // Refuse to test while another capture is live.
        if (BridgeState.capture != null) {
            status.accept("Existing sharing must stop before the test")
            // The probe was handed over, so it is closed even though no run starts.
            acoustic?.close()
            return
        }
        if (!RootConnector.available()) {
            status.accept("Zero-input transfer requires the system bridge")
            acoustic?.close()
            return
        }
        // Ends any previous run before its fields are overwritten; its callbacks then see a newer
        // epoch.
        close()
        this.acoustic = acoustic
        this.dedicatedHal = dedicatedHal
        testWhole = whole
        this.pulse = pulse
        this.normal = normal
        selectionPending = false
        // Example: with epoch 4, close() makes it 5 and the token becomes 6; a callback still
        // holding 4 now returns early.
        val token = epoch + 1
        epoch = token
        status.accept("Discovering one HomePod for a muted zero-input transfer")

        val found = Discovery(context, object : Discovery.Listener {
            override fun changed(receivers: MutableList<Receiver>) {
                if (token != epoch || selectionPending) return
                // An empty list means nothing has been found yet, so discovery keeps running.
                if (receivers.isEmpty()) return
                // More than one receiver ends the whole run rather than picking one.
                if (receivers.size != 1) {
                    status.accept("Ambiguous receivers; no transfer started")
                    close()
                    return
                }
                val receiver = receivers[0]
                // Stop scanning before starting the capture service so later
                // discovery callbacks cannot replace this receiver.
                selectionPending = true
                // Discovery.close() publishes an empty list synchronously, which re-enters
                // changed(); that call returns because selectionPending is already set.
                discovery?.let {
                    it.close()
                    discovery = null
                }
                BridgeState.receivers = java.util.List.copyOf(receivers)
                BridgeState.publish()
                try {
                    context.startForegroundService(
                        Intent(context, CaptureService::class.java)
                            .putExtra("system", true)
                    )
                    // Set only after the start call returns, so close() knows to send STOP if the
                    // service never shows up in BridgeState.
                    serviceStarted = true
                    // The service has 3 seconds from now to appear.
                    waitForService(receiver, token, SystemClock.elapsedRealtime() + 3000L)
                } catch (error: RuntimeException) {
                    status.accept("Transfer start unavailable: ${error.javaClass.simpleName}")
                    close()
                }
            }

            override fun failed() {
                if (token != epoch) return
                status.accept("Receiver discovery unavailable")
                close()
            }
        })
        discovery = found
        found.start()
        // The 25-second bound counts from the start of discovery, whatever stage the run has
        // reached.
        main.postDelayed({
            if (token == epoch) {
                close()
                status.accept("Bounded zero-input transfer ended")
            }
        }, 25_000)
    }

    private fun waitForService(receiver: Receiver, token: Long, deadline: Long) {
        if (token != epoch) return
        // Any capture now present is taken to be the service started above, since start() refused
        // to run while one existed.
        val service = BridgeState.capture
        if (service == null) {
            // Poll for the started service to appear in BridgeState, bounded
            // by the deadline.
            if (SystemClock.elapsedRealtime() >= deadline) {
                status.accept("Capture service unavailable")
                close()
                return
            }
            // Retries every 50 ms, about 60 times, before the 3-second deadline; a close() in
            // between stops the chain through the epoch check.
            main.postDelayed({ waitForService(receiver, token, deadline) }, 50)
            return
        }
        ownedService = service
        // The callback may fire after close(), so both actions check the token.
        val connected = CaptureService.ConnectionCallback { ok ->
            if (token == epoch) acoustic?.connected(ok)
            if (token == epoch) {
                status.accept(if (ok) "Zero-input transfer connected at initial mute"
                              else "Zero-input transfer failed")
            }
        }
        // normal wins over dedicatedHal, and the plain zero probe is used only when both are
        // false.
        if (normal) service.select(receiver, "com.apple.android.music", connected)
        else if (dedicatedHal) service.selectZeroHalProbe(receiver, connected, testWhole, pulse)
        else service.selectZeroProbe(receiver, connected)
        ownedLifetime = service.lifetime()
        acoustic?.bind(ownedLifetime)
    }

    override fun close() {
        // Raising the epoch first turns pending polls, the timer and discovery callbacks into
        // no-ops before anything is torn down.
        epoch++
        acoustic?.let { acoustic = null; it.close() }
        discovery?.let { discovery = null; it.close() }
        // The service is stopped only if it is still the published capture and has the same
        // lifetime object.
        ownedService?.let { service ->
            if (BridgeState.capture == service && service.lifetime() === ownedLifetime) {
                service.disconnect()
                context.stopService(Intent(context, CaptureService::class.java))
            }
        }
        // A service this run started but has not yet seen in BridgeState ends on its own STOP
        // command, which it receives after the start.
        if (ownedService == null && serviceStarted) {
            context.startService(Intent(context, CaptureService::class.java).setAction(CaptureService.STOP))
        }
        // Cleared in every case, so a repeat close() sends no second STOP.
        serviceStarted = false
        ownedService = null
        ownedLifetime = null
    }
}
