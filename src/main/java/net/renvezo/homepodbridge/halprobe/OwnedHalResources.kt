package net.renvezo.homepodbridge.halprobe

/**
 * Removes what a probe added to the r_submix module, working only from the snapshot taken before
 * anything was created and from the probe's tag. A port, config or patch counts as owned when it
 * is absent from that snapshot and carries the tag: a port at the tag's address, a config on such
 * a port or on a tag mix port with the tag's handle, a patch naming an owned config. Nothing that
 * existed before is ever touched. Patches go first, then configs, then ports.
 */
class OwnedHalResources(
    private val backend: Backend,
    private val snapshot: Snapshot,
    private val tag: Tag,
) {
    interface Backend {
        fun snapshot(): Snapshot
        fun removePatch(id: Int)
        fun removeConfig(id: Int)
        fun disconnectPort(id: Int)
        fun streamsClosed(): Boolean
    }

    class Tag(
        private val address: String,
        private val outputMix: Int,
        private val inputMix: Int,
        private val outputHandle: Int,
        private val inputHandle: Int,
    ) {
        fun address() = address
        fun outputMix() = outputMix
        fun inputMix() = inputMix
        fun outputHandle() = outputHandle
        fun inputHandle() = inputHandle
    }

    data class Snapshot(
        private val epoch: String?,
        private val ports: List<Port>,
        private val configs: List<Config>,
        private val patches: List<Patch>,
    ) {
        fun epoch() = epoch
        fun ports() = ports
        fun configs() = configs
        fun patches() = patches
    }

    data class Port(private val id: Int, private val type: Int, private val address: String) {
        fun id() = id
        fun type() = type
        fun address() = address
    }

    data class Config(private val id: Int, private val portId: Int, private val handle: Int) {
        fun id() = id
        fun portId() = portId
        fun handle() = handle
    }

    data class Patch(private val id: Int, private val sources: List<Int>, private val sinks: List<Int>) {
        fun id() = id
        fun sources() = sources
        fun sinks() = sinks
    }

    class Result(private val complete: Boolean, private val oldInstanceGone: Boolean, private val errors: List<String>) {
        fun complete() = complete
        fun oldInstanceGone() = oldInstanceGone
        fun errors() = errors
    }

    private class Owned(val patches: List<Patch>, val configs: List<Config>, val ports: List<Port>) {
        fun none() = patches.isEmpty() && configs.isEmpty() && ports.isEmpty()
    }

    private var finished: Result? = null

    /**
     * Idempotent: once a cleanup completed, later calls return its result without touching the
     * module. Synchronized because the deadline task and the main thread may both call it.
     */
    @Synchronized
    fun cleanup(): Result {
        finished?.let { return it }
        val errors = ArrayList<String>()
        // Nothing is removed while a stream may still use a config.
        if (!backend.streamsClosed()) return Result(false, false, listOf("Streams not closed"))
        val current = try {
            backend.snapshot()
        } catch (exception: Exception) {
            return Result(false, false, listOf(describe(exception)))
        }
        // A new epoch means the module that held the resources is gone, and everything with it.
        if (current.epoch() != snapshot.epoch()) return Result(true, true, emptyList()).also { finished = it }
        val owned = owned(current)
        owned.patches.forEach { attempt(errors) { backend.removePatch(it.id()) } }
        owned.configs.asReversed().forEach { attempt(errors) { backend.removeConfig(it.id()) } }
        owned.ports.asReversed().forEach { attempt(errors) { backend.disconnectPort(it.id()) } }
        val after = try {
            backend.snapshot()
        } catch (exception: Exception) {
            errors += describe(exception)
            return Result(false, false, errors)
        }
        val gone = after.epoch() != snapshot.epoch()
        if (!gone && !owned(after).none() && errors.isEmpty()) errors += "Owned resources remain"
        val result = Result(gone || errors.isEmpty(), gone, errors)
        if (result.complete()) finished = result
        return result
    }

    private fun owned(current: Snapshot): Owned {
        val ports = current.ports().filter { port ->
            snapshot.ports().none { it.id() == port.id() } && port.address() == tag.address()
        }
        val configs = current.configs().filter { config ->
            snapshot.configs().none { it.id() == config.id() } && (ports.any { it.id() == config.portId() } ||
                config.portId() == tag.outputMix() && config.handle() == tag.outputHandle() ||
                config.portId() == tag.inputMix() && config.handle() == tag.inputHandle())
        }
        val ids = configs.map { it.id() }
        val patches = current.patches().filter { patch ->
            snapshot.patches().none { it.id() == patch.id() } &&
                (patch.sources().any { it in ids } || patch.sinks().any { it in ids })
        }
        return Owned(patches, configs, ports)
    }

    private fun attempt(errors: MutableList<String>, action: () -> Unit) {
        try {
            action()
        } catch (exception: Exception) {
            errors += describe(exception)
        }
    }

    private fun describe(exception: Exception) = "${exception.javaClass.simpleName}: ${exception.message}"
}
