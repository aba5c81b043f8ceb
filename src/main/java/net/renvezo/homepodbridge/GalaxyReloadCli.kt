/*
 * Checks for, or triggers, a reload through a separately installed package, and returns a short
 * status word. Both check and reload go through execute. It pins the package by version and by the
 * SHA-256 of its only signing certificate, checks its APK path, and then runs that package's
 * ReloadCommand class as root through su and app_process. Before the command runs, reload first
 * requires an idle BridgeState and a PREPARED reply from GalaxyReloadPrepare, which runs from this
 * app's own APK.
 */
package net.renvezo.homepodbridge

import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.TimeUnit

internal object GalaxyReloadCli {
  private const val PACKAGE = "net.renvezo.galaxyreload"
  private const val SIGNER = "52a22de1aed8b3c3d34c02f8fe0f0206eaee25081def64d8182ca5930cbf85fb"

  @JvmStatic
  fun check(context: Context): String = execute(context, "check")

  @JvmStatic
  fun reload(context: Context): String {
    // Only reload has this gate: any live connection, a nonzero volume or an active capture
    // returns BUSY before any package lookup.
    if (BridgeState.connected || BridgeState.volume != 0 || BridgeState.capture != null) {
      return "BUSY"
    }
    return execute(context, "reload")
  }

  @JvmStatic
  private fun execute(context: Context, action: String): String {
    var process: java.lang.Process? = null
    // Stays the answer when something throws, such as a missing package making getPackageInfo
    // fail, or when the reply is not in the accepted sets.
    var result = "RELOAD_CHECK_UNAVAILABLE"
    try {
      val info = context.packageManager.getPackageInfo(
        PACKAGE,
        PackageManager.GET_SIGNING_CERTIFICATES,
      )
      if (info.longVersionCode < 2 || info.signingInfo == null) {
        return "UNSUPPORTED_GALAXY_RELOAD"
      }
      val signers = info.signingInfo!!.apkContentsSigners
      // Only a single, pinned signing certificate is accepted.
      if (signers.size != 1) {
        return "UNSUPPORTED_GALAXY_RELOAD"
      }
      // HexFormat.of() emits lowercase hex, so the match with SIGNER is an exact, case-sensitive
      // string comparison.
      val digest =
        HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()),
        )
      if (SIGNER != digest) {
        return "UNTRUSTED_GALAXY_RELOAD"
      }
      val path = context.packageManager.getApplicationInfo(PACKAGE, 0).sourceDir
      // The path is pasted inside single quotes in the shell command, and this character class
      // admits no quote, space or other shell metacharacter.
      if (!Regex("""/data/app/[A-Za-z0-9_=/+.~-]+/base\.apk""").matches(path)) {
        return "INVALID_MODULE_PATH"
      }
      if (action == "reload") {
        val bridgePath = context.applicationInfo.sourceDir
        if (!Regex("""/data/app/[A-Za-z0-9_=/+.~-]+/base\.apk""").matches(bridgePath)) {
          return "INVALID_MODULE_PATH"
        }
        val prepared = AudioServiceRecovery.run(
          listOf(
            "su",
            "-c",
            "CLASSPATH='$bridgePath' exec app_process /system/bin " +
              "net.renvezo.homepodbridge.GalaxyReloadPrepare",
          ),
          maximum = 256,
          seconds = 8,
        )
        // GalaxyReloadPrepare prints UNAVAILABLE on any failure, so anything but an exact PREPARED
        // stops here.
        if (prepared.trim() != "PREPARED") {
          return "RELOAD_CHECK_UNAVAILABLE"
        }
      }
      process = ProcessBuilder(
        "su",
        "-c",
        "CLASSPATH='$path' exec app_process /system/bin " +
          "net.renvezo.galaxyreload.ReloadCommand $action",
      ).redirectError(File("/dev/null")).start()
      // Stderr goes to /dev/null, so stdout is the only output. On a 15-second timeout, the child
      // is destroyed before returning.
      if (!process.waitFor(15, TimeUnit.SECONDS)) {
        process.destroy()
        return "RELOAD_CHECK_TIMEOUT"
      }
      // Reads at most 256 bytes, and only after the process has exited; an empty read trims to ""
      // and stays unavailable.
      val bytes = process.inputStream.readNBytes(256)
      val reply = String(bytes, StandardCharsets.US_ASCII).trim()
      // The two sets act as one allow-list; only a reply found in one of them is passed through as
      // the result.
      if (reply in setOf(
          "READY",
          "SETUP",
          "ROOT_REQUIRED",
          "UNSUPPORTED",
          "MODULE_REQUIRED",
          "LOCKED",
          "SCREEN_OFF",
          "NO_SYSTEMUI",
          "UNLOCK_NEEDED",
          "FAILED",
        ) ||
        reply in setOf("RELOADED", "STATE_CHANGED", "BUSY")
      ) {
        result = reply
      }
    } catch (e: InterruptedException) {
      // Restores the interrupt flag that waitFor cleared, so callers can still see the
      // cancellation.
      Thread.currentThread().interrupt()
      process?.destroy()
      return "RELOAD_CHECK_CANCELLED"
    } catch (e: Exception) {
    } finally {
      process?.destroy()
    }
    return result
  }
}
