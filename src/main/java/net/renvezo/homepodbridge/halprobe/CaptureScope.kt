package net.renvezo.homepodbridge.halprobe

import android.media.AudioAttributes

/**
 * What a registered policy captures. Whole scope captures everything except excludedUid and the
 * voice usages; otherwise only media usage from selectedUid is matched. Zero-only scopes are the
 * root host's own tests: it plays the digital zeros itself, so they select its own uid, 0.
 */
class CaptureScope(
    private val whole: Boolean,
    private val selectedUid: Int,
    private val excludedUid: Int,
    private val zeroOnly: Boolean,
    private val pulse: Boolean,
) {
    fun whole() = whole
    fun selectedUid() = selectedUid
    fun excludedUid() = excludedUid
    fun zeroOnly() = zeroOnly
    fun pulse() = pulse

    /** Non-null exactly in whole scope, as RegisteredPolicy requires. */
    fun excludedUsages(): IntArray? = if (whole) {
        intArrayOf(AudioAttributes.USAGE_VOICE_COMMUNICATION, AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
    } else null

    fun matchedUsage() = AudioAttributes.USAGE_MEDIA

    companion object {
        /** The host runs as root (rootPreflight) and its ZeroPlayback plays from this uid. */
        private const val SELF_UID = 0

        /**
         * Parses the mode RootHalInput sends. The first five modes may carry "-short"; the fixed
         * target tests never do. Any other mode is refused.
         */
        @JvmStatic
        fun parse(scope: String, targetUid: Int, bridgeUid: Int): CaptureScope {
            val base = scope.removeSuffix("-short")
            val mode = if (base in listOf("test-cycle", "test-whole", "test-selected", "whole", "selected")) base else scope
            return when (mode) {
                "whole" -> CaptureScope(true, targetUid, bridgeUid, false, false)
                "selected" -> CaptureScope(false, targetUid, bridgeUid, false, false)
                "test-whole" -> CaptureScope(true, SELF_UID, bridgeUid, true, false)
                "test-cycle" -> CaptureScope(false, SELF_UID, bridgeUid, true, true)
                "test-selected", "test-target-752", "test-target-768" -> CaptureScope(false, SELF_UID, bridgeUid, true, false)
                else -> throw SecurityException("Unknown capture scope")
            }
        }
    }
}
