/*
 * Clamps volume to between 0 and the smaller of maximum and BuildConfig.VOLUME_LIMIT.
 */
package net.renvezo.homepodbridge

import kotlin.jvm.JvmStatic

object VolumePolicy {
    @JvmStatic
    fun clamp(requested: Int, maximum: Int): Int =
        requested.coerceAtMost(maximum.coerceAtMost(BuildConfig.VOLUME_LIMIT)).coerceAtLeast(0)

    @JvmStatic
    fun apply(requested: Int): Int = clamp(requested, BuildConfig.VOLUME_LIMIT)
}
