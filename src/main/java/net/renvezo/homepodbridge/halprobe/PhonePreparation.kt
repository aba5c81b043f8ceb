package net.renvezo.homepodbridge.halprobe

/**
 * The HalRootProbe operation that prepares the phone's timing in one step: the owned reserve and
 * the latency window. They are restored separately, by "restore-reserve-<frames>" and
 * "restore-window-<frames>".
 */
class PhonePreparation(private val timing: PhoneTiming) {
    fun command() = "reserve-${timing.reserveFrames()}-window-${timing.latencyWindowFrames()}"
}
