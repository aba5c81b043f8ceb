/*
 * Checks WorkerTermination.collect, which waits on a child process and returns its exit code,
 * timedOut, forced and captured stdout as diagnostics. It calls the kill callback only when the
 * child outlives the timeout. ProbeScenario.acceptsFailure uses those four values to decide
 * whether a run ended in the fault its scenario expects. The children are sh scripts that print
 * checkpoint lines and then exit, fail or hang.
 */
package net.renvezo.homepodbridge.halprobe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkerTerminationTest {
    private fun child(script: String) = ProcessBuilder("sh", "-c", script).start()

    @Test fun aNormalExitIsNeitherTimedOutNorForced() {
        val process = child("echo MAPPING_LIBRARY_READY")
        var killed = false
        // With a timeout argument of 0, a quick normal exit is neither timed out nor killed.
        val status = WorkerTermination.collect(process, 0) { killed = true }
        assertEquals(0, status.exitCode())
        assertFalse(status.timedOut() || status.forced() || killed)
        assertEquals("MAPPING_LIBRARY_READY\n", status.diagnostics())
        // A clean exit with code 0 does not count as a CONTROL failure.
        assertFalse(ProbeScenario.CONTROL.acceptsFailure(0, false, false, status.diagnostics()))
    }

    @Test fun anExitWithItsCheckpointLineIsTheExpectedFault() {
        // Exit code 73 with checkpoint after-fds is accepted by EXIT_FDS and refused by EXIT_MAP.
        val status = WorkerTermination.collect(child("echo MAPPING_FDS=6; echo FAULT_CHECKPOINT=after-fds; exit 73"), 0) {}
        assertEquals(73, status.exitCode())
        assertTrue(ProbeScenario.EXIT_FDS.acceptsFailure(status.exitCode(), status.timedOut(), status.forced(), status.diagnostics()))
        assertFalse(ProbeScenario.EXIT_MAP.acceptsFailure(status.exitCode(), status.timedOut(), status.forced(), status.diagnostics()))
    }

    @Test fun aHangIsKilledAndReportedAsForced() {
        val process = child("echo FAULT_CHECKPOINT=hang; exec sleep 30")
        val started = System.nanoTime()
        // Like killWorker, the kill signals the pid and leaves the streams to be read.
        val status = WorkerTermination.collect(process, 1_500_000_000L) {
            ProcessBuilder("kill", "-KILL", process.pid().toString()).start().waitFor()
        }
        // Finishing in under ten seconds, well short of the sleep of 30, shows the kill cut the
        // hang short.
        assertTrue(System.nanoTime() - started < 10_000_000_000L)
        // On Unix, Java reports a process killed by a signal as 128 plus the signal number, so
        // SIGKILL gives 137.
        assertEquals(137, status.exitCode())
        assertTrue(status.timedOut() && status.forced())
        assertTrue(ProbeScenario.HANG.acceptsFailure(status.exitCode(), status.timedOut(), status.forced(), status.diagnostics()))
    }
}
