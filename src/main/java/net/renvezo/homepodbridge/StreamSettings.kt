/*
 * Keeps the audio-streaming configuration as an immutable value and turns it into the numbers the
 * capture and receiver code ask for. The constructor clamps durations, normalizes frame counts and
 * makes the low-latency, high-quality and manual flags mutually exclusive. The effective* and
 * requested* methods then let a preset profile override the stored values, so callers should read
 * those methods rather than the raw fields. Every change goes through a with* copy or preset, and
 * each of these rebuilds an instance through the constructor. Persistence uses two
 * SharedPreferences stores: save writes the main one and, in manual mode, also a manual copy,
 * while load and savedManual read them back through read.
 */
package net.renvezo.homepodbridge

import android.content.Context
import android.content.SharedPreferences
import net.renvezo.homepodbridge.BufferLimits.CAPTURE_MAX_MS
import net.renvezo.homepodbridge.BufferLimits.CAPTURE_MIN_MS
import net.renvezo.homepodbridge.BufferLimits.RESERVE_MAX_MS
import net.renvezo.homepodbridge.BufferLimits.RESERVE_MIN_MS
import net.renvezo.homepodbridge.BufferLimits.TIMING_MAX_MS
import net.renvezo.homepodbridge.BufferLimits.TIMING_MIN_MS
import net.renvezo.homepodbridge.halprobe.PhoneTiming

