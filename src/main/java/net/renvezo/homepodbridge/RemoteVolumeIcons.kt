/*
 * Answers volume requests for one owned stream id of 100 or more: a positive level is stored
 * through VolumePolicy and answered with 0, and a nonpositive level returns the stored value.
 */
package net.renvezo.homepodbridge

class RemoteVolumeIcons {
    @Volatile @JvmField var stream = -1
    private var audible = 1
    fun owns(requestedStream: Int) = stream >= 100 && stream == requestedStream
    fun target(requestedStream: Int, level: Int): Int? = synchronized(this) {
        if (!owns(requestedStream)) null
        else if (level > 0) { audible = VolumePolicy.apply(level); 0 } else audible
    }
}
