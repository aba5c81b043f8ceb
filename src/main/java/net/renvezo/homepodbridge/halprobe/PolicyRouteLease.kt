/*
 * Holds a connection of the remote submix output device at one policy address and tries to leave
 * it disconnected on close. The private constructor only validates: it requires root, an address
 * in the expected pattern, an existing remote-submix input at that address and no current output
 * connection. open then marks the lease as attempted, connects through
 * AudioSystem.setDeviceConnectionState and checks the resulting state. On any failure it closes
 * the lease, so a partial connection is undone.
 */
package net.renvezo.homepodbridge.halprobe

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Process
import net.renvezo.homepodbridge.compat.DexSymbols
import net.renvezo.homepodbridge.compat.compatibleMethod

class PolicyRouteLease private constructor(
    context: Context,
    private val address: String,
) : AutoCloseable {
    /**
     * attempted is set before the connect call, so close still disconnects after a connect that
     * threw or half-succeeded. It is cleared after a verified disconnect, so a second close
     * returns at once.
     */
    private var attempted = false
    private val system: Class<*>
    private val attributesType: Class<*>
    private val attributes: Any

    init {
        // A matching address is digits, then :ap:, digits, mixp:, and digits, for example
        // 12:ap:3mixp:4.
        if (Process.myUid() != 0 || !Regex("""[0-9]+:ap:[0-9]+mixp:[0-9]+""").matches(address)) {
            throw SecurityException("Owned root policy registration required")
        }
        val audio = checkNotNull(context.getSystemService(AudioManager::class.java)) {
            "AudioManager unavailable"
        }
        // The input must already be listed, so the policy that owns this address has to be
        // registered before open is called.
        if (
            !audio
                .getDevices(AudioManager.GET_DEVICES_INPUTS)
                .any {
                    it.isSource &&
                        address == it.address &&
                        it.type == AudioDeviceInfo.TYPE_REMOTE_SUBMIX
                }
        ) {
            throw SecurityException("Owned policy input missing")
        }
        system = DexSymbols.findClass("android.media.AudioSystem")
        attributesType = DexSymbols.findClass("android.media.AudioDeviceAttributes")
        // 32768 is the remote submix output device.
        attributes =
            attributesType
                .getConstructor(
                    Int::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                )
                .newInstance(
                    32768,
                    address,
                    "HomePod Bridge private capture",
                )
        // Requiring a disconnected start means close never tears down a connection that this lease
        // did not make.
        if (state() != 0) {
            throw SecurityException("Virtual output already connected")
        }
    }

    /**
     * open treats 1 as connected, and close treats 0 as disconnected.
     */
    private fun state() =
        system.compatibleMethod(
            "getDeviceConnectionState",
            Int::class.javaPrimitiveType,
            String::class.java,
        ).invoke(null, 32768, address) as Int

    private fun change(value: Int) =
        system.compatibleMethod(
            "setDeviceConnectionState",
            attributesType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
        ).invoke(null, attributes, value, 0) as Int

    override fun close() {
        if (!attempted) return
        // change(0) is skipped when the device is already disconnected. In either case the state
        // is read again and must be 0.
        if (
            state() != 0 &&
            change(0) != 0
        ) error("Owned virtual output disconnect refused")
        check(state() == 0) { "Virtual output still connected" }
        attempted = false
    }

    companion object {
        @JvmStatic
        fun open(context: Context, address: String): PolicyRouteLease {
            val lease = PolicyRouteLease(context, address)
            try {
                lease.attempted = true
                check(
                    lease.change(1) == 0 &&
                        lease.state() == 1
                ) { "Owned virtual output connection refused" }
                return lease
            } catch (error: Exception) {
                // If close itself throws here, that exception replaces the original one.
                lease.close()
                throw error
            }
        }
    }
}
