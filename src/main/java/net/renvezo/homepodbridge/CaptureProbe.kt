package net.renvezo.homepodbridge

import android.content.Context
import java.io.PrintWriter
import java.util.concurrent.Executors

/**
 * Capture profiles: changes the owned reserve of the live root capture's registered policy input
 * (BridgeState.captureRegistration) through the root helper HalRootProbe, the same
 * `<address> <operation>` helper HalPortProbe uses, and restores it when another profile is
 * requested or the command service ends. Baseline keeps the helper's default reserve of 2587
 * frames; the others use its named reserve operations: guard "direct-752", tuned "direct-768",
 * lease "direct" (800 frames), brief "brief" (928) and minimum "minimum" (464). A policy input
 * that the capture's end released needs no restore: its reserve went with it.
 */
object CaptureProbe {
    private val NAMES = arrayOf("baseline", "guard", "tuned", "lease", "brief", "minimum")
    private val OPERATIONS = arrayOf(null, "direct-752", "direct-768", "direct", "brief", "minimum")
    private val TARGETS = intArrayOf(2587, 752, 768, 800, 928, 464)
    /** The registered policy input's address; it is quoted into a root shell command. */
    private val POLICY = Regex("""[0-9]+:ap:[0-9]+mixp:[0-9]+""")

    /** One helper at a time, in request order; a restore always runs before the next change. */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "HomePod-capture-profile").apply { isDaemon = true } }
    /** APK path, address and profile to restore, while that profile's change may be in force. */
    @Volatile private var applied: Triple<String?, String, Int>? = null
    @Volatile private var result = "none"

    @JvmStatic
    fun request(context: Context, profile: Int) {
        require(profile in NAMES.indices)
        val source = context.applicationInfo.sourceDir
        worker.execute {
            val restored = restore()
            val address = BridgeState.captureRegistration
            val operation = OPERATIONS[profile]
            val name = NAMES[profile]
            result = restored + when {
                // An unconfirmed restore keeps the earlier change on record, to be tried again.
                applied != null -> "$name CAPTURE_PROFILE_REFUSED earlier profile not restored"
                operation == null -> "$name reserve=2587"
                address == null || !POLICY.matches(address) ->
                    "$name CAPTURE_PROFILE_REFUSED no registered root capture"
                else -> {
                    // Recorded before the helper runs, so a change whose reply is lost is still
                    // restored.
                    applied = Triple(source, address, profile)
                    try {
                        val output = helper(source, address, operation)
                        if ("Owned reserve changed: 2587 -> ${TARGETS[profile]};" in output) {
                            "$name reserve=${TARGETS[profile]} $output"
                        } else "$name CAPTURE_PROFILE_UNCONFIRMED $output; " + restore()
                    } catch (_: Exception) {
                        "$name CAPTURE_PROFILE_UNAVAILABLE; " + restore()
                    }
                }
            }
        }
    }

    /** Names the profile in force: baseline unless a change is on record. */
    @JvmStatic
    fun dump(writer: PrintWriter) {
        val applied = applied
        writer.println("captureProfile=${NAMES[applied?.third ?: 0]} applied=${applied != null} result=$result")
    }

    /** Restores any change still in force. */
    @JvmStatic
    fun cancel() {
        worker.execute { if (applied != null) result = restore() }
    }

    /**
     * Returns what the restore did, or "" when nothing was in force. The record is dropped only
     * once the helper confirms the default reserve is back, or finds the policy input gone
     * (MISSING), which takes its reserve with it.
     */
    private fun restore(): String {
        val (source, address, profile) = applied ?: return ""
        val operation = OPERATIONS[profile]
        return try {
            val output = helper(source, address, "restore-$operation", true)
            if (output == "MISSING") {
                applied = null
                return "CAPTURE_PROFILE_RESTORE_MISSING $address released; "
            }
            if ("Owned reserve changed: ${TARGETS[profile]} -> 2587;" !in output) {
                return "CAPTURE_PROFILE_RESTORE_UNCONFIRMED $output; "
            }
            applied = null
            "restored $output; "
        } catch (_: Exception) {
            "CAPTURE_PROFILE_RESTORE_UNAVAILABLE $operation; "
        }
    }

    /** Runs HalRootProbe as root; with retainFailure its refusal is returned instead of thrown. */
    internal fun helper(source: String?, address: String?, operation: String, retainFailure: Boolean = false): String {
        // The APK path and the address go inside a su shell command.
        require(source != null && Regex("""/data/app/[A-Za-z0-9_=/+.~-]+/base\.apk""").matches(source))
        require(address != null && POLICY.matches(address))
        // As in HalPortProbe: `timeout` signals after 5 s and kills 1 s later; output is capped
        // at 4096 bytes and a nonzero exit fails unless retainFailure.
        return AudioServiceRecovery.run(
            listOf(
                "su", "-c",
                "CLASSPATH='$source' exec timeout -k 1 5 app_process /system/bin " +
                    "net.renvezo.homepodbridge.HalRootProbe $address $operation",
            ),
            4096, 7, retainFailure,
        ).trim()
    }
}
