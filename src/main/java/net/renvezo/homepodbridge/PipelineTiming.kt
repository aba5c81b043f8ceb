package net.renvezo.homepodbridge

/**
 * One heartbeat's pipeline report: the bridge's capture timing (SystemAudioBridge's 11 entries),
 * the native sender's pipeline counters, the pipe transit time in microseconds, when it was
 * sampled (System.nanoTime) and the frames queued in a dedicated pipe (-1 when not applicable).
 */
class PipelineTiming(
    private val capture: LongArray?,
    pipeline: LongArray?,
    private val pipeMicros: Long,
    sampledAt: Long,
    bufferFrames: Long,
) {
    fun capture() = capture
    fun pipeMicros() = pipeMicros
}
