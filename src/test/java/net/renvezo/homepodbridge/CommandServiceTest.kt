package net.renvezo.homepodbridge

import android.app.Application
import android.app.Service
import android.content.Intent
import android.media.session.MediaSession
import android.net.nsd.NsdManager
import android.os.Binder
import android.os.Looper
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf

/** Each command as adb drives it: a start with the "command" extra, the result read through dump. */
@RunWith(RobolectricTestRunner::class)
class CommandServiceTest {
    private val controller = Robolectric.buildService(CommandService::class.java).create()

    /** A fresh app process: other test classes in this JVM may leave a session behind. */
    @Before fun idleProcess() {
        BridgeState.capture = null
        BridgeState.connected = false
        BridgeState.volume = 0
        // No capture profile on record: here no restore is ever confirmed.
        CaptureProbe::class.java.getDeclaredField("applied").apply { isAccessible = true }.set(null, null)
    }

    @After fun destroy() {
        controller.destroy()
    }

    private fun run(command: String, extras: Intent.() -> Unit = {}): String {
        controller.withIntent(Intent(Hosts.context, CommandService::class.java).putExtra("command", command).apply(extras))
            .startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return dump()
    }

    private fun dump(vararg args: String): String = StringWriter().also {
        // What dumpsys reaches; Service.dump is protected.
        Service::class.java.getDeclaredMethod("dump", FileDescriptor::class.java, PrintWriter::class.java, Array<String>::class.java)
            .apply { isAccessible = true }.invoke(controller.get(), null, PrintWriter(it, true), arrayOf(*args))
    }.toString()

    private fun awaitStatus(status: String) = Hosts.await { "Command service: $status" in dump() }

    @Test fun settingsCommandsChangeWhatLoadsNext() {
        run("network-priority-on").let { assertTrue(it, "networkPriorityPreference=true" in it) }
        assertTrue(NetworkSettings.load(Hosts.context).priority())
        assertTrue("shortMixerPeriod=true" in run("short-mixer-on"))
        assertTrue(StreamSettings.load(Hosts.context).shortMixerPeriod)
        assertTrue("deviceBufferFrames=928" in run("phone-buffer-faster"))
    }

    @Test fun checkManualSettingsPassesAndRestores() {
        val before = StreamSettings.load(Hosts.context)
        assertTrue("Command service: MANUAL_SETTINGS_PASS restored=true" in run("check-manual-settings"))
        assertEquals(before, StreamSettings.load(Hosts.context))
    }

    @Test fun independentTimingRefusesMaximumBelowMinimum() {
        val out = run("timing-independent") {
            putExtra("minimum_ms", 300).putExtra("maximum_ms", 250).putExtra("presentation_ms", 100)
        }
        assertTrue("Command service: Invalid independent timing" in out)
        assertFalse(StreamSettings.load(Hosts.context).receiverTiming.independent)
    }

    @Test fun reloadStatusWithoutGalaxyReload() {
        run("reload-status")
        awaitStatus("GalaxyReload CLI: RELOAD_CHECK_UNAVAILABLE")
    }

    @Test fun captureProfilesDispatchedAndDumped() {
        RootConnector.register(Bridge)
        run("baseline")
        Hosts.await { "result=baseline reserve=2587" in dump() }
        // Without a root capture there is no registered policy input to change.
        run("brief")
        Hosts.await { "captureProfile=baseline applied=false result=brief CAPTURE_PROFILE_REFUSED" in dump() }
        assertTrue("Command service: Dispatched brief" in dump())
    }

    @Test fun metadataCheckReadsTheSourceSessionThroughTheBridge() {
        RootConnector.register(Bridge)
        run("metadata-check")
        awaitStatus("Metadata check: protocol=true source=false title=false artist=false artwork=false")
    }

    /** Runs [command] and plays the network's and the system's parts of the transfer it starts. */
    private fun transfer(command: String, extras: Intent.() -> Unit = {}): ServiceController<CaptureService> {
        Hosts.phone()
        RootConnector.register(Bridge)
        run(command, extras)
        val nsd = shadowOf(Hosts.context.getSystemService(NsdManager::class.java))
        Hosts.await { nsd.getDiscoveryListeners("_raop._tcp.")?.isNotEmpty() == true }
        announce(Hosts.context, "AABBCCDDEEFF@Kitchen")
        // The system's part: CommandPlayback asked for CaptureService in root mode.
        val started = shadowOf(Hosts.context as Application).nextStartedService
        assertTrue(started.getBooleanExtra("system", false))
        val capture = Robolectric.buildService(CaptureService::class.java, started).create().startCommand(0, 1)
        // CommandPlayback polls every 50 ms for the service to come up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return capture
    }

