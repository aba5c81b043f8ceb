/*
 * Checks that saving manual settings is stable. It saves a manual configuration with fixed values,
 * confirms it loads back equal, then applies presets 1, 2 and 0 in turn and confirms the saved
 * manual snapshot stays unchanged each time. Whether the checks pass or throw, it saves the
 * earlier settings again and rewrites the "manualStream" preferences from a copy taken first. It
 * then confirms both restorations before returning or rethrowing.
 */
package net.renvezo.homepodbridge

import android.content.Context
import net.renvezo.homepodbridge.halprobe.PhoneTiming

internal object ManualSettingsCheck {
    @JvmStatic
    fun run(context: Context): String {
        val previous = StreamSettings.load(context)
        val previousRaw = context.getSharedPreferences("manualStream", Context.MODE_PRIVATE)
        // The copy is taken before any save so restoration writes the original entries back; only
        // Boolean and Int values can be restored, and any other type stops restoration with an
        // error.
        val rawBackup = HashMap<String, Any?>(previousRaw.all)
        try {
            val manual = previous.asManual()
                .withPhoneTiming(PhoneTiming(11, 447))
                .withBuffers(37, 7, 123)
                .withReceiverTiming(ReceiverTiming(true, 25, 180, 123))
            manual.save(context)
            check(manual == StreamSettings.load(context)) { "Manual round trip" }
            for (preset in intArrayOf(1, 2, 0)) {
                StreamSettings.load(context).preset(preset).save(context)
                check(manual == StreamSettings.savedManual(context)) { "Manual snapshot changed" }
            }
        } catch (failure: Throwable) {
            previous.save(context)
            val raw = previousRaw.edit().clear()
            for ((key, value) in rawBackup) when (value) {
                is Boolean -> raw.putBoolean(key, value)
                is Int -> raw.putInt(key, value)
                else -> error("Unexpected setting type")
            }
            check(raw.commit() && previous == StreamSettings.load(context)) {
                "Settings restoration unconfirmed"
            }
            // The original failure is rethrown only if restoration succeeded; otherwise the
            // restoration error escapes instead.
            throw failure
        }
        previous.save(context)
        val raw = previousRaw.edit().clear()
        for ((key, value) in rawBackup) when (value) {
            is Boolean -> raw.putBoolean(key, value)
            is Int -> raw.putInt(key, value)
            else -> error("Unexpected setting type")
        }
        check(raw.commit() && previous == StreamSettings.load(context)) {
            "Settings restoration unconfirmed"
        }
        // The success path repeats the same restoration, so the preferences are back to the copy
        // before the pass line is returned.
        return "MANUAL_SETTINGS_PASS restored=true presetSnapshots=true noPlayback=true"
    }
}
