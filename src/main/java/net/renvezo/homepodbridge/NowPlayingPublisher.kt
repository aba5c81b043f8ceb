/*
 * Mirrors the metadata and playback position of the current media session into the native sender's
 * nowPlaying call. Everything runs on one handler thread. A two-second poll asks RootConnector for
 * the session, rebinds a MediaController when the token changes and republishes the position.
 * Controller callbacks debounce metadata changes and publish state changes, and updateMetadata
 * caches the text, duration and JPEG artwork that publish sends. close sets an atomic flag and
 * posts the final unregistering to the same thread.
 */
package net.renvezo.homepodbridge

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.math.roundToInt

internal class NowPlayingPublisher(
    context: Context,
    private val lifetime: IBinder,
    private val instance: Long,
) : AutoCloseable {
    private val context = context.applicationContext
    /**
     * All fields except closed are touched only on this thread, because the poll, the debounce and
     * the controller callbacks are all dispatched through handler.
     */
    private val thread = HandlerThread("HomePod-now-playing").apply { start() }
    private val handler = Handler(thread.looper)
    private val closed = AtomicBoolean()
    private var controller: MediaController? = null
    private var callback: MediaController.Callback? = null
    private var pendingMetadata: MediaMetadata? = null
    private var title = ""
    private var artist = ""
    private var album = ""
    private var cover = ByteArray(0)
    private var duration = -1L
    /**
     * Once anything has been sent, empty metadata is still published, so the receiver is cleared
     * rather than left showing the previous track.
     */
    private var published = false

    private val refreshMetadata = Runnable { updateMetadata(pendingMetadata) }
    private val poll = object : Runnable {
        override fun run() {
            if (closed.get()) return
            try {
                // Re-read the current media session on every poll so that token changes are
                // picked up; a failed read unbinds.
                bind(RootConnector.readMediaSession(lifetime).token)
                // Republishing here keeps the projected position moving even when the session
                // reports no state change.
                controller?.let { publish(it.playbackState) }
            } catch (_: RuntimeException) {
                bind(null)
            }
            if (!closed.get()) handler.postDelayed(this, 2_000L)
        }
    }

    init {
        handler.post(poll)
    }

    private fun bind(token: MediaSession.Token?) {
        // Tokens are compared by equality, so an unchanged session keeps its controller and
        // callback.
        if (closed.get() || token == controller?.sessionToken) return
        callback?.let { runCatching { controller?.unregisterCallback(it) } }
        callback = null
        controller = null
        // Drops any debounced update from the old session so it cannot overwrite the new session's
        // fields.
        handler.removeCallbacks(refreshMetadata)
        pendingMetadata = null
        if (token == null) {
            // Clears the cached fields; empty values go out only if something was published
            // before.
            updateMetadata(null)
            return
        }

        val newController = MediaController(context, token)
        controller = newController
        callback = object : MediaController.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadata?) {
                // Identity checks ignore callbacks from a controller that has since been replaced.
                if (controller !== newController || closed.get()) return
                pendingMetadata = metadata
                handler.removeCallbacks(refreshMetadata)
                // A burst of changes within 250 ms collapses into one update carrying the last
                // metadata.
                handler.postDelayed(refreshMetadata, 250)
            }

            override fun onPlaybackStateChanged(state: PlaybackState?) {
                if (controller === newController) publish(state)
            }

            override fun onSessionDestroyed() {
                if (controller === newController) bind(null)
            }
        }.also { newController.registerCallback(it, handler) }
        updateMetadata(newController.metadata)
    }

    private fun updateMetadata(metadata: MediaMetadata?) {
        if (closed.get()) return
        title = firstText(metadata, MediaMetadata.METADATA_KEY_TITLE, MediaMetadata.METADATA_KEY_DISPLAY_TITLE)
        artist = firstText(
            metadata,
            MediaMetadata.METADATA_KEY_ARTIST,
            MediaMetadata.METADATA_KEY_ALBUM_ARTIST,
            MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE,
        )
        album = firstText(metadata, MediaMetadata.METADATA_KEY_ALBUM)
        duration = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION)?.takeIf { it > 0 } ?: -1L
        cover = artwork(metadata)
        publish(controller?.playbackState)
    }

    /**
     * Returns the first key whose text is not blank, cut to 1024 characters, or an empty string
     * when no key qualifies.
     */
    private fun firstText(metadata: MediaMetadata?, vararg keys: String): String =
        keys.firstNotNullOfOrNull { key ->
            metadata?.getText(key)?.toString()?.takeUnless { it.isBlank() }
        }?.take(1024).orEmpty()

    private fun artwork(metadata: MediaMetadata?): ByteArray {
        if (metadata == null) return ByteArray(0)
        return try {
            val source = sequenceOf(
                MediaMetadata.METADATA_KEY_ART,
                MediaMetadata.METADATA_KEY_ALBUM_ART,
                MediaMetadata.METADATA_KEY_DISPLAY_ICON,
            ).mapNotNull { metadata.getBitmap(it) }.firstOrNull() ?: return ByteArray(0)
            if (source.isRecycled || source.width <= 0 || source.height <= 0) return ByteArray(0)
            // Shrinks the longer side to 512 pixels but never enlarges. For example, 1024x768
            // gives a ratio of 0.5 and 512x384, while 300x200 keeps a ratio of 1.
            val ratio = min(1.0, 512.0 / maxOf(source.width, source.height))
            val scaled = Bitmap.createScaledBitmap(
                source,
                maxOf(1, (source.width * ratio).roundToInt()),
                maxOf(1, (source.height * ratio).roundToInt()),
                true,
            )
            try {
                val output = ByteArrayOutputStream()
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, 80, output)) return ByteArray(0)
                val jpeg = output.toByteArray()
                // Artwork larger than 256 KiB is dropped entirely and sent as an empty array.
                return if (jpeg.size > 256 * 1024) ByteArray(0) else jpeg
            } finally {
                // createScaledBitmap can return the source itself when the size is unchanged, and
                // that bitmap belongs to the metadata, so only a new copy is recycled.
                if (scaled !== source) scaled.recycle()
            }
        } catch (_: RuntimeException) {
            ByteArray(0)
        }
    }

    private fun publish(state: PlaybackState?) {
        // Because && binds tighter than ||, this returns when closed, or when every field is empty
        // and nothing has ever been published.
        if (closed.get() || title.isEmpty() && artist.isEmpty() && album.isEmpty() && cover.isEmpty() && !published) return
        val estimatedPosition = NowPlayingPosition.estimate(
            position = state?.position ?: -1L,
            updatedAt = state?.lastPositionUpdateTime ?: 0L,
            now = SystemClock.elapsedRealtime(),
            speed = state?.playbackSpeed ?: 0f,
            playing = state?.state == PlaybackState.STATE_PLAYING,
            duration = duration,
        )
        NativeSender.nowPlaying(
            instance,
            title.toByteArray(Charsets.UTF_8),
            artist.toByteArray(Charsets.UTF_8),
            album.toByteArray(Charsets.UTF_8),
            cover,
            estimatedPosition,
            duration,
        )
        published = true
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        handler.removeCallbacksAndMessages(null)
        // Unregistering runs on the handler thread, where the callback was registered, and
        // quitSafely then ends the thread after this last task.
        handler.post {
            try {
                callback?.let { controller?.unregisterCallback(it) }
            } finally {
                controller = null
                cover = ByteArray(0)
                thread.quitSafely()
            }
        }
    }
}
