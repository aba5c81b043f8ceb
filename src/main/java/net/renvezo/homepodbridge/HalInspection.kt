package net.renvezo.homepodbridge

import android.content.Context
import java.io.PrintWriter
import kotlin.jvm.JvmStatic

/**
 * Read-only inspection of the submix audio HAL's routes for OwnedAudioPath. operateRoute runs
 * main as root through su and app_process of the app's own APK, as AudioServiceRecovery does;
 * main prints the HAL's route line for the registered address, or nothing when the HAL holds no
 * such route.
 */
object HalInspection {
    private const val MODULE = "android.hardware.audio.core.IModule/r_submix"
    @Volatile private var last: String? = null

    @JvmStatic
    fun operateRoute(context: Context, registration: String?, targetFrames: Int): String {
        // Spliced into a single-quoted shell string, so only plain address characters pass.
        require(registration != null && registration.matches(Regex("[A-Za-z0-9:._-]+")) && targetFrames > 0)
        val source = context.applicationInfo.sourceDir!!
        require(source.matches(Regex("/data/app/[A-Za-z0-9_=/+.~-]+/base\\.apk")))
        val route = AudioServiceRecovery.run(listOf("su", "-c",
            "CLASSPATH='$source' exec app_process /system/bin net.renvezo.homepodbridge.HalInspection " +
                "'$registration' $targetFrames"), 4096, 8).trim()
        last = "registration=$registration targetFrames=$targetFrames route=" + route.ifEmpty { "missing" }
        return route
    }

    @JvmStatic
    fun dump(writer: PrintWriter, full: Boolean) {
        writer.println("halInspection=" + (last ?: "none"))
        if (full) writer.println(AudioServiceRecovery.run(listOf("dumpsys", MODULE), 8192, 3))
    }

    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size == 2 && args[1].toInt() > 0)
        val dump = AudioServiceRecovery.run(listOf("dumpsys", MODULE), 8192, 3).replace("\r", "")
        print(dump.lineSequence().firstOrNull { " - AudioDeviceAddress{id: ${args[0]}}: " in it }?.trim() ?: "")
    }
}
