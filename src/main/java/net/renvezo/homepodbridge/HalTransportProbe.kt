/*
 * Maps each probe request to an operation name and runs the HalPortProbe class from this app's APK
 * as root, capped by a shell timeout. The output is returned prefixed with the nonce that was
 * used. Every entry except stop makes a fresh random UUID nonce. stop forwards the caller's nonce
 * after AudioServiceRecovery.validNonce approves it. execute refuses while the bridge is active or
 * when the APK path fails the pattern. Any exception becomes HAL_PROBE_UNCONFIRMED, still tagged
 * with the nonce.
 */
package net.renvezo.homepodbridge

import android.content.Context
import java.util.UUID
import net.renvezo.homepodbridge.halprobe.ProbeScenario

internal object HalTransportProbe {
  @JvmStatic
  fun run(context: Context, command: String?): String {
    // An unknown or null command gives no scenario and is refused before anything runs.
    val scenario = ProbeScenario.forCommand(command) ?: return "HAL_PROBE_REFUSED"
    return execute(context, scenario.operation, UUID.randomUUID().toString())
  }

  @JvmStatic
  fun metrics(context: Context): String = execute(context, "metrics", UUID.randomUUID().toString())

  @JvmStatic
  fun outputPeriod(context: Context): String =
    execute(context, "output-period", UUID.randomUUID().toString())

  @JvmStatic
  fun getterPeriod(context: Context, mixer: Boolean): String =
    execute(
      context,
      if (mixer) "getter-period-mixer" else "getter-period",
      UUID.randomUUID().toString(),
    )

  @JvmStatic
  fun ownedPeriod(context: Context, period: Int): String {
    // Bounds are inclusive: period 5 becomes getter-period-step-5, while 1 or 22 is refused.
    if (period !in 2..21) return "HAL_PROBE_REFUSED"
    return execute(
      context,
      "getter-period-step-$period",
      UUID.randomUUID().toString(),
    )
  }

  @JvmStatic
  fun periodCapture(context: Context): String =
    execute(context, "getter-period-capture", UUID.randomUUID().toString())

  @JvmStatic
  fun exportAudioServer(context: Context): String =
    execute(context, "export-audioserver", UUID.randomUUID().toString())

  @JvmStatic
  fun policyInput(context: Context, routeOnly: Boolean): String =
    execute(
      context,
      if (routeOnly) "policy-route" else "policy-input",
      UUID.randomUUID().toString(),
    )

  @JvmStatic
  fun stop(context: Context, nonce: String?): String {
    if (!AudioServiceRecovery.validNonce(nonce)) return "HAL_PROBE_REFUSED"
    return execute(context, "stop", nonce)
  }

  @JvmStatic
  private fun execute(context: Context, operation: String, nonce: String?): String {
    // This is the same idleness test as GalaxyReloadCli.reload, but it returns HAL_PROBE_REFUSED.
    if (BridgeState.capture != null || BridgeState.connected || BridgeState.volume != 0) {
      return "HAL_PROBE_REFUSED"
    }
    return try {
      val path = context.applicationInfo.sourceDir
      if (!Regex("""/data/app/[A-Za-z0-9_=/+.~-]+/base\.apk""").matches(path)) {
        return "HAL_PROBE_REFUSED"
      }
      // timeout sends its signal after 20 seconds and a kill 2 seconds later, which stays under
      // the 24-second wait here. Output is capped at 16 * 1024 = 16384 bytes.
      val output = AudioServiceRecovery.run(
        listOf(
          "su",
          "-c",
          "CLASSPATH='$path' exec timeout -k 2 20 app_process /system/bin " +
            "net.renvezo.homepodbridge.halprobe.HalPortProbe $operation $nonce 44100",
        ),
        maximum = 16 * 1024,
        seconds = 24,
        retainFailure = true,
      )
      "nonce=$nonce " + output.trim()
    } catch (e: Exception) {
      "nonce=$nonce HAL_PROBE_UNCONFIRMED"
    }
  }
}
