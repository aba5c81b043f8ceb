/*
 * Drives MainActivity through its receiver list, the screen-capture consent flow into
 * CaptureService, and the streaming-profile dialogs, checking both what the screen shows and what
 * StreamSettings then loads. Each test gets its activity from the controller field, and the @After
 * method takes it down again. Interaction goes through click and choose, which idle the main
 * looper after each action so that posted work has run before the next assertion.
 */
package net.renvezo.homepodbridge

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The shadow sets AudioRecord's minimum buffer to 100 ms of 16-bit frames: 44,100 Hz stereo gives
 * 44100 / 10 * 2 * 2 = 17,640 bytes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneAudioRecord::class])
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test starts from a fresh controller;
     * setup() carries the activity through create, start and resume.
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)

    @After
    fun close() {
        // The lifecycle calls go in the order the platform uses. JUnit runs this even after a
        // failed assertion, so the activity is not left running.
        controller.pause().stop().destroy()
    }

    @Test
    fun opensWithAppThemeAndListsReceiver() {
        val activity = controller.setup().get()
        assertEquals(R.style.Theme_HomePodBridge, activity.themeResId)
        // The announced id has the form address@name, and only the part after the @ reaches the
        // list.
        announce(activity, "A0B1C2D3E4F5@Kitchen")
        assertEquals(listOf("Speakers", "Kitchen"), texts(activity.window.decorView).takeLast(2))
    }

    @Test
    fun consentStartsCaptureAndPickReachesPlaying() {
        // Runs before setup so the activity starts with Wi-Fi, the record permission and the music
        // package already in place.
        Hosts.phone()
        val activity = controller.setup().get()
        announce(activity, "A0B1C2D3E4F5@Kitchen")
        val screen = activity.window.decorView
        click(screen, "Share audio")
        // "Share audio" starts the consent screen for a result, and the test answers it with
        // RESULT_OK and a projection binder that accepts every call.
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Hosts.consent())
        val started = shadowOf(activity.application).nextStartedService
        // Robolectric records the started service without running it, so the test builds it from
        // that intent and delivers one start command (flags 0, startId 1).
        val service = Robolectric.buildService(CaptureService::class.java, started).create().startCommand(0, 1)
        click(screen, "Kitchen")
        // Playback is reached asynchronously, so this idles the main looper for up to ten seconds.
        Hosts.await { BridgeState.status == R.string.playing }
        assertEquals("Playing on Kitchen", texts(screen).first())
        click(screen, "Stop")
        // Stop does not end the service directly; it sends the service another start intent whose
        // action is STOP.
        assertEquals(CaptureService.STOP, shadowOf(activity.application).nextStartedService.action)
        // Destroying the service ends its capture before the next test.
        service.destroy()
    }

    @Test
    fun presetAndManualDialogSaveWhatTheNextLoadReads() {
        val activity = controller.setup().get()
        // Balanced ignores a stored device-buffer flag, so freezing it into manual leaves it off.
        assertFalse(StreamSettings.load(activity).withDeviceBuffer(true).preset(3).effectiveDeviceBuffer())
        // Item 1 in the profile list is the one whose label is Low latency, as the button text
        // read on the next click shows.
        click(activity.window.decorView, "Profile: Balanced")
        choose(1)
        assertEquals(1, StreamSettings.load(activity).profile())
        click(activity.window.decorView, "Profile: Low latency")
        // Choosing item 3 opens the manual dialog and saves nothing yet, which is why profile 1 is
        // still loaded after the rejected input below.
        choose(3)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val buffer = views(dialog.window!!.decorView).filterIsInstance<TextInputLayout>()
            .single { it.hint == activity.getString(R.string.manual_send_buffer) }
        // A send buffer of 301 is refused: the field shows the invalid message, the dialog stays
        // open and the stored profile is unchanged.
        buffer.editText!!.setText("301")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(activity.getString(R.string.manual_invalid), buffer.error)
        assertEquals(1, StreamSettings.load(activity).profile())
        buffer.editText!!.setText("120")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the accepted dialog dismiss before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        val saved = StreamSettings.load(activity)
        assertEquals(3, saved.profile())
        assertEquals(120, saved.effectiveBufferMs())
        // savedManual returns the same settings that load returns, so the manual values are kept
        // for a later return to Manual.
        assertEquals(saved, StreamSettings.savedManual(activity))
        assertTrue("Profile: Manual" in texts(activity.window.decorView))
    }

    /**
     * Clicks a list item in the most recently shown AlertDialog, then idles so the choice takes
     * effect.
     */
    private fun choose(index: Int) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        shadowOf(list).performItemClick(index)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(root: View, text: String) {
        // single() throws when no TextView, or more than one, has exactly this text, so a label
        // that changes or appears twice fails the test here.
        views(root).single { it is TextView && it.text == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
