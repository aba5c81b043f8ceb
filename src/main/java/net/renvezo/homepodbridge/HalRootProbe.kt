package net.renvezo.homepodbridge

import kotlin.system.exitProcess
import net.renvezo.homepodbridge.halprobe.HalPeriodExperiment
import net.renvezo.homepodbridge.halprobe.ReadOnlyHalState

/**
 * Root helper that HalPortProbe.changePolicyReserve starts as
 * `app_process /system/bin net.renvezo.homepodbridge.HalRootProbe <address> <operation>`.
 * It changes the owned reserve (default 2587 frames) or the latency window (default 4096 frames)
 * of the policy input at <address>, prints one "Owned ... changed: <from> -> <to>;" line per
 * change and exits 0. Anything refused or unconfirmed prints UNAVAILABLE and exits 2; a policy
 * input the HAL no longer holds prints MISSING and exits 2.
 */
internal object HalRootProbe {
    private const val RESERVE = 2587
    private const val WINDOW = 4096
    private val named = mapOf(
        "tiny-period" to 96, "minimum" to 464, "direct-752" to 752,
        "direct-768" to 768, "direct" to 800, "brief" to 928,
    )

    private class Change(val window: Boolean, val from: Int, val to: Int)

    /**
     * The operations HalPortProbe sends: reserve-N (N in 64..800), the named reserves, each with
     * a restore- variant, window-N (OwnedAudioPath's device buffering) and restore-window-N, and
     * PhonePreparation's reserve-N-window-M.
     */
    private fun changes(operation: String): List<Change> {
        Regex("reserve-([0-9]{2,3})-window-([0-9]{2,4})").matchEntire(operation)?.let {
            val (reserve, window) = it.destructured
            return listOf(reserve(reserve.toInt(), false), window(window.toInt(), false))
        }
        Regex("(restore-)?reserve-([0-9]{2,3})").matchEntire(operation)?.let {
            return listOf(reserve(it.groupValues[2].toInt(), it.groupValues[1].isNotEmpty()))
        }
        Regex("(restore-)?window-([0-9]{2,4})").matchEntire(operation)?.let {
            return listOf(window(it.groupValues[2].toInt(), it.groupValues[1].isNotEmpty()))
        }
        val restore = operation.startsWith("restore-")
        val frames = named[operation.removePrefix("restore-")] ?: throw IllegalArgumentException("Unknown operation")
        return listOf(change(false, frames, restore))
    }

    private fun reserve(frames: Int, restore: Boolean): Change {
        require(frames in 64..800)
        return change(false, frames, restore)
    }

    private fun window(frames: Int, restore: Boolean): Change {
        require(frames in 64..WINDOW)
        return change(true, frames, restore)
    }

    /** A change from the default to frames, or back from frames to the default on restore. */
    private fun change(window: Boolean, frames: Int, restore: Boolean): Change {
        val default = if (window) WINDOW else RESERVE
        return if (restore) Change(window, frames, default) else Change(window, default, frames)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        try {
            // Arguments are checked before anything is read or loaded.
            require(args.size == 2 && Regex("[0-9]+:ap:[0-9]+mixp:[0-9]+").matches(args[0]))
            val changes = changes(args[1])
            if (android.os.Process.myUid() != 0) throw SecurityException()
            // Only the policy input registered at this address may be changed.
            val ports = ReadOnlyHalState().snapshot().getJSONArray("ports")
            if ((0 until ports.length()).none {
                    ports.getJSONObject(it).let { port -> port.optInt("deviceType") == 11 && args[0] == port.optString("address") }
                }) throw NoSuchElementException("Owned policy input missing")
            HalPeriodExperiment.loadLibrary()
            for (change in changes) {
                // Compare-and-set: a value that is not the expected one is left alone.
                check(exchange(args[0], change.window, change.from, change.to)) { "Change refused" }
                println("Owned ${if (change.window) "latency window" else "reserve"} changed: ${change.from} -> ${change.to};")
            }
        } catch (exception: Exception) {
            println(if (exception is NoSuchElementException) "MISSING" else "UNAVAILABLE")
            System.out.flush()
            exitProcess(2)
        }
        System.out.flush()
        exitProcess(0)
    }

    /** Sets the owned reserve (or latency window) at the address to value if it is expected. */
    @JvmStatic
    private external fun exchange(address: String, window: Boolean, expected: Int, value: Int): Boolean
}
