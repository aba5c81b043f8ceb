package net.renvezo.homepodbridge

import android.app.Service
import android.content.Intent
import android.os.Looper
import java.io.FileDescriptor
import java.io.PrintWriter
import java.io.StringWriter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays adb's part on Robolectric; not a test (run it as the README says):
 * `-Dam="--es command X --ei volume 5 --ez whole false"` is what follows
 * `am start-foreground-service -n net.renvezo.homepodbridge/.CommandService`, and
 * `-Ddumpsys="--acoustic-summary"` what follows `dumpsys activity service …CommandService`.
 * The dump is printed after `-Dwait` seconds (default 4), time for the queued commands to run.
 */
@RunWith(RobolectricTestRunner::class)
class CommandLauncher {
    @Test fun launch() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CommandService::class.java)
        val words = System.getProperty("am", "").split(Regex("\\s+")).filter { it.isNotEmpty() }
        for (i in words.indices step 3) {
            val (flag, key, value) = words.subList(i, i + 3)
            when (flag) {
                "--es" -> intent.putExtra(key, value)
                "--ei" -> intent.putExtra(key, value.toInt())
                "--ez" -> intent.putExtra(key, value.toBoolean())
                else -> error("Unsupported am flag $flag")
            }
        }
        val service = Robolectric.buildService(CommandService::class.java, intent).create().startCommand(0, 1).get()
        val deadline = System.nanoTime() + System.getProperty("wait", "4").toLong() * 1_000_000_000L
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val dump = StringWriter().also {
            Service::class.java.getDeclaredMethod("dump", FileDescriptor::class.java, PrintWriter::class.java, Array<String>::class.java)
                .apply { isAccessible = true }
                .invoke(service, null, PrintWriter(it, true), System.getProperty("dumpsys", "").split(" ").filter { a -> a.isNotEmpty() }.toTypedArray())
        }.toString()
        print(dump)
    }
}