class StreamSettings @JvmOverloads constructor(
    wholeDevice: Boolean,
    bufferMs: Int,
    blockMs: Int,
    latencyMs: Int,
    lowLatency: Boolean = false,
    highQuality: Boolean = false,
    compressedAudio: Boolean = false,
    adaptiveBuffer: Boolean = true,
    deviceBuffer: Boolean = false,
    deviceBufferFrames: Int = 1856,
    dedicatedCapture: Boolean = false,
    receiverTiming: ReceiverTiming? = ReceiverTiming.linked(if (lowLatency) 50 else if (highQuality) 1500 else latencyMs),
    shortAudioPackets: Boolean = false,
    shortMixerPeriod: Boolean = false,
    manualMode: Boolean = false,
    phoneTiming: PhoneTiming? = PhoneTiming.fastest(),
    shortPacketFrames: Int = 88
) {
    init {
        // This checks the raw argument, so any other value throws IllegalArgumentException before
        // the properties are set. Code that builds settings from stored data must map sizes to 44
        // or 88 first, as read does.
        require(shortPacketFrames == 44 || shortPacketFrames == 88) { "Unsupported packet size" }
    }

    val wholeDevice: Boolean = wholeDevice
    /**
     * Each of the three durations is forced into its BufferLimits range, so the stored value can
     * differ from the argument. The effective* methods use these clamped copies only when no
     * preset overrides them.
     */
    val bufferMs: Int = BufferLimits.clamp(bufferMs, RESERVE_MIN_MS, RESERVE_MAX_MS)
    val blockMs: Int = BufferLimits.clamp(blockMs, CAPTURE_MIN_MS, CAPTURE_MAX_MS)
    val latencyMs: Int = BufferLimits.clamp(latencyMs, TIMING_MIN_MS, TIMING_MAX_MS)
    val lowLatency: Boolean = lowLatency

    // Low latency wins over high quality; manual mode only holds when no preset profile is set.
    val highQuality: Boolean = if (lowLatency) false else highQuality
    val compressedAudio: Boolean = compressedAudio
    val adaptiveBuffer: Boolean = adaptiveBuffer
    val deviceBuffer: Boolean = deviceBuffer

    // Only 928 is kept as is, everything else falls back to 1856 frames.
    val deviceBufferFrames: Int = if (deviceBufferFrames == 928) 928 else 1856
    val dedicatedCapture: Boolean = dedicatedCapture
    /**
     * A null argument falls back to timing linked to the clamped latency, not to the preset
     * latency that the parameter default uses.
     */
    val receiverTiming: ReceiverTiming = receiverTiming ?: ReceiverTiming.linked(this.latencyMs)
    val shortAudioPackets: Boolean = shortAudioPackets
    val shortMixerPeriod: Boolean = shortMixerPeriod
    /**
     * Here highQuality is the constructor argument, which shadows the property; the result is the
     * same because lowLatency already forces false. Together with the highQuality rule, at most
     * one of lowLatency, highQuality and manualMode is ever true.
     */
    val manualMode: Boolean = if (!lowLatency && !highQuality) manualMode else false
    /**
     * Null phone timing falls back to the fastest setting.
     */
    val phoneTiming: PhoneTiming = phoneTiming ?: PhoneTiming.fastest()
    val shortPacketFrames: Int = shortPacketFrames

    /**
     * Maps the exclusive flags to a number: 3 for manual, 1 for low latency, 2 for high quality, 0
     * when none is set. withProfile and preset take the same numbers.
     */
    fun profile(): Int =
        when {
            manualMode -> 3
            lowLatency -> 1
            highQuality -> 2
            else -> 0
        }

    /**
     * Presets override the stored reserve: low latency gives 8 ms with adaptive buffering or 0 ms
     * without, and high quality gives 150 ms. Profile 0 and manual mode use the clamped bufferMs.
     */
    fun effectiveBufferMs(): Int =
        when {
            lowLatency && adaptiveBuffer -> 8
            lowLatency -> 0
            highQuality -> 150
            else -> bufferMs
        }

    /**
     * Low latency reads in 2 ms blocks and high quality in 10 ms blocks; other modes use the
     * stored block size.
     */
    fun effectiveBlockMs(): Int =
        when {
            lowLatency -> 2
            highQuality -> 10
            else -> blockMs
        }

    /**
     * The linked receiver values below derive from this. For example, high quality requests 1500
     * ms for presentation and maximum, and 250 ms as minimum.
     */
    fun effectiveLatencyMs(): Int =
        when {
            lowLatency -> 50
            highQuality -> 1500
            else -> latencyMs
        }

    /**
     * Adaptive buffering only takes effect under the low-latency profile; elsewhere the stored
     * flag is ignored.
     */
    fun effectiveAdaptiveBuffer(): Boolean = !manualMode && lowLatency && adaptiveBuffer

    /**
     * The device buffer and dedicated capture are honored only in low latency or manual mode,
     * never in profile 0 or high quality.
     */
    fun effectiveDeviceBuffer(): Boolean = (lowLatency || manualMode) && deviceBuffer

    fun effectiveDedicatedCapture(): Boolean = (lowLatency || manualMode) && dedicatedCapture

    /**
     * Manual mode turns the short mixer period on whenever dedicated capture is effective,
     * whatever the stored flag says; in low latency the flag decides.
     */
    fun effectiveShortMixerPeriod(): Boolean = effectiveDedicatedCapture() && (manualMode || shortMixerPeriod)

    /**
     * Short packets also depend on dedicated capture being in effect, so the stored flag alone
     * does nothing.
     */
    fun effectiveShortAudioPackets(): Boolean = effectiveDedicatedCapture() && shortAudioPackets

    /**
     * Outside manual mode the stored phone timing is ignored and the fastest one is used.
     */
    fun effectivePhoneTiming(): PhoneTiming = if (manualMode) phoneTiming else PhoneTiming.fastest()

    /**
     * Asks for the packet size on the assumption that dedicated capture runs whenever the settings
     * allow it.
     */
    fun requestedPacketFrames(): Int = packetFramesForBackend(effectiveDedicatedCapture())

    /**
     * The caller passes whether the dedicated backend is actually active. The 44 or 88 frame
     * packets need both that and effectiveShortAudioPackets, otherwise packets are 352 frames; for
     * example, an active backend with short packets off still gives 352.
     */
    fun packetFramesForBackend(dedicatedActive: Boolean): Int =
        if (dedicatedActive && effectiveShortAudioPackets()) {
            shortPacketFrames
        } else {
            352
        }

    /**
     * Independent timing returns the stored minimum unchanged. Linked timing caps the minimum at
     * 250 ms, giving 50 for low latency and 250 for the 1500 ms high-quality latency.
     */
    fun requestedReceiverMinimumMs(): Int =
        if (receiverTiming.independent) {
            receiverTiming.minimumMs
        } else {
            minOf(effectiveLatencyMs(), 250)
        }

    /**
     * Linked timing uses the effective latency as the maximum and as the presentation offset.
     */
    fun requestedReceiverMaximumMs(): Int =
        if (receiverTiming.independent) {
            receiverTiming.maximumMs
        } else {
            effectiveLatencyMs()
        }

    fun requestedPresentationMs(): Int =
        if (receiverTiming.independent) {
            receiverTiming.presentationMs
        } else {
            effectiveLatencyMs()
        }

    // With dedicated capture one unit is 22 frames at 44.1 kHz.
    fun captureUnitMs(): Double =
        if (effectiveDedicatedCapture()) {
            0.4988662131519274
        } else {
            // Without dedicated capture one unit is a whole block, for example 2 ms in low
            // latency.
            effectiveBlockMs().toDouble()
        }

    // Stereo samples per block at 44.1 kHz.
    fun samplesPerRead(): Int = (effectiveBlockMs() * 44100 / 1000) shl 1

    /**
     * Each with* method copies every field into a new instance. Only the named argument changes,
     * though the constructor may still normalize it.
     */
    fun withWholeDevice(enabled: Boolean): StreamSettings =
        StreamSettings(
            enabled, bufferMs, blockMs, latencyMs, lowLatency, highQuality, compressedAudio, adaptiveBuffer,
            deviceBuffer, deviceBufferFrames, dedicatedCapture, receiverTiming, shortAudioPackets, shortMixerPeriod,
            manualMode, phoneTiming, shortPacketFrames
        )

    /**
     * Profiles 1, 2 and 3 each set exactly one flag; any other value clears all three and gives
     * profile 0. Stored buffers and all other options are kept.
     */
    fun withProfile(profile: Int): StreamSettings =
        StreamSettings(
            wholeDevice, bufferMs, blockMs, latencyMs, profile == 1, profile == 2, compressedAudio, adaptiveBuffer,
            deviceBuffer, deviceBufferFrames, dedicatedCapture, receiverTiming, shortAudioPackets, shortMixerPeriod,
            profile == 3, phoneTiming, shortPacketFrames
        )

    fun withCompression(enabled: Boolean): StreamSettings =
        StreamSettings(
            wholeDevice, bufferMs, blockMs, latencyMs, lowLatency, highQuality, enabled, adaptiveBuffer,
            deviceBuffer, deviceBufferFrames, dedicatedCapture, receiverTiming, shortAudioPackets, shortMixerPeriod,
            manualMode, phoneTiming, shortPacketFrames
        )

    /**
     * Custom buffers leave the low-latency and high-quality presets so the new values take effect.
     * Manual mode is kept, so the result is profile 0 or 3.
     */
    fun withBuffers(buffer: Int, block: Int, latency: Int): StreamSettings =
        StreamSettings(
            wholeDevice, buffer, block, latency, false, false, compressedAudio, adaptiveBuffer,
            deviceBuffer, deviceBufferFrames, dedicatedCapture, receiverTiming, shortAudioPackets, shortMixerPeriod,
            manualMode, phoneTiming, shortPacketFrames
        )

    fun withAdaptiveBuffer(enabled: Boolean): StreamSettings =
        StreamSettings(
            wholeDevice, bufferMs, blockMs, latencyMs, lowLatency, highQuality, compressedAudio, enabled,
            deviceBuffer, deviceBufferFrames, dedicatedCapture, receiverTiming, shortAudioPackets, shortMixerPeriod,
            manualMode, phoneTiming, shortPacketFrames
        )

    fun withDeviceBuffer(enabled: Boolean): StreamSettings =
        StreamSettings(
            wholeDevice, bufferMs, blockMs, latencyMs, lowLatency, highQuality, compressedAudio, adaptiveBuffer,
            enabled, deviceBufferFrames, dedicatedCapture, receiverTiming, shortAudioPackets, shortMixerPeriod,
            manualMode, phoneTiming, shortPacketFrames
        )

    /**
     * Any frame count other than 928 becomes 1856 in the constructor.
     */
    fun withDeviceBufferFrames(frames: Int): StreamSettings =
        StreamSettings(
            wholeDevice, bufferMs, blockMs, latencyMs, lowLatency, highQuality, compressedAudio, adaptiveBuffer,
            deviceBuffer, frames, dedicatedCapture, receiverTiming, shortAudioPackets, shortMixerPeriod,
            manualMode, phoneTiming, shortPacketFrames
        )

    fun withDedicatedCapture(enabled: Boolean): StreamSettings =
        StreamSettings(
            wholeDevice, bufferMs, blockMs, latencyMs, lowLatency, highQuality, compressedAudio, adaptiveBuffer,
            deviceBuffer, deviceBufferFrames, enabled, receiverTiming, shortAudioPackets, shortMixerPeriod,
            manualMode, phoneTiming, shortPacketFrames
        )

    fun withReceiverTiming(timing: ReceiverTiming): StreamSettings =
        StreamSettings(
            wholeDevice, bufferMs, blockMs, latencyMs, lowLatency, highQuality, compressedAudio, adaptiveBuffer,
            deviceBuffer, deviceBufferFrames, dedicatedCapture, timing, shortAudioPackets, shortMixerPeriod,
            manualMode, phoneTiming, shortPacketFrames
        )

    fun withShortMixerPeriod(enabled: Boolean): StreamSettings =
        StreamSettings(
            wholeDevice, bufferMs, blockMs, latencyMs, lowLatency, highQuality, compressedAudio, adaptiveBuffer,
            deviceBuffer, deviceBufferFrames, dedicatedCapture, receiverTiming, shortAudioPackets, enabled,
            manualMode, phoneTiming, shortPacketFrames
        )

    fun withShortAudioPackets(enabled: Boolean): StreamSettings =
        StreamSettings(
            wholeDevice, bufferMs, blockMs, latencyMs, lowLatency, highQuality, compressedAudio, adaptiveBuffer,
            deviceBuffer, deviceBufferFrames, dedicatedCapture, receiverTiming, enabled, shortMixerPeriod,
            manualMode, phoneTiming, shortPacketFrames
        )

    /**
     * Values other than 44 or 88 throw from the init check.
     */
    fun withShortPacketFrames(frames: Int): StreamSettings =
        StreamSettings(
            wholeDevice, bufferMs, blockMs, latencyMs, lowLatency, highQuality, compressedAudio, adaptiveBuffer,
            deviceBuffer, deviceBufferFrames, dedicatedCapture, receiverTiming, shortAudioPackets, shortMixerPeriod,
            manualMode, phoneTiming, frames
        )

    /**
     * Enabling clears both presets first, because the constructor would otherwise drop manual
     * mode. Disabling keeps the stored preset flags, so the result returns to whichever preset was
     * stored, or to profile 0.
     */
    fun withManualMode(enabled: Boolean): StreamSettings =
        if (enabled) {
            StreamSettings(
                wholeDevice, bufferMs, blockMs, latencyMs, false, false, compressedAudio, adaptiveBuffer,
                deviceBuffer, deviceBufferFrames, dedicatedCapture, receiverTiming, shortAudioPackets,
                shortMixerPeriod, true, phoneTiming, shortPacketFrames
            )
        } else {
            StreamSettings(
                wholeDevice, bufferMs, blockMs, latencyMs, lowLatency, highQuality, compressedAudio, adaptiveBuffer,
                deviceBuffer, deviceBufferFrames, dedicatedCapture, receiverTiming, shortAudioPackets,
                shortMixerPeriod, false, phoneTiming, shortPacketFrames
            )
        }

    fun withPhoneTiming(timing: PhoneTiming): StreamSettings =
        StreamSettings(
            wholeDevice, bufferMs, blockMs, latencyMs, lowLatency, highQuality, compressedAudio, adaptiveBuffer,
            deviceBuffer, deviceBufferFrames, dedicatedCapture, receiverTiming, shortAudioPackets, shortMixerPeriod,
            manualMode, timing, shortPacketFrames
        )

    // Freezes the currently effective values into an independent manual configuration.
    fun asManual(): StreamSettings =
        StreamSettings(
            wholeDevice = wholeDevice,
            bufferMs = effectiveBufferMs(),
            blockMs = effectiveBlockMs(),
            latencyMs = requestedPresentationMs(),
            lowLatency = false,
            highQuality = false,
            compressedAudio = compressedAudio,
            adaptiveBuffer = false,
            deviceBuffer = effectiveDeviceBuffer(),
            deviceBufferFrames = deviceBufferFrames,
            dedicatedCapture = effectiveDedicatedCapture(),
            receiverTiming = ReceiverTiming(
                independent = true,
                minimumMs = requestedReceiverMinimumMs(),
                maximumMs = requestedReceiverMaximumMs(),
                presentationMs = requestedPresentationMs()
            ),
            shortAudioPackets = effectiveShortAudioPackets(),
            shortMixerPeriod = effectiveShortMixerPeriod(),
            manualMode = true,
            phoneTiming = if (effectiveShortMixerPeriod()) effectivePhoneTiming() else PhoneTiming(21, 800),
            shortPacketFrames = shortPacketFrames
        )

    fun preset(selected: Int): StreamSettings {
        // Profile 3 does not reset anything; it freezes the current effective values with
        // asManual. There, latencyMs becomes the presentation offset and adaptive buffering turns
        // off. Without an effective short mixer period, the phone timing is replaced by
        // PhoneTiming(21, 800).
        if (selected == 3) return asManual()
        // Any other number outside 0..2 throws IllegalArgumentException.
        require(selected in 0..2)
        val profiled = withProfile(selected)
        // Only profile 0 resets the stored buffers to 150, 10 and 1500 ms. The other presets
        // override them through the effective* methods, so their stored buffers are kept.
        val base = if (selected == 0) profiled.withBuffers(150, 10, 1_500) else profiled
        // Dedicated capture and the short mixer period are switched on only for low latency.
        // Adaptive buffering, compression and short packets are switched off for every preset.
        // Whole-device capture, the device buffer, the phone timing and the packet size stay
        // unchanged.
        val stable = base
            .withAdaptiveBuffer(false)
            .withCompression(false)
            .withDedicatedCapture(selected == 1)
            .withShortMixerPeriod(selected == 1)
            .withShortAudioPackets(false)
        // Receiver timing is relinked to 50 ms for low latency and 1500 ms otherwise, which
        // discards any independent values.
        return stable.withReceiverTiming(
            ReceiverTiming.linked(if (selected == 1) 50 else 1_500)
        )
    }

    /**
     * Always writes the main store. A manual configuration is also copied to a separate store that
     * savedManual reads back, so that copy outlives a later switch to a preset.
     */
    fun save(context: Context) {
        context.getSharedPreferences("stream", Context.MODE_PRIVATE).saveTo()
        if (manualMode) context.getSharedPreferences("manualStream", Context.MODE_PRIVATE).saveTo()
    }

    /**
     * Stores the raw fields, not the effective ones, so read can rebuild the same choices. apply()
     * updates the in-memory preferences at once and writes them to disk in the background.
     */
    private fun SharedPreferences.saveTo() {
        edit()
            .putBoolean("wholeDevice", wholeDevice)
            .putInt("bufferMs", bufferMs)
            .putInt("blockMs", blockMs)
            .putInt("latencyMs", latencyMs)
            .putBoolean("lowLatency", lowLatency)
            .putBoolean("highQuality", highQuality)
            .putBoolean("compressedAudio", compressedAudio)
            .putBoolean("adaptiveBuffer", adaptiveBuffer)
            .putBoolean("deviceBuffer", deviceBuffer)
            .putBoolean("dedicatedCapture", dedicatedCapture)
            .putBoolean("shortAudioPackets", shortAudioPackets)
            .putInt("shortPacketFrames", shortPacketFrames)
            .putBoolean("shortMixerPeriod", shortMixerPeriod)
            .putBoolean("manualMode", manualMode)
            .putInt("phonePeriodMs", phoneTiming.periodMs)
            .putInt("phoneReserveFrames", phoneTiming.reserveFrames)
            .putBoolean("independentReceiverTiming", receiverTiming.independent)
            .putInt("receiverMinimumMs", receiverTiming.minimumMs)
            .putInt("receiverMaximumMs", receiverTiming.maximumMs)
            .putInt("presentationOffsetMs", receiverTiming.presentationMs)
            .putInt("deviceBufferFrames", deviceBufferFrames)
            .apply()
    }

    // Record-style accessors.
    fun wholeDevice(): Boolean = wholeDevice

    fun bufferMs(): Int = bufferMs

    fun blockMs(): Int = blockMs

    fun latencyMs(): Int = latencyMs

    fun lowLatency(): Boolean = lowLatency

    fun highQuality(): Boolean = highQuality

    fun compressedAudio(): Boolean = compressedAudio

    fun adaptiveBuffer(): Boolean = adaptiveBuffer

    fun deviceBuffer(): Boolean = deviceBuffer

    fun deviceBufferFrames(): Int = deviceBufferFrames

    fun dedicatedCapture(): Boolean = dedicatedCapture

    fun receiverTiming(): ReceiverTiming = receiverTiming

    fun shortAudioPackets(): Boolean = shortAudioPackets

    fun shortMixerPeriod(): Boolean = shortMixerPeriod

    fun manualMode(): Boolean = manualMode

    fun phoneTiming(): PhoneTiming = phoneTiming

    fun shortPacketFrames(): Int = shortPacketFrames

    /**
     * Compares all seventeen fields; receiver and phone timing are compared through their own
     * equals.
     */
    override fun equals(other: Any?): Boolean =
        other is StreamSettings &&
            wholeDevice == other.wholeDevice &&
            bufferMs == other.bufferMs &&
            blockMs == other.blockMs &&
            latencyMs == other.latencyMs &&
            lowLatency == other.lowLatency &&
            highQuality == other.highQuality &&
            compressedAudio == other.compressedAudio &&
            adaptiveBuffer == other.adaptiveBuffer &&
            deviceBuffer == other.deviceBuffer &&
            deviceBufferFrames == other.deviceBufferFrames &&
            dedicatedCapture == other.dedicatedCapture &&
            receiverTiming == other.receiverTiming &&
            shortAudioPackets == other.shortAudioPackets &&
            shortMixerPeriod == other.shortMixerPeriod &&
            manualMode == other.manualMode &&
            phoneTiming == other.phoneTiming &&
            shortPacketFrames == other.shortPacketFrames

    /**
     * Combines the same fields as equals with multiplier 31, so equal settings always hash alike.
     */
    override fun hashCode(): Int {
        var result = wholeDevice.hashCode()
        result = result * 31 + bufferMs.hashCode()
        result = result * 31 + blockMs.hashCode()
        result = result * 31 + latencyMs.hashCode()
        result = result * 31 + lowLatency.hashCode()
        result = result * 31 + highQuality.hashCode()
        result = result * 31 + compressedAudio.hashCode()
        result = result * 31 + adaptiveBuffer.hashCode()
        result = result * 31 + deviceBuffer.hashCode()
        result = result * 31 + deviceBufferFrames.hashCode()
        result = result * 31 + dedicatedCapture.hashCode()
        result = result * 31 + receiverTiming.hashCode()
        result = result * 31 + shortAudioPackets.hashCode()
        result = result * 31 + shortMixerPeriod.hashCode()
        result = result * 31 + manualMode.hashCode()
        result = result * 31 + phoneTiming.hashCode()
        result = result * 31 + shortPacketFrames.hashCode()
        return result
    }

    override fun toString(): String =
        "StreamSettings[wholeDevice=$wholeDevice, bufferMs=$bufferMs, blockMs=$blockMs" +
            ", latencyMs=$latencyMs, lowLatency=$lowLatency, highQuality=$highQuality" +
            ", compressedAudio=$compressedAudio, adaptiveBuffer=$adaptiveBuffer, deviceBuffer=" +
            "$deviceBuffer, deviceBufferFrames=$deviceBufferFrames, dedicatedCapture=$dedicatedCapture" +
            ", receiverTiming=$receiverTiming, shortAudioPackets=$shortAudioPackets" +
            ", shortMixerPeriod=$shortMixerPeriod, manualMode=$manualMode, phoneTiming=" +
            "$phoneTiming, shortPacketFrames=$shortPacketFrames]"

    companion object {
        @JvmStatic
        fun load(context: Context): StreamSettings {
            return read(context.getSharedPreferences("stream", Context.MODE_PRIVATE))
        }

        @JvmStatic
        private fun read(preferences: SharedPreferences): StreamSettings {
            // Keys that are missing fall back to the profile-0 buffers of 150, 10 and 1500 ms,
            // with adaptive buffering on.
            val loaded = StreamSettings(
                wholeDevice = preferences.getBoolean("wholeDevice", false),
                bufferMs = preferences.getInt("bufferMs", 150),
                blockMs = preferences.getInt("blockMs", 10),
                latencyMs = preferences.getInt("latencyMs", 1_500),
                lowLatency = preferences.getBoolean("lowLatency", false),
                highQuality = preferences.getBoolean("highQuality", false),
                compressedAudio = preferences.getBoolean("compressedAudio", false),
                adaptiveBuffer = preferences.getBoolean("adaptiveBuffer", true),
                deviceBuffer = preferences.getBoolean("deviceBuffer", false),
                deviceBufferFrames = preferences.getInt("deviceBufferFrames", 1856),
                dedicatedCapture = preferences.getBoolean("dedicatedCapture", false)
            )
            // This is computed once the preset flags are loaded, so defaults for missing receiver
            // keys follow the loaded profile: 50 ms for low latency and 1500 ms for high quality.
            val linkedLatency = loaded.effectiveLatencyMs()
            // The order matters. withManualMode comes after the other flags and, when true, clears
            // both presets. The phone timing goes last through PhoneTiming.fromStored, with 2 and
            // 96 used when its keys are missing.
            return loaded
                .withReceiverTiming(
                    ReceiverTiming(
                        independent = preferences.getBoolean("independentReceiverTiming", false),
                        minimumMs = preferences.getInt("receiverMinimumMs", minOf(linkedLatency, 250)),
                        maximumMs = preferences.getInt("receiverMaximumMs", linkedLatency),
                        presentationMs = preferences.getInt("presentationOffsetMs", linkedLatency)
                    )
                )
                .withShortAudioPackets(preferences.getBoolean("shortAudioPackets", false))
                .withShortPacketFrames(
                    if (preferences.getInt("shortPacketFrames", 88) == 44) {
                        // Any stored size other than 44 becomes 88, so a bad stored value cannot
                        // trip the constructor check.
                        44
                    } else {
                        88
                    }
                )
                .withShortMixerPeriod(preferences.getBoolean("shortMixerPeriod", false))
                .withManualMode(preferences.getBoolean("manualMode", false))
                .withPhoneTiming(
                    PhoneTiming.fromStored(
                        preferences.getInt("phonePeriodMs", 2),
                        preferences.getInt("phoneReserveFrames", 96)
                    )
                )
        }

        @JvmStatic
        fun savedManual(context: Context): StreamSettings {
            // Loaded first so that a missing manual copy can be derived from it and so
            // whole-device capture can be taken from it.
            val automatic = load(context)
            val preferences = context.getSharedPreferences("manualStream", Context.MODE_PRIVATE)
            // save writes manualMode to this store every time it saves a manual configuration, so
            // the key marks that a copy exists. Otherwise the current automatic settings are
            // frozen into manual form.
            val manual = if (preferences.contains("manualMode")) {
                read(preferences).withManualMode(true)
            } else {
                automatic.asManual()
            }
            // Whole-device capture always follows the main store, never the manual copy.
            return manual.withWholeDevice(automatic.wholeDevice)
        }
    }
}
