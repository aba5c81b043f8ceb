/*
 * Takes over the built-in speaker's device volume behavior through reflective
 * AudioDeviceVolumeManager calls, so that local music volume changes become one-way binder
 * transactions on the callback and the speaker's own volume is left unchanged. Construction finds
 * the owned remote session, takes a snapshot of the speaker volume, and registers a proxy listener
 * whose callbacks an executor posts onto a private HandlerThread; it then publishes itself as
 * SystemVolumeUi.active. Volume panel code calls the public methods to route the owned session's
 * row, its icon clicks and its receiver name. Listener events and key presses both go through the
 * shared VolumeKeyChanges, which is drained on the handler thread. A listener error or a dead
 * callback calls close, which restores the speaker.
 */
package net.renvezo.homepodbridge

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import net.renvezo.homepodbridge.compat.VolumeUiSymbols
import net.renvezo.homepodbridge.compat.compatibleName
import net.renvezo.homepodbridge.hook.Hooks

/**
 * Claims the built-in speaker's volume behavior for the owned remote media
 * session and forwards volume changes to the callback binder. Closing resets
 * the speaker's volume behavior and restores the previous volume.
 */
internal class SystemVolumeEndpoint(
    context: Context,
    private val callback: IBinder,
) : AutoCloseable {
    /**
     * Listener callbacks, key drains and icon sends run on this thread. It starts only after the
     * volume snapshot succeeds, and close quits it.
     */
    private val thread = HandlerThread("HomePod-volume")
    private val handler: Handler

    init {
        // This check fails before any service lookup or thread start, so a missing panel leaves
        // nothing to clean up.
        if (!SystemVolumeUi.available) error("Remote volume panel not available")
    }

    private val audio = context.getSystemService(AudioManager::class.java)
        ?: error("AudioManager unavailable")
    private val mediaSessions = context.getSystemService(MediaSessionManager::class.java)
        ?: error("MediaSessionManager unavailable")
    /**
     * Takes the first active session from this package that reports remote playback. Its token
     * identifies the owned session in ownsSession and redirectLocalUi, and its metadata supplies
     * the receiver name. Construction throws if no such session exists, so that session must be
     * active before this endpoint is built.
     */
    private val remoteController = mediaSessions.getActiveSessions(null).stream()
        .filter { controller -> "net.renvezo.homepodbridge" == controller.packageName }
        .filter { controller ->
            controller.playbackInfo?.playbackType ==
                MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE
        }
        .findFirst()
        .orElseThrow { IllegalStateException("Owned remote session unavailable") }
    private val manager: Any
    private val device: Any
    private val infoBuilderClass: Class<*>
    /**
     * Snapshot of the speaker volume before the takeover. close restores it, and
     * restoreLocalVolume compares against it.
     */
    private val previousVolume: Any
    /**
     * Holds -1 when the fine volume read failed. Any value of 0 or more switches
     * restoreLocalVolume and close to the fine volume calls.
     */
    private val previousFineVolume: Int
    private val volumeKeys: VolumeKeyChanges
    private val volumeIcons = RemoteVolumeIcons()
    /**
     * Prevents a second drain from being posted while one is pending. It is read and written on
     * the handler thread.
     */
    private var drainScheduled = false
    /**
     * Set just before the behavior call, so that close still tries the reset if that call throws
     * after taking effect.
     */
    private var registered = false
    private var iconRegistered = false
    /**
     * Volatile because binder, panel and handler threads all read it.
     */
    @Volatile private var closed = false
    @Volatile private var panelErrorLogged = false

    init {
        val loader = context.classLoader
        val managerClass = VolumeUiSymbols.findClass(
            "android.media.AudioDeviceVolumeManager",
            loader,
        )
        manager = VolumeUiSymbols.newInstance(managerClass, context)
        val attributesClass = VolumeUiSymbols.findClass("android.media.AudioDeviceAttributes", loader)
        device = VolumeUiSymbols.newInstance(
            attributesClass,
            // output role
            2,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            "",
        )
        // Reads the speaker's current behavior code. A failed cast gives null, which also fails
        // the check below.
        val behavior = VolumeUiSymbols.callMethod(
            manager,
            "getDeviceVolumeBehavior",
            device,
        ) as? Int
        // Only take over a speaker that still uses the default variable behavior.
        check(behavior == 0) {
            "Speaker already has a volume owner"
        }
        // A music VolumeInfo built here is the key used to read the speaker's current device
        // volume.
        infoBuilderClass = VolumeUiSymbols.findClass("android.media.VolumeInfo\$Builder", loader)
        val musicInfo = VolumeUiSymbols.callMethod(
            VolumeUiSymbols.newInstance(infoBuilderClass, AudioManager.STREAM_MUSIC),
            "build",
        )
        // The `!!` makes construction fail if no volume is returned. The thread has not started
        // yet, so nothing needs closing.
        previousVolume = VolumeUiSymbols.callMethod(manager, "getDeviceVolume", musicInfo, device)!!
        val previousIndex = VolumeUiSymbols.callMethod(previousVolume, "getVolumeIndex") as Int
        val previousMax = VolumeUiSymbols.callMethod(previousVolume, "getMaxVolumeIndex") as Int
        // Integer percent of the old index. For example, index 7 of maximum 15 gives 700 / 15 =
        // 46. A zero maximum gives 0 instead of dividing by zero.
        var uiPercent = if (previousMax > 0) previousIndex * 100 / previousMax else 0
        var fineVolume = -1
        // Prefer the fine volume scale where the platform provides it.
        try {
            // If this call throws, fineVolume stays -1 and the index-based percent above is kept.
            fineVolume = VolumeUiSymbols.callMethod(
                audio,
                "semGetFineVolume",
                AudioManager.STREAM_MUSIC,
                2,
            ) as Int
            // The fine scale is read as ten steps per stream index. For example, fine volume 75
            // with stream maximum 15 gives round(7500 / 150) = 50.
            uiPercent = Math.round(
                fineVolume * 100f / (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 10),
            )
        } catch (_: Throwable) {
        }
        previousFineVolume = fineVolume
        // VolumeKeyChanges starts from the same percent scale that the music stream uses after
        // registration.
        volumeKeys = VolumeKeyChanges(uiPercent)
        thread.start()
        handler = Handler(thread.looper)
        // From here on, any failure calls close and then rethrows. close quits the started thread
        // and, once registered is set, resets the speaker behavior.
        try {
        val listenerClass = VolumeUiSymbols.findClass(
            "android.media.AudioDeviceVolumeManager\$OnAudioDeviceVolumeChangedListener",
            loader,
        )
        val listener = Proxy.newProxyInstance(
            loader,
            arrayOf(listenerClass),
            InvocationHandler { proxy, method, args ->
                try {
                    // Object methods are answered before the closed check, so the proxy keeps
                    // identity-based equality and hashing even after close.
                    when (compatibleName(method)) {
                        "hashCode" -> return@InvocationHandler System.identityHashCode(proxy)
                        "equals" -> return@InvocationHandler proxy === args!![0]
                        "toString" -> return@InvocationHandler "HomePod volume lease"
                    }
                    // Events are ignored after close, and also when the argument list is shorter
                    // than expected.
                    if (closed || args == null || args.size < 2) return@InvocationHandler null
                    val volume = args[1]
                    val stream = VolumeUiSymbols.callMethod(volume, "getStreamType") as Int
                    // Only the music stream in normal audio mode counts as local music and is
                    // forwarded to the callback. Other streams or modes are applied to
                    // AudioManager instead.
                    val localMusic = stream == AudioManager.STREAM_MUSIC &&
                        audio.mode == AudioManager.MODE_NORMAL
                    when (compatibleName(method)) {
                        "onAudioDeviceVolumeAdjusted" -> {
                            val direction = args[2] as Int
                            val scope = args[3] as Int
                            // Scope 2 adjusts only the absolute volume; nothing to forward.
                            if (scope == 2 ||
                                direction == AudioManager.ADJUST_SAME
                            ) return@InvocationHandler null
                            // Local music adjustments go to the callback unchanged as
                            // ADJUST_VOLUME, with the raw direction value.
                            if (localMusic) {
                                send(RootProtocol.ADJUST_VOLUME, direction)
                            } else {
                                // Other streams are adjusted on the stream itself with the
                                // absolute-volume flag plus the show-UI flag.
                                audio.adjustStreamVolume(
                                    stream,
                                    direction,
                                    VolumeUiSymbols.getStaticIntField(
                                        AudioManager::class.java,
                                        "FLAG_ABSOLUTE_VOLUME",
                                    ) or AudioManager.FLAG_SHOW_UI,
                                )
                            }
                        }
                        "onAudioDeviceVolumeChanged" -> if (localMusic) {
                            // The index is on the 0..100 music range registered below. It is
                            // recorded first, then the speaker is put back to its snapshot, and
                            // then the deltas are drained.
                            val index = VolumeUiSymbols.callMethod(volume, "getVolumeIndex") as Int
                            volumeKeys.changed(index, SystemClock.uptimeMillis())
                            restoreLocalVolume()
                            scheduleKeys()
                        }
                    }
                    null
                } catch (_: Throwable) {
                    // Any failure inside a callback tears the endpoint down instead of leaving the
                    // takeover half working.
                    close()
                    null
                }
            },
        )
        // Builds one VolumeInfo for each volume-control stream. Music gets 0..100, so its index is
        // directly a percent. Other streams keep their platform minimum and maximum.
        val streams = ArrayList<Any?>()
        val streamTypes = VolumeUiSymbols.callStaticMethod(
            VolumeUiSymbols.findClass("android.media.AudioSystem", loader),
            "getNumStreamTypes",
        ) as Int
        for (stream in 0 until streamTypes) {
            val supported = VolumeUiSymbols.callStaticMethod(
                AudioManager::class.java,
                "isVolumeControlStreamType",
                stream,
            ) as Boolean
            if (!supported) continue
            val info = VolumeUiSymbols.newInstance(infoBuilderClass, stream)
            val minimum = if (stream == AudioManager.STREAM_MUSIC) 0 else audio.getStreamMinVolume(stream)
            val maximum = if (stream == AudioManager.STREAM_MUSIC) 100 else audio.getStreamMaxVolume(stream)
            VolumeUiSymbols.callMethod(info, "setMinVolumeIndex", minimum)
            VolumeUiSymbols.callMethod(info, "setMaxVolumeIndex", maximum)
            streams.add(VolumeUiSymbols.callMethod(info, "build"))
        }
        // Delivers listener callbacks onto the handler thread, so they run in order with
        // scheduleKeys and its drains.
        val executor = Executor { runnable -> handler.post(runnable) }
        registered = true
        VolumeUiSymbols.callMethod(
            manager,
            "setDeviceAbsoluteMultiVolumeBehavior",
            device,
            streams,
            true,
            executor,
            listener,
        )
        // Published only after registration succeeds. close clears it only while it still points
        // at this instance.
        SystemVolumeUi.active = this
        } catch (error: Throwable) {
            close()
            throw error
        }
    }

    /**
     * Accepts either a MediaSession.Token or an object with a token field. A closed endpoint or
     * any reflection failure counts as not owned.
     */
    private fun ownsSession(sessionId: Any?): Boolean {
        if (closed) return false
        return try {
            val token = if (sessionId is MediaSession.Token) {
                sessionId
            } else {
                VolumeUiSymbols.getObjectField(sessionId, "token")
            }
            remoteController.sessionToken == token
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Records the volume stream that the panel assigned to the owned remote
     * session.
     */
    fun rememberRemoteStream(callbacks: Any?, sessionId: Any?) {
        if (!ownsSession(sessionId)) return
        try {
            val streams = VolumeUiSymbols.getObjectField(callbacks, "mRemoteStreams")
                ?: return
            // Locks on the panel's own map while reading the stream assigned to the owned session
            // id. A missing or non-Int entry leaves volumeIcons unchanged.
            synchronized(streams) {
                val remoteStream = if (streams is MutableMap<*, *>) {
                    streams[sessionId] as? Int
                } else {
                    null
                }
                if (streams is MutableMap<*, *> && remoteStream != null) {
                    volumeIcons.stream = remoteStream
                    // Logs only on the first successful registration.
                    if (!iconRegistered) {
                        iconRegistered = true
                        Log.i("HomePodBridgeUi", "Owned volume panel registered")
                    }
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Handles a click on the owned row's icon: sends the target volume and
     * returns a state that is not dispatched further.
     */
    fun handleIconAction(action: Any?, state: Any?): Any? {
        if (closed || state == null) return null
        return try {
            val type = VolumeUiSymbols.callMethod(action, "getActionType")
            // Only icon clicks are handled. Any other action type returns null, and so does a
            // closed endpoint or a null state.
            if (type !is Enum<*> || type.name != "ACTION_VOLUME_ICON_CLICKED") {
                return null
            }
            val stream = VolumeUiSymbols.callMethod(action, "getStream") as Int
            // A stream that rememberRemoteStream never recorded is not handled here.
            if (!volumeIcons.owns(stream)) return null
            val rows = VolumeUiSymbols.callMethod(state, "getVolumeRowList") as MutableList<*>
            for (row in rows) {
                val rowStream = VolumeUiSymbols.callMethod(row, "getStreamType") as Int? ?: continue
                if (rowStream != stream) continue
                val level = VolumeUiSymbols.callMethod(row, "getLevel") as Int
                // RemoteVolumeIcons computes the target from the row's current level. A null
                // target means the click is ignored.
                val target = volumeIcons.target(stream, level) ?: return null
                // Copies the state through its Builder and marks it STATE_NO_DISPATCH, so the
                // click is not dispatched further.
                val builder = VolumeUiSymbols.newInstance(
                    VolumeUiSymbols.findClass(
                        compatibleName(state.javaClass) + "\$Builder",
                        state.javaClass.classLoader,
                    ),
                    state,
                )
                VolumeUiSymbols.callMethod(
                    builder,
                    "setStateType",
                    VolumeUiSymbols.getStaticObjectField(
                        VolumeUiSymbols.findClass(
                            compatibleName(state.javaClass) + "\$StateType",
                            state.javaClass.classLoader,
                        ),
                        "STATE_NO_DISPATCH",
                    ),
                )
                val result = VolumeUiSymbols.callMethod(builder, "build")
                // The send is posted so that the binder transaction runs on the handler thread
                // instead of the panel caller's thread.
                handler.post { send(RootProtocol.SET_VOLUME, target) }
                Log.i("HomePodBridgeUi", "Owned volume icon target=$target")
                // Returns after the first row whose stream matches. If no row matches, the result
                // is null.
                return result
            }
            null
        } catch (error: Throwable) {
            Log.w("HomePodBridgeUi", "Owned icon action unavailable: ${error.javaClass.simpleName}")
            null
        }
    }

    /**
     * Returns the state with the owned row's icon made clickable.
     */
    fun enableIconState(state: Any?): Any? {
        // Returns the input state unchanged when closed, when the state is null, or on any
        // failure.
        if (closed || state == null) return state
        return try {
            val rows = VolumeUiSymbols.callMethod(state, "getVolumeRowList")
            val enabled = enableOwnedIcon(rows)
            // enableOwnedIcon returns the same list object only when it could not build a copy. A
            // successful copy, even one with no owned rows, leads to a rebuilt state.
            if (enabled === rows) return state
            val builder = VolumeUiSymbols.newInstance(
                VolumeUiSymbols.findClass(
                    compatibleName(state.javaClass) + "\$Builder",
                    state.javaClass.classLoader,
                ),
                state,
            )
            VolumeUiSymbols.callMethod(builder, "setVolumeRowList", enabled)
            VolumeUiSymbols.callMethod(builder, "build")
        } catch (_: Throwable) {
            state
        }
    }

    /**
     * Rebuilds each owned row with a clickable icon into a fresh list and leaves the input list
     * untouched. A failure on any row returns the original list.
     */
    fun enableOwnedIcon(rows: Any?): Any? {
        if (closed || rows !is MutableList<*>) return rows
        return try {
            val copy = ArrayList<Any?>(rows)
            for (index in copy.indices) {
                val row = copy[index]
                val stream = VolumeUiSymbols.callMethod(row, "getStreamType") as Int
                if (!volumeIcons.owns(stream)) continue
                val ownedRow = row!!
                val builder = VolumeUiSymbols.newInstance(
                    VolumeUiSymbols.findClass(compatibleName(ownedRow.javaClass) + "\$Builder", ownedRow.javaClass.classLoader),
                    ownedRow,
                )
                VolumeUiSymbols.callMethod(builder, "isIconClickable", true)
                copy[index] = VolumeUiSymbols.callMethod(builder, "build")
            }
            copy
        } catch (_: Throwable) {
            rows
        }
    }

    /**
     * Returns the display title from the owned session's metadata. It returns null when the
     * session is not owned, has no metadata, or the read fails.
     */
    fun receiverNameFor(sessionId: Any?): String? {
        if (!ownsSession(sessionId)) return null
        return try {
            remoteController.metadata
                ?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Feeds a volume event into the panel as a remote change of the owned session. It returns
     * false when closed, outside normal audio mode, when the session cannot be registered with the
     * panel, or on failure.
     */
    fun redirectLocalUi(controller: Any, flags: Int): Boolean {
        if (closed || audio.mode != AudioManager.MODE_NORMAL) return false
        return try {
            val localMediaSessions = VolumeUiSymbols.getObjectField(controller, "mMediaSessions")
            val token = remoteController.sessionToken
            val sessionsField = VolumeUiSymbols.getObjectField(localMediaSessions, "mRecords")
            val records = if (sessionsField is MutableMap<*, *>) {
                sessionsField
            } else {
                null
            }
            // If the panel's records lack the token, this forces a refresh with the current active
            // sessions. It tries the accessor method first, then the method itself. If the token
            // is still missing, it returns false.
            if (records != null && token !in records) {
                try {
                    VolumeUiSymbols.callStaticMethod(
                        localMediaSessions!!.javaClass,
                        "access\$onActiveSessionsUpdatedH",
                        localMediaSessions,
                        mediaSessions.getActiveSessions(null),
                    )
                } catch (_: Throwable) {
                    VolumeUiSymbols.callMethod(
                        localMediaSessions,
                        "onActiveSessionsUpdatedH",
                        mediaSessions.getActiveSessions(null),
                    )
                }
                if (token !in records) return false
            }
            // Falls back to a fixed label when the session has no display title.
            val title = remoteController.metadata
                ?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
                ?: "HomePod Bridge"
            VolumeUiSymbols.callMethod(
                localMediaSessions,
                "updateRemoteH",
                token,
                title,
                remoteController.playbackInfo,
            )
            val callbacks = VolumeUiSymbols.getObjectField(controller, "mMediaSessionsCallbacksW")
            val idClass = VolumeUiSymbols.findClassIfExists(
                "com.android.settingslib.volume.MediaSessions\$SessionId\$Media",
                controller.javaClass.classLoader,
            )
            // Wraps the token in the SessionId.Media type when that class exists, and otherwise
            // passes the bare token.
            val routedSessionId = if (idClass != null) {
                VolumeUiSymbols.newInstance(idClass, token)
            } else {
                token
            }
            VolumeUiSymbols.callMethod(
                callbacks,
                "onRemoteVolumeChanged",
                routedSessionId,
                flags,
            )
            // Both bits must be set. Flags carrying only FLAG_SHOW_UI do not count as a key press.
            val fromKey = AudioManager.FLAG_SHOW_UI or
                VolumeUiSymbols.getStaticIntField(AudioManager::class.java, "FLAG_FROM_KEY")
            if (flags and fromKey == fromKey) {
                // The time is captured before posting, so queue delay does not shift the key
                // timing.
                val keyTime = SystemClock.uptimeMillis()
                handler.post {
                    if (!closed) {
                        volumeKeys.key(keyTime)
                        scheduleKeys()
                    }
                }
            }
            true
        } catch (error: Throwable) {
            // Only the first failure is logged for the endpoint's lifetime. Later failures return
            // false silently.
            if (!panelErrorLogged) {
                panelErrorLogged = true
                Hooks.log("HomePod Bridge: remote volume panel failed")
                Hooks.log(error)
            }
            false
        }
    }

    /**
     * Puts the speaker back to the snapshot after a local change. The fine path writes the old
     * fine value when it differs. Otherwise, a differing index is reported back through
     * notifyAbsoluteVolumeChanged using the snapshot.
     */
    private fun restoreLocalVolume() {
        if (previousFineVolume >= 0) {
            val current = VolumeUiSymbols.callMethod(
                audio,
                "semGetFineVolume",
                AudioManager.STREAM_MUSIC,
                2,
            ) as Int
            if (current != previousFineVolume) {
                VolumeUiSymbols.callMethod(
                    audio, "semSetFineVolume", AudioManager.STREAM_MUSIC, previousFineVolume,
                    VolumeUiSymbols.getStaticIntField(AudioManager::class.java, "FLAG_ABSOLUTE_VOLUME"), 2,
                )
            }
            return
        }
        val current = VolumeUiSymbols.callMethod(manager, "getDeviceVolume", previousVolume, device)
        if (VolumeUiSymbols.callMethod(current, "getVolumeIndex") !=
            VolumeUiSymbols.callMethod(previousVolume, "getVolumeIndex")
        ) {
            VolumeUiSymbols.callMethod(
                manager, "notifyAbsoluteVolumeChanged", previousVolume, device,
            )
        }
    }

    /**
     * Batches key changes into one drain 30 ms later. Each delta is sent as ADJUST_VOLUME, and a
     * new drain is scheduled while keys remain pending.
     */
    private fun scheduleKeys() {
        if (closed || drainScheduled) return
        drainScheduled = true
        handler.postDelayed(
            {
                // Cleared before the closed check. After close, scheduleKeys returns early anyway.
                drainScheduled = false
                if (closed) return@postDelayed
                for (delta in volumeKeys.drain(SystemClock.uptimeMillis())) {
                    send(RootProtocol.ADJUST_VOLUME, delta)
                }
                if (volumeKeys.pendingKeys()) scheduleKeys()
            },
            30L,
        )
    }

    /**
     * The log runs before the closed check, so calls made after close are still logged. Each call
     * sends a one-way transaction holding the interface token and one int, with no reply parcel.
     */
    private fun send(code: Int, value: Int) {
        Log.i("HomePodBridgeUi", "Volume callback code=$code value=$value closed=$closed")
        if (closed) return
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken(RootProtocol.VOLUME_CALLBACK)
            data.writeInt(value)
            callback.transact(
                code,
                data,
                null,
                IBinder.FLAG_ONEWAY,
            )
        } catch (_: RemoteException) {
            // A RemoteException, for example from a dead callback process, closes the endpoint.
            close()
        } finally {
            data.recycle()
        }
    }

    /**
     * Synchronized because the owner, a failing listener and send can all call it. Setting closed
     * first stops later callbacks and sends.
     */
    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        if (SystemVolumeUi.active == this) SystemVolumeUi.active = null
        if (registered) {
            try {
                val behavior = VolumeUiSymbols.callMethod(
                    manager,
                    "getDeviceVolumeBehavior",
                    device,
                ) as? Int
                // The behavior and the volume are restored only when the speaker still reports
                // behavior code 3. Any other value, or any failure, leaves them untouched.
                if (behavior == 3) {
                    VolumeUiSymbols.callMethod(
                        manager,
                        "resetDeviceAbsoluteVolumeBehavior",
                        device,
                    )
                    // A fine snapshot is restored with the fine setter. Otherwise, the device
                    // volume snapshot is written back.
                    if (previousFineVolume >= 0) {
                        VolumeUiSymbols.callMethod(
                            audio, "semSetFineVolume",
                            AudioManager.STREAM_MUSIC, previousFineVolume, 0,
                            2,
                        )
                    } else {
                        VolumeUiSymbols.callMethod(
                            manager, "setDeviceVolume", previousVolume, device,
                        )
                    }
                }
            } catch (_: Throwable) {
            }
        }
        // quitSafely lets messages already due run and drops delayed ones, such as a pending key
        // drain.
        thread.quitSafely()
    }

}
