package net.renvezo.homepodbridge

import java.util.concurrent.Executor
import java.util.function.Consumer

/**
 * Watches the phone's own output path while root capture runs with device buffering: the backend
 * inspects the capture's registered route as root, and each result is reported to the listener.
 * A route the HAL no longer holds needs recovery; an inspection that cannot run leaves the
 * existing capture as it is.
 */
class OwnedAudioPath(
    private val backend: Backend,
    private val executor: Executor,
    private val listener: Consumer<Update>,
    private val targetFrames: Int,
) : AutoCloseable {
    /** Inspects the route for a device buffer of targetFrames; returns the HAL's line for it. */
    fun interface Backend {
        fun operate(targetFrames: Int): String
    }

    enum class State { CHECKING, ACTIVE, STANDARD, RECOVERY_REQUIRED }

    class Update(private val state: State, private val message: String) {
        fun state() = state
        fun report() = message
    }

    @Volatile private var closed = false

    fun start() {
        report(State.CHECKING, "Checking device buffering of $targetFrames frames")
        executor.execute {
            if (closed) return@execute
            val route = try {
                backend.operate(targetFrames)
            } catch (error: Exception) {
                report(State.STANDARD, "Device buffering unavailable (${error.javaClass.simpleName}); existing capture retained")
                return@execute
            }
            if (route.isEmpty()) {
                report(State.RECOVERY_REQUIRED, "Registered route missing from the audio HAL")
            } else {
                report(State.ACTIVE, "Device buffering of $targetFrames frames: $route")
            }
        }
    }

    private fun report(state: State, message: String) {
        if (!closed) listener.accept(Update(state, message))
    }

    /** Later results are dropped. */
    override fun close() {
        closed = true
    }
}
