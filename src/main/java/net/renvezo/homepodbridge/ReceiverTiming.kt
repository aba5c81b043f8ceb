/*
 * Holds a receiver's buffer minimum, maximum and presentation delay in milliseconds. Each value is
 * clamped to the shared timing limits when constructed, and the object compares, hashes and prints
 * by its clamped values.
 */
package net.renvezo.homepodbridge

import kotlin.jvm.JvmStatic
import net.renvezo.homepodbridge.BufferLimits.TIMING_MAX_MS
import net.renvezo.homepodbridge.BufferLimits.TIMING_MIN_MS

/** Receiver buffer bounds in milliseconds, clamped on construction. */
class ReceiverTiming(
    val independent: Boolean,
    minimumMs: Int,
    maximumMs: Int,
    presentationMs: Int,
) {
    /**
     * The maximum is raised to the clamped minimum if it falls below it, so minimumMs never
     * exceeds maximumMs; the presentation value is not ordered against either.
     */
    val minimumMs = clamp(minimumMs); val maximumMs = maxOf(this.minimumMs, clamp(maximumMs))
    val presentationMs = clamp(presentationMs)

    fun independent() = independent
    fun minimumMs() = minimumMs
    fun maximumMs() = maximumMs
    fun presentationMs() = presentationMs

    /**
     * Equality uses the clamped fields, so two timings built from different raw inputs that clamp
     * to the same values are equal.
     */
    override fun equals(other: Any?) = other is ReceiverTiming && independent == other.independent &&
        minimumMs == other.minimumMs && maximumMs == other.maximumMs && presentationMs == other.presentationMs

    override fun hashCode() =
        ((independent.hashCode() * 31 + minimumMs.hashCode()) * 31 + maximumMs.hashCode()) * 31 + presentationMs.hashCode()

    override fun toString() = "ReceiverTiming[independent=$independent, minimumMs=$minimumMs, " +
        "maximumMs=$maximumMs, presentationMs=$presentationMs]"

    companion object {
        /** Timing linked to a single target; the minimum is capped at 250 ms. */
        @JvmStatic fun linked(targetMs: Int) =
            ReceiverTiming(false, minOf(targetMs, 250), targetMs, targetMs)
        @JvmStatic private fun clamp(value: Int) = BufferLimits.clamp(value, TIMING_MIN_MS, TIMING_MAX_MS)
    }

}
