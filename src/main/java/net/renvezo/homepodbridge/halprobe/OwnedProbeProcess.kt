/*
 * Decides whether a process command and status belong to a probe run tagged with the given nonce.
 */
package net.renvezo.homepodbridge.halprobe

import java.util.UUID

object OwnedProbeProcess {
    @JvmStatic
    fun matches(command: String, status: String, nonce: String?): Boolean {
        // A UUID round trip rejects null, malformed and uppercase nonces, because `toString`
        // prints lowercase.
        val exact = try {
            UUID.fromString(nonce).toString() == nonce
        } catch (e: RuntimeException) {
            return false
        }
        if (!exact || !Regex("").matches(status)) return false
        if (ProbeScenario.entries.any { command.endsWith("" + it.operation + "" + nonce + "") }) return true
        return matchesClosedCycle(command, nonce)
    }

    @JvmStatic
    fun matchesClosedCycle(command: String, nonce: String?): Boolean =
        command.endsWith("" + nonce + "")
}
