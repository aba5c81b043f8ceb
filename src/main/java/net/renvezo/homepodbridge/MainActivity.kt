package net.renvezo.homepodbridge

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** The app's start: bridge status, the receivers found, sharing and the stream profile. */
class MainActivity : Activity(), BridgeState.Observer {
    private var discovery: Discovery? = null
    // What the app's own browse finds; the route service's browse feeds BridgeState.receivers.
    private var receivers: List<Receiver> = listOf()
    private lateinit var status: TextView
    private lateinit var profile: MaterialButton
    private lateinit var speakers: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (20 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        status = TextView(this).also(content::addView)
        button(content, getString(R.string.speaker_connect)) { share() }
        button(content, getString(R.string.stop)) {
            startService(Intent(this, CaptureService::class.java).setAction(CaptureService.STOP))
        }
        profile = button(content, getString(R.string.profile_choose)) { chooseProfile() }
        content.addView(TextView(this).apply { setText(R.string.speaker_section) })
        speakers = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(speakers)
        setContentView(ScrollView(this).apply { addView(content) })
        BridgeState.observe(this)
        HomePodRoutes.ensureDiscovery()
        // The app browses for its own list while open, so opening or closing it leaves the output
        // switcher's routes and sessions alone, and the route service never empties this list.
        discovery = Discovery(this, object : Discovery.Listener {
            override fun changed(receivers: MutableList<Receiver>) {
                this@MainActivity.receivers = receivers
                changed()
            }

            override fun failed() = BridgeState.status(R.string.scan_failed)
        }).also { it.start() }
    }

    override fun changed() {
        // playing is published without its receiver, so the selected name fills its argument;
        // the other statuses take none and ignore it.
        status.text = getString(BridgeState.status, BridgeState.selected?.name() ?: "")
        profile.text = getString(R.string.profile_selected,
            getString(PROFILES[StreamSettings.load(this).profile()]))
        speakers.removeAllViews()
        if (receivers.isEmpty()) {
            speakers.addView(TextView(this).apply { setText(R.string.speaker_empty) })
        }
        receivers.forEach { receiver -> button(speakers, receiver.name()) { pick(receiver) } }
    }

    private fun button(parent: LinearLayout, text: String, click: () -> Unit): MaterialButton {
        val button = MaterialButton(this)
        button.text = text
        button.setOnClickListener { click() }
        parent.addView(button)
        return button
    }

    // A receiver is picked on the running capture; without one, sharing must start first.
    private fun pick(receiver: Receiver) {
        val capture = BridgeState.capture ?: return status.setText(R.string.speaker_enable_hint)
        capture.select(receiver) {}
    }

    private fun share() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            consent()
        } else {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            consent()
        } else {
            status.setText(R.string.permission_needed)
        }
    }

    private fun consent() {
        val manager = getSystemService(MediaProjectionManager::class.java) ?: return
        startActivityForResult(manager.createScreenCaptureIntent(), 1)
    }

    // CaptureService reads the consent as "consent" and its result code as "result".
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != RESULT_OK || data == null) return
        startForegroundService(Intent(this, CaptureService::class.java)
            .putExtra("consent", data)
            .putExtra("result", resultCode))
    }

    // Presets 0 to 2 come from StreamSettings.preset; the last entry opens the manual dialog.
    private fun chooseProfile() {
        val current = StreamSettings.load(this)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.profile_choose)
            .setSingleChoiceItems(Array(PROFILES.size) { getString(PROFILES[it]) }, current.profile()) { dialog, which ->
                dialog.dismiss()
                if (which == 3) {
                    ManualSettingsDialog.show(this, StreamSettings.savedManual(this)) { save(it) }
                } else {
                    save(current.preset(which))
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun save(settings: StreamSettings) {
        settings.save(this)
        BridgeState.capture?.reconfigure()
        changed()
    }

    override fun onDestroy() {
        BridgeState.remove(this)
        discovery?.close()
        super.onDestroy()
    }

    companion object {
        // Indexed by StreamSettings.profile(): 0 balanced, 1 low latency, 2 high quality, 3 manual.
        private val PROFILES = intArrayOf(
            R.string.profile_balanced, R.string.low_latency_mode,
            R.string.high_quality_mode, R.string.profile_manual
        )
    }
}
