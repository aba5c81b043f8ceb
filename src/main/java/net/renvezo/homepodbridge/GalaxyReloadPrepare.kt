/*
 * Runs as root under app_process to make SystemUI's device-protected files directory for user 0
 * exist and belong to SystemUI's uid. It reports the outcome to GalaxyReloadCli as PREPARED with
 * exit code 0, or UNAVAILABLE with exit code 2. A system Context comes from ActivityThread by
 * reflection. SystemUI's ApplicationInfo then has to pass checks on flags, uid, data-dir path and
 * symlinks before any ownership or mode is changed. Every failed check throws and ends up in the
 * single catch.
 */
package net.renvezo.homepodbridge

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.system.Os
import android.util.Log
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import net.renvezo.homepodbridge.compat.DexSymbols
import net.renvezo.homepodbridge.compat.compatibleMethod

internal object GalaxyReloadPrepare {
  // Runs as root via app_process; makes sure SystemUI's device-protected files
  // directory exists and is owned by SystemUI.
  @JvmStatic
  fun main(args: Array<String>) {
    try {
      // Any argument or a non-root uid counts as failure and leads to UNAVAILABLE.
      if (args.isNotEmpty() || android.os.Process.myUid() != 0) throw SecurityException()
      // systemMain is invoked on this thread, so a Looper is prepared first if none exists.
      if (Looper.myLooper() == null) Looper.prepare()
      val activityThreadClass = DexSymbols.findClass("android.app.ActivityThread")
      val activityThread = activityThreadClass
        .compatibleMethod("systemMain")
        .invoke(null)
      val systemContext = activityThreadClass
        .compatibleMethod("getSystemContext")
        .invoke(activityThread) as Context
      val info = systemContext.packageManager.getApplicationInfo(
        "com.android.systemui",
        0,
      )
      // The range excludes 100000: uid 10050 passes, and 999 or 100000 is refused.
      if (info.flags and ApplicationInfo.FLAG_SYSTEM == 0 || info.uid !in 1000..<100000) {
        throw SecurityException()
      }
      val legacyDirectory = File("/data/user_de/0/com.android.systemui/files")
      val parent = legacyDirectory.parentFile!!
      if (parent.path != info.deviceProtectedDataDir ||
        Files.isSymbolicLink(parent.toPath()) ||
        Files.isSymbolicLink(legacyDirectory.toPath())
      ) {
        throw SecurityException()
      }
      // 448 is octal 0700, so the owner has read, write and execute and everyone else has nothing.
      if (!parent.exists()) {
        Files.createDirectory(parent.toPath())
        Os.chown(parent.path, info.uid, info.uid)
        Os.chmod(parent.path, 448)
      }
      // This check also covers a parent that already existed, which is refused unless SystemUI
      // already owns it.
      if (!parent.isDirectory ||
        (Files.getAttribute(parent.toPath(), "unix:uid") as Number).toInt() != info.uid
      ) {
        throw SecurityException()
      }
      // Captured before filesDir is read, because getFilesDir creates a missing directory, and
      // here that happens as root.
      val existed = legacyDirectory.exists()
      val context = systemContext
        .createPackageContext("com.android.systemui", 0)
        .createDeviceProtectedStorageContext()
      val directory = context.filesDir
      // canonicalPath resolves links, so a redirected directory fails this comparison.
      if (directory.canonicalPath != legacyDirectory.path || !directory.isDirectory) {
        throw SecurityException()
      }
      if (!existed) {
        // Only a directory that filesDir just created as root is handed to SystemUI; an existing
        // one must already be owned by SystemUI.
        Os.chown(directory.path, info.uid, info.uid)
        Os.chmod(directory.path, 448)
      }
      if ((Files.getAttribute(directory.toPath(), "unix:uid") as Number).toInt() != info.uid) {
        throw SecurityException()
      }
      println("PREPARED")
    } catch (exception: Exception) {
      Log.e("HomePodBridgeReload", "Private CLI directory unavailable", exception)
      println("UNAVAILABLE")
      System.out.flush()
      exitProcess(2)
    }
    // Output is flushed before exitProcess so the reader of the pipe gets the word.
    System.out.flush()
    exitProcess(0)
  }
}
