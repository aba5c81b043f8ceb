package net.renvezo.homepodbridge.halprobe

import net.renvezo.homepodbridge.TextCompatibility
import net.renvezo.homepodbridge.compat.compatibleName

/**
 * A mapping worker as seen in /proc when it connected: its pid, its start time and its exact
 * command line. A later match on all three means the pid still names that same worker.
 */
class WorkerIdentity private constructor(
    private val pid: Int,
    private val startTime: String,
    private val cmdline: String,
) {
    fun pid() = pid

    fun matches(stat: String, status: String, cmdline: String): Boolean =
        rootStatus(status) && cmdline == this.cmdline && statFields(stat)?.get(19) == startTime

    companion object {
        /**
         * The peer must run as root, be a child of parentPid, and carry exactly the worker command
         * line HalQueueMapping starts for this nonce and scenario.
         */
        @JvmStatic
        fun authenticate(
            pid: Int,
            uid: Int,
            parentPid: Int,
            stat: String,
            status: String,
            cmdline: String,
            nonce: String,
            scenario: ProbeScenario,
        ): WorkerIdentity {
            val fields = statFields(stat)
            // /proc/<pid>/cmdline is NUL-separated and ends with a NUL.
            val arguments = TextCompatibility.split(cmdline.removeSuffix("\u0000"), "\u0000").toList()
            val expected = listOf(compatibleName(HalQueueMapping::class.java), "hpb-map-$nonce", nonce,
                parentPid.toString(), scenario.workerMode)
            if (uid != 0 || pid <= 0 || fields == null || fields[1] != parentPid.toString() ||
                !rootStatus(status) || arguments.size != 7 || !Regex(".*app_process(?:64)?").matches(arguments[0]) ||
                arguments[1] != "/system/bin" ||
                arguments.subList(2, 7) != expected) {
                throw SecurityException("Unexpected mapping worker")
            }
            return WorkerIdentity(pid, fields[19], cmdline)
        }

        /**
         * The fields after the command name, which may itself hold spaces or ')': fields[0] is
         * the state, fields[1] the parent pid and fields[19] the start time.
         */
        private fun statFields(stat: String): Array<String>? {
            val end = stat.lastIndexOf(')')
            if (end < 0 || end + 2 > stat.length) return null
            val fields = TextCompatibility.split(stat.substring(end + 2).trim(), "\\s+")
            return if (fields.size >= 20 && fields[19].matches(Regex("[0-9]+"))) fields else null
        }

        private fun rootStatus(status: String) =
            status.matches(Regex("(?s).*\\nUid:\\s+0\\s+0\\s+0\\s+0\\s*\\n.*"))
    }
}
