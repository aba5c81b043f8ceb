package net.renvezo.homepodbridge

import android.media.session.PlaybackState

/**
 * Tie-break example: a buffering source-package session scores (2, 1) and loses to a playing
 * session from another app at (3, 0). Between equal scores, the lower index wins.
 */
internal data class MediaSessionChoice(
    val packageName: String,
    val state: Int,
    val voice: Boolean = false,
) {
    companion object {
        // Restricted to the source package, a paused session is still accepted.
        // When following all apps, however, a buffering session from an unrelated app
        // must not displace an actually playing stream. Priority is therefore explicit: active
        // playback first, then buffering or connecting, then the source package, and the lower
        // index only between equals.
        fun choose(
            sessions: List<MediaSessionChoice>,
            sourcePackage: String?,
            whole: Boolean,
        ): Int? =
            sessions.indices
                .filter { index ->
                    val session = sessions[index]
                    // This app's own sessions and voice sessions never qualify. A paused session
                    // counts only when following just the source package. When nothing qualifies,
                    // choose returns null.
                    session.packageName != BuildConfig.APPLICATION_ID &&
                        !session.voice &&
                        (whole || session.packageName == sourcePackage) &&
                        (session.state in setOf(
                            PlaybackState.STATE_PLAYING,
                            PlaybackState.STATE_BUFFERING,
                            PlaybackState.STATE_CONNECTING,
                        ) || (
                            !whole && session.state == PlaybackState.STATE_PAUSED
                        ))
                }
                .maxWithOrNull(
                    compareBy<Int>(
                        { index ->
                            when (sessions[index].state) {
                                PlaybackState.STATE_PLAYING -> 3
                                PlaybackState.STATE_BUFFERING,
                                PlaybackState.STATE_CONNECTING,
                                -> 2
                                else -> 1
                            }
                        },
                        { index -> if (sessions[index].packageName == sourcePackage) 1 else 0 },
                        { index -> -index },
                    ),
                )
    }
}
