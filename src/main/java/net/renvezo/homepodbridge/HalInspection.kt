package net.renvezo.homepodbridge

import android.content.Context
import java.io.PrintWriter
import kotlin.jvm.JvmStatic

/**
 * The capture route's device buffer for OwnedAudioPath. operateRoute runs a latency-window
 * operation (window-N, restore-window-N) of the root helper HalRootProbe on the registered policy
 * input, as the capture profiles do for its reserve, and returns what the helper reports: the
 * change line, UNAVAILABLE when the change is refused, MISSING when the HAL no longer holds it.
 */
object HalInspection {
    private const val MODULE = "android.hardware.audio.core.IModule/r_submix"
    @Volatile private var last: String? = null

    @JvmStatic
    fun operateRoute(context: Context, registration: String?, operation: String): String {
        val route = CaptureProbe.helper(context.applicationInfo.sourceDir, registration, operation, true)
        last = "registration=$registration operation=$operation route=$route"
        return route
    }

    @JvmStatic
    fun dump(writer: PrintWriter, full: Boolean) {
        writer.println("halInspection=" + (last ?: "none"))
        if (full) writer.println(AudioServiceRecovery.run(listOf("dumpsys", MODULE), 8192, 3))
    }
}
