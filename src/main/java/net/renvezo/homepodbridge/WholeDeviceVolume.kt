/*
 * Routes system volume control to the selected receiver by exposing the bridge level through a
 * remote-playback MediaSession whose absolute VolumeProvider runs from 0 to 100. changed() runs on
 * BridgeState notifications: it creates or releases the session and keeps its title and provider
 * level in step with BridgeState. Volume keys, the panel and a binder callback all post their work
 * to the main handler. The work ends in apply(), which passes the value through VolumePolicy,
 * stores it in BridgeState, sends it with NativeSender and publishes.
 */
package net.renvezo.homepodbridge

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.VolumeProvider
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock
import android.util.Log

internal class WholeDeviceVolume(private val context: Context, private val main: Handler) : BridgeState.Observer, AutoCloseable {
    private var session: MediaSession? = null
    private var provider: VolumeProvider? = null
    private var receiverName: String? = null
    /**
     * Last nonzero level, restored by unmute and toggle-mute; it starts at 1, so unmuting before
     * any audible level is seen gives 1.
     */
    private var lastAudible = 1
    /**
     * Told the old and new level on each SET_VOLUME request, and asked in onSetVolumeTo whether an
     * incoming panel value should be dropped.
     */
    private val iconEcho = VolumeEchoGuard()
    /**
     * Handed to RootConnector.volumeEndpoint; only ADJUST_VOLUME and SET_VOLUME are handled here,
     * other codes fall through to Binder's default.
     */
    private val callback: IBinder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = when (code) {
            RootProtocol.ADJUST_VOLUME, RootProtocol.SET_VOLUME -> {
                data.enforceInterface(RootProtocol.VOLUME_CALLBACK)
                try {
                    // Only SystemUI may drive the volume callback.
                    if (Binder.getCallingUid() != context.packageManager.getApplicationInfo("com.android.systemui", 0).uid) {
                        throw SecurityException("SystemUI only")
                    }
                    val volume = data.readInt()
                    Log.i(TAG, "System request code=$code value=$volume")
                    // The binder thread only checks and logs; the change itself runs on the main
                    // handler, so session and BridgeState are touched from one thread.
                    main.post {
                        if (code == RootProtocol.ADJUST_VOLUME) {
                            // The value goes to MediaController.adjustVolume as a direction, which
                            // reaches the provider's onAdjustVolume and then adjust().
                            if (session != null && BridgeState.connected) session?.controller?.adjustVolume(volume, AudioManager.FLAG_SHOW_UI)
                        } else {
                            // Recorded before apply() so a later panel echo of the previous level
                            // can be recognised and ignored.
                            iconEcho.explicitChange(BridgeState.volume, VolumePolicy.apply(volume), SystemClock.uptimeMillis())
                            apply(volume)
                        }
                    }
                    true
                } catch (_: PackageManager.NameNotFoundException) {
                    // Returns false without throwing if the SystemUI package cannot be resolved.
                    false
                }
            }
            else -> super.onTransact(code, data, reply, flags)
        }
    }

    init {
        BridgeState.observe(this)
    }

    override fun changed() {
        // Any one of these conditions tears the session down, for example turning off the
        // wholeDevice setting or losing the selected receiver.
        if (BridgeState.capture?.diagnosticAudio() == true || !BridgeState.connected || BridgeState.selected == null || !StreamSettings.load(context).wholeDevice) {
            releaseSession()
            return
        }
        if (session == null) {
            provider = object : VolumeProvider(VolumeProvider.VOLUME_CONTROL_ABSOLUTE, 100, BridgeState.volume) {
                override fun onAdjustVolume(direction: Int) {
                    main.post { adjust(direction) }
                }

                override fun onSetVolumeTo(volume: Int) {
                    Log.i(TAG, "Panel set=$volume")
                    main.post {
                        if (iconEcho.ignore(VolumePolicy.apply(volume), SystemClock.uptimeMillis())) {
                            // Puts the provider back to the real bridge level so the panel stops
                            // showing the stale value.
                            provider?.currentVolume = BridgeState.volume
                            Log.i(TAG, "Ignored stale icon echo")
                        } else apply(volume)
                    }
                }
            }
            session = MediaSession(context, "HomePod Bridge volume").apply {
                setCallback(object : MediaSession.Callback() {}, main)
                setPlaybackToRemote(provider!!)
                // Marked playing with position -1 and speed 1, and activated just after.
                setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, -1L, 1f).build())
                isActive = true
            }
            // The binder callback is registered once per session creation and is tied to the
            // current capture's lifetime.
            BridgeState.capture?.let { RootConnector.volumeEndpoint(it.lifetime(), callback) }
        }
        // Metadata is rebuilt only when the receiver name changes, not on every notification.
        if (BridgeState.selected!!.name() != receiverName) {
            receiverName = BridgeState.selected!!.name()
            session!!.setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, receiverName)
                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, receiverName)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, context.getString(R.string.app_name))
                    .build()
            )
        }
        if (BridgeState.volume > 0) lastAudible = BridgeState.volume
        // Written only when it differs, so a notification caused by this class's own apply() does
        // not push the same level back.
        if (provider!!.currentVolume != BridgeState.volume) provider!!.currentVolume = BridgeState.volume
    }

    /**
     * Maps a direction to a target level, e.g. volume 40 with ADJUST_RAISE gives 41; TOGGLE_MUTE
     * at 0 gives lastAudible, otherwise 0; unknown directions keep the level.
     */
    private fun adjust(direction: Int) {
        apply(
            when (direction) {
                AudioManager.ADJUST_LOWER -> BridgeState.volume - 1
                AudioManager.ADJUST_RAISE -> BridgeState.volume + 1
                AudioManager.ADJUST_MUTE -> 0
                AudioManager.ADJUST_UNMUTE -> lastAudible
                AudioManager.ADJUST_TOGGLE_MUTE -> if (BridgeState.volume == 0) lastAudible else 0
                else -> BridgeState.volume
            }
        )
    }

    private fun apply(requested: Int) {
        // Requests that arrive after release, disconnect or the setting being turned off are
        // dropped.
        if (session == null || !BridgeState.connected || !StreamSettings.load(context).wholeDevice) return
        val value = VolumePolicy.apply(requested)
        Log.i(TAG, "Apply=$value")
        // If the policy result equals the current level, nothing is sent or published.
        if (value != BridgeState.volume) {
            BridgeState.volume = value
            NativeSender.volume(value)
            BridgeState.publish()
        }
    }

    private fun releaseSession() {
        iconEcho.clear()
        session?.apply {
            isActive = false
            release()
        } ?: return
        session = null
        provider = null
        receiverName = null
    }

    override fun close() {
        // Stops notifications first, so changed() cannot recreate the session during release.
        BridgeState.remove(this)
        releaseSession()
    }

    private companion object { const val TAG = "HomePodBridgeVolume" }
}
