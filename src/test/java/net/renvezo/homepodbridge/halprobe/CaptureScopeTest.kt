/*
 * Checks CaptureScope.parse, which turns a mode string and two uids into a scope. shape lists five
 * accessors in a fixed order (whole, selected uid, excluded uid, zero-only, pulse), so one
 * assertEquals compares a whole scope. The tests cover each mode with and without "-short", the
 * usage filters for the whole and selected scopes, and the SecurityException that unknown modes
 * get.
 */
package net.renvezo.homepodbridge.halprobe

import android.media.AudioAttributes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CaptureScopeTest {
    private fun shape(scope: CaptureScope) =
        listOf(scope.whole(), scope.selectedUid(), scope.excludedUid(), scope.zeroOnly(), scope.pulse())

    @Test fun modesFromRootHalInputParseWithAndWithoutShort() {
        for (suffix in listOf("", "-short")) {
            // "whole" keeps the first uid as selected and the second as excluded, with zero-only
            // and pulse both off.
            assertEquals(listOf(true, 10123, 10200, false, false), shape(CaptureScope.parse("whole$suffix", 10123, 10200)))
            assertEquals(listOf(false, 10123, 10200, false, false), shape(CaptureScope.parse("selected$suffix", 10123, 10200)))
            // Zero tests capture the root host's own zero playback, uid 0.
            assertEquals(listOf(true, 0, 10200, true, false), shape(CaptureScope.parse("test-whole$suffix", 10123, 10200)))
            assertEquals(listOf(false, 0, 10200, true, false), shape(CaptureScope.parse("test-selected$suffix", 10123, 10200)))
            // Of the modes tested, only test-cycle turns pulse on.
            assertEquals(listOf(false, 0, 10200, true, true), shape(CaptureScope.parse("test-cycle$suffix", 10123, 10200)))
        }
        // A target test parses like test-selected. It is only accepted without the suffix.
        assertEquals(listOf(false, 0, 10200, true, false), shape(CaptureScope.parse("test-target-768", 10123, 10200)))
    }

    @Test fun wholeScopeExcludesVoiceUsagesAndSelectedMatchesMedia() {
        val whole = CaptureScope.parse("whole", 10123, 10200)
        assertArrayEquals(intArrayOf(AudioAttributes.USAGE_VOICE_COMMUNICATION,
            AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING), whole.excludedUsages())
        val selected = CaptureScope.parse("selected", 10123, 10200)
        assertNull(selected.excludedUsages())
        assertEquals(AudioAttributes.USAGE_MEDIA, selected.matchedUsage())
    }

    @Test fun unknownModesAndShortTargetTestsAreRefused() {
        // Parsing is case-sensitive and allows one suffix at most; an empty mode, an unknown word
        // and the listed target forms all throw.
        for (mode in listOf("", "everything", "test-target-752-short", "whole-short-short", "WHOLE", "test-target-800")) {
            assertThrows(mode, SecurityException::class.java) { CaptureScope.parse(mode, 10123, 10200) }
        }
    }
}
