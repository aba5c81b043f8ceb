package net.renvezo.homepodbridge

import java.util.concurrent.Executor
import java.util.function.Consumer

/**
 * The phone's own output path while root capture runs with device buffering: the backend brings
 * the capture's registered route to a latency window of targetFrames as root (HalRootProbe's
 * window-N), and the result is reported to the listener; closing puts the route's default back.
 * A route the HAL no longer holds needs recovery; a change that cannot be made leaves the existing
 * capture as it is.
 */
class OwnedAudioPath(
    private val backend: Backend,
    private val executor: Executor,
    private val listener: Consumer<Update>,
    private val targetFrames: Int,
) : AutoCloseable {
    /** Runs a HalRootProbe latency-window operation on the route; returns what the helper reports. */
    fun interface Backend {
        fun operate(operation: String): String
    }

    enum class State { CHECKING, ACTIVE, STANDARD, RECOVERY_REQUIRED }

    class Update(private val state: State, private val message: String) {
        fun state() = state
        fun report() = message
    }

    @Volatile private var closed = false
    @Volatile private var changed = false

    fun start() {
        report(State.CHECKING, "Checking device buffering of $targetFrames frames")
        executor.execute {
            if (closed) return@execute
            // Set before the helper runs, so a change whose reply is lost is still restored.
            changed = true
            val route = try {
                backend.operate("window-$targetFrames")
            } catch (error: Exception) {
                report(State.STANDARD, "Device buffering unavailable (${error.javaClass.simpleName}); existing capture retained")
                return@execute
            }
            when {
                "Owned latency window changed: 4096 -> $targetFrames;" in route ->
                    report(State.ACTIVE, "Device buffering of $targetFrames frames: $route")
                route == "MISSING" -> report(State.RECOVERY_REQUIRED, "Registered route missing from the audio HAL")
                else -> report(State.STANDARD, "Device buffering not confirmed ($route); existing capture retained")
            }
        }
    }

    private fun report(state: State, message: String) {
        if (!closed) listener.accept(Update(state, message))
    }

    /**
     * Later results are dropped; the restore runs once, after any change still under way (the
     * capture's end and its input's release both close the path).
     */
    override fun close() {
        if (closed) return
        closed = true
        executor.execute {
            if (changed) {
                try {
                    backend.operate("restore-window-$targetFrames")
                } catch (_: Exception) {
                    // Best effort: a route released with the capture has no window left to restore.
                }
            }
        }
    }
}
