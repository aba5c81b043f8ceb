package net.renvezo.homepodbridge

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets

internal object Diagnostics {

    // Appends a timestamped event to a local log, which starts over once it
    // has reached 16 KiB.
    @JvmStatic
    @Synchronized
    fun route(context: Context, event: String) {
        try {
            // The File is used only for its size; openFileOutput takes the bare name inside
            // filesDir.
            val file = File(context.filesDir, "route-events.txt")
            val mode = if (file.length() < 16_384) {
                Context.MODE_PRIVATE or Context.MODE_APPEND
            } else {
                // Without append the file is truncated, so the log restarts with this event.
                Context.MODE_PRIVATE
            }
            context.openFileOutput(file.name, mode).use {
                // Milliseconds since boot, not wall-clock time.
                it.write("${SystemClock.elapsedRealtime()} $event\n".toByteArray(StandardCharsets.UTF_8))
            }
        } catch (error: IOException) {
            // Diagnostics are best effort.
        }
    }
}
