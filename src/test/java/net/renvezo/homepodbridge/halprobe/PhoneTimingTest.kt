/*
 * Checks PhoneTiming. Each period comes out as a multiple of sixteen frames: 1 gives 48, 2 gives
 * 96 and 21 gives 928. fastest equals PhoneTiming(2, 96). Bad constructor values throw, while
 * fromStored turns a stored 0 into fastest and keeps valid pairs. nearest rounds to the closest
 * allowed value and throws above 21 or on NaN.
 */
package net.renvezo.homepodbridge.halprobe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PhoneTimingTest {
    @Test fun periodsRoundUpToSixteenFramesAndFastestIsTwoMilliseconds() {
        assertEquals(listOf(48, 96, 928), listOf(1, 2, 21).map { PhoneTiming(it, 96).periodFrames() })
        assertEquals(PhoneTiming(2, 96), PhoneTiming.fastest())
        assertEquals(96, PhoneTiming.fastest().periodFrames())
    }

    @Test fun invalidValuesThrowButStoredOnesFallBack() {
        assertThrows(IllegalArgumentException::class.java) { PhoneTiming(-1, -1) }
        // Values of 22 in the first place and 801 in the second are each refused.
        assertThrows(IllegalArgumentException::class.java) { PhoneTiming(22, 96) }
        assertThrows(IllegalArgumentException::class.java) { PhoneTiming(2, 801) }
        assertEquals(PhoneTiming.fastest(), PhoneTiming.fromStored(0, 96))
        assertEquals(PhoneTiming(11, 447), PhoneTiming.fromStored(11, 447))
    }

    @Test fun nearestPicksTheClosestActualPeriodWithinTheDialogRange() {
        assertEquals(PhoneTiming(1, 64), PhoneTiming.nearest(1.09, 64))
        assertEquals(PhoneTiming(21, 800), PhoneTiming.nearest(21.04, 800))
        // 5.3 is closer to 5 than to 6, so nearest picks 5.
        assertEquals(PhoneTiming(5, 96), PhoneTiming.nearest(5.3, 96))
        assertThrows(IllegalArgumentException::class.java) { PhoneTiming.nearest(21.1, 96) }
        assertThrows(IllegalArgumentException::class.java) { PhoneTiming.nearest(Double.NaN, 96) }
    }
}