    @Test fun measureAcousticRecordsOnAZeroInputTransferUntilCleared() {
        assertTrue("ACOUSTIC_REFUSED busy or invalid volume" in run("measure-acoustic") { putExtra("volume", 0) })
        // SystemUI's bridge has died: the probe ends before recording, and its record still exports.
        RootConnector.register(object : Binder() {
            init { attachInterface(null, RootProtocol.DESCRIPTOR) }
            override fun isBinderAlive() = false
        })
        run("measure-acoustic") { putExtra("volume", 5) }
        Hosts.await { "\"failure\":\"Receiver connection failed\"" in dump("--acoustic-summary") }
        val capture = transfer("measure-acoustic") { putExtra("volume", 5) }
        // The result is posted 200 ms after recording ends, so the main looper's clock moves on.
        Hosts.await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); "ACOUSTIC_FAILED" in dump() }
        // Robolectric's microphone returns silence at once and no timestamps, so the run ends
        // failed (which failure depends on whether arming or the recording's end comes first).
        val summary = dump("--acoustic-summary")
        assertTrue(summary, summary.startsWith("ACOUSTIC_RECORD={\"schema\":1,\"microphoneRate\":48000,") && "\"failure\":" in summary)
        assertTrue("\"pcm16le\":" in dump("--acoustic-record") && "\"pcm16le\":" !in summary)
        assertFalse(BridgeState.connected)
        run("clear-acoustic")
        assertEquals("ACOUSTIC_CLEARED\n", dump("--acoustic-summary"))
        capture.destroy()
    }

    @Test fun acousticProbeClosedBeforeItsConnectionEndsOnce() {
        val capture = transfer("connect-zero")
        awaitStatus("Zero-input transfer connected at initial mute")
        var ends = 0
        val probe = AcousticProbe(Hosts.context, 5, false, {}) { ends++ }
        probe.bind(capture.get().lifetime())
        probe.close()
        probe.connected(true)
        // A microphone thread started now would end, and report, within this second.
        repeat(4) { Thread.sleep(250); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) }
        assertEquals(1, ends)
        capture.destroy()
    }

    @Test fun connectZeroTransfersZerosUntilStopTransfer() {
        val capture = transfer("connect-zero")
        awaitStatus("Zero-input transfer connected at initial mute")
        assertTrue(BridgeState.connected && capture.get().diagnosticAudio())
        assertEquals("7:ap:7mixp:7", BridgeState.captureRegistration)
        // The metadata probe needs exactly this muted zero-input connection.
        run("metadata-probe")
        awaitStatus("Metadata test queued; receiver responses in metadataStatus")
        // A capture profile on this capture's registration: without root the change may or may not
        // have happened, so its restore is attempted as well.
        run("minimum")
        Hosts.await { "captureProfile=minimum applied=true result=minimum CAPTURE_PROFILE_UNAVAILABLE; CAPTURE_PROFILE_RESTORE_UNAVAILABLE minimum" in dump() }
        assertTrue(Regex("metadataStatus=\\[[1-9]\\d*, 0, 180000, [1-9]").containsMatchIn(dump()))

        assertTrue("Command service: Command-owned transfer stopped" in run("stop-transfer"))
        assertFalse(BridgeState.connected)
        assertEquals(null, Bridge.open)
        // The ten silent blocks the bridge sent were captured and written to the sender.
        Hosts.await { "capturedFrames=4410 " in dump() }
        assertEquals(CaptureService::class.java.name, shadowOf(Hosts.context as Application).nextStoppedService.component!!.className)
        capture.destroy()
    }

    /**
     * SystemUI's bridge as the app reaches it: OPEN_SILENT_PROBE hands out a timed pipe carrying
     * silence until CLOSE. Robolectric backs ParcelFileDescriptor pipes with files, which read as
     * ended once drained, so the pipe here is a FIFO.
     */
    private object Bridge : Binder() {
        var open: FileOutputStream? = null

        init { attachInterface(null, RootProtocol.DESCRIPTOR) }

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(RootProtocol.DESCRIPTOR)
            data.readStrongBinder()
            reply!!.writeNoException()
            when (code) {
                RootProtocol.OPEN_SILENT_PROBE -> {
                    val fifo = File.createTempFile("bridge", ".pipe").apply { delete(); deleteOnExit() }
                    check(ProcessBuilder("mkfifo", fifo.path).start().waitFor() == 0)
                    // Each end's open waits for the other.
                    val writer = thread {
                        open = FileOutputStream(fifo).apply {
                            repeat(10) { write(ByteBuffer.allocate(16 + 1764).putInt(PcmPipe.MAGIC).putInt(1764).putLong(System.nanoTime()).array()) }
                        }
                    }
                    ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY)
                        .writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                    writer.join()
                    reply.writeString("7:ap:7mixp:7")
                }
                RootProtocol.CLOSE -> open?.close().also { open = null }
                RootProtocol.CAPTURE_TIMING -> reply.writeLongArray(null)
                RootProtocol.MEDIA_SESSION -> reply.writeTypedObject<MediaSession.Token>(null, 0)
            }
            return true
        }
    }
}
