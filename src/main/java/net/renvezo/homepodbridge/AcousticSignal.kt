/*
 * Generates three short diagnostic chirps and places them on a 44,100 Hz output timeline. Each
 * tone lasts 3,528 frames (80 ms); tone i starts at frame 88,200 + i·26,460, so tone 1 starts at
 * 114,660. Each sample is a linear sweep from LOW to HIGH, shaped by a Hann window, scaled to at
 * most about 3,932, and with its sign set by a per-tone 16-bit code.
 */
package net.renvezo.homepodbridge

import kotlin.math.cos
import kotlin.math.sin

object AcousticSignal {
    const val RATE = 44_100
    const val COUNT = 3
    const val TONE_FRAMES = RATE * 80 / 1000
    const val GAP_FRAMES = RATE * 600 / 1_000
    const val FIRST_FRAME = RATE * 2

    @JvmField val PHASE_CODE = intArrayOf(44257, 46291, 27047)
    @JvmField val LOW = intArrayOf(1_600, 2_100, 1_300)
    @JvmField val HIGH = intArrayOf(3_900, 4_700, 3_400)
    const val PEAK = 0.12

    @JvmStatic
    fun firstFrame(index: Int): Long = FIRST_FRAME + index.toLong() * GAP_FRAMES

    @JvmStatic
    fun sample(index: Int, frame: Int): Short {
        // Any index or frame out of range gives silence.
        if (index !in 0 until COUNT || frame !in 0 until TONE_FRAMES) return 0
        return sample(LOW[index], HIGH[index], PHASE_CODE[index], frame)
    }

    // Linear chirp from low to high under a Hann window; each of 16 chips flips polarity by one bit of the code.
    @JvmStatic
    fun sample(low: Int, high: Int, code: Int, frame: Int): Short {
        if (frame !in 0 until TONE_FRAMES) return 0
        val seconds = frame / RATE.toDouble()
        val sweepSeconds = TONE_FRAMES.toDouble() / RATE
        // The frequency rises linearly, so tone 0 sweeps from 1,600 Hz at frame 0 to 3,900 Hz at
        // the end.
        val phase = 2.0 * Math.PI * (low * seconds + (high - low) * 0.5 * seconds * seconds / sweepSeconds)
        val fade = 0.5 - 0.5 * cos(2.0 * Math.PI * frame / (TONE_FRAMES - 1))
        // The 3,528 frames split into 16 chips; frame 1,764 gives 28,224 / 3,528 = 8 and uses bit
        // 8 of the code.
        val chip = ((code shr ((frame shl 4) / TONE_FRAMES)) and 1)
        val polarity = if (chip == 0) -1.0 else 1.0
        return Math.round(fade * (PEAK * Short.MAX_VALUE) * sin(phase) * polarity).toInt().toShort()
    }
}
