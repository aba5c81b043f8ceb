/*
 * Declares the JNI entry points into the native homepod_bridge library. The object keeps no Kotlin
 * state, and every member is a static external function. Of the code here, NowPlayingPublisher
 * calls nowPlaying with the instance value it was constructed with.
 */
package net.renvezo.homepodbridge

import java.nio.ByteBuffer

internal object NativeSender {
    init {
        // Runs once, on first access to the object, so a missing or unloadable library surfaces as
        // an UnsatisfiedLinkError at that first call.
        System.loadLibrary("homepod_bridge")
    }

    @JvmStatic external fun instanceId(): Long
    @JvmStatic external fun preparedAtNanos(): Long
    @JvmStatic external fun inputReady()

    @JvmStatic
    external fun start(
        host: String,
        port: Int,
        name: String,
        deviceId: String,
        identity: String,
        volumeLimit: Int,
        bufferMs: Int,
        latencyMs: Int,
        independentTiming: Boolean,
        receiverMinimumMs: Int,
        receiverMaximumMs: Int,
        packetFrames: Int,
        compressedAudio: Boolean,
        adaptiveBuffer: Boolean,
        networkPriority: Boolean,
        awaitCapture: Boolean,
    )

    @JvmStatic external fun write(pcm: ByteBuffer, byteCount: Int): Boolean
    @JvmStatic external fun openZeroCodecProbe(): Boolean
    @JvmStatic external fun encodeZeroProbe(pcm: ByteBuffer, frames: Int): LongArray?
    @JvmStatic external fun closeZeroCodecProbe()
    @JvmStatic external fun stop()
    @JvmStatic external fun volume(volume: Int)

    /**
     * NowPlayingPublisher passes UTF-8 bytes, an empty artwork array rather than null, and -1 for
     * an unknown position or duration.
     */
    @JvmStatic
    external fun nowPlaying(
        instance: Long,
        title: ByteArray,
        artist: ByteArray,
        album: ByteArray,
        artwork: ByteArray?,
        positionMs: Long,
        durationMs: Long,
    )

    @JvmStatic external fun state(): Int

    @JvmStatic external fun timing(): IntArray?

    @JvmStatic external fun network(): LongArray?

    @JvmStatic external fun pipeline(): LongArray?

    @JvmStatic external fun receiverRejection(): IntArray?
    @JvmStatic external fun diagnostic(): String?
    @JvmStatic external fun metadataStatus(): LongArray?
}
