/*
 * Runs queue inspection and audio transfers over shared-memory queues in a separate root worker
 * started through app_process, with the calling process acting as coordinator. The parent side
 * (inspectInChild, optionally preceded by a PreparedWorker) listens on an abstract local socket,
 * starts the worker and authenticates the connecting process from /proc. It then sends one
 * request: a marker byte carrying every queue descriptor as ancillary data, followed by a
 * length-prefixed body describing each queue's quantum, flags, descriptor count and grants. The
 * worker side (main) validates its arguments, the peer and every field of that body, duplicates
 * the descriptors, hands them to native code and writes back one JSON string. The scenario chooses
 * the expected queue count, the native routine, timeouts, where output goes and which injected
 * faults fire.
 */
package net.renvezo.homepodbridge.halprobe

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import net.renvezo.homepodbridge.compat.compatibleName
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.function.BooleanSupplier

object HalQueueMapping {
    /**
     * Expected element sizes of the command, reply and data queues, in the order each stream sends
     * them; the worker checks queue i against entry i % 3.
     */
    private const val QUANTUM_COMMAND = 8
    private const val QUANTUM_REPLY = 56
    private const val QUANTUM_DATA = 1
    /**
     * Every queue must carry exactly this flags value, and between MIN_QUEUE_GRANTS and
     * MAX_QUEUE_GRANTS grants.
     */
    private const val QUEUE_FLAGS = 1
    private const val MIN_QUEUE_GRANTS = 3
    private const val MAX_QUEUE_GRANTS = 4
    /**
     * Limits shared by both sides: total ancillary descriptors per request, descriptors per queue,
     * and bytes in the request body.
     */
    private const val MAX_ANCILLARY_FDS = 48
    private const val MAX_QUEUE_FDS = 8
    private const val MAX_REQUEST_BYTES = 8192
    /**
     * Both processes refuse to run unless CLASSPATH is a single APK path under /data/app; the
     * worker also builds its native library paths from it.
     */
    private val classpathPattern = Regex("""/data/app/[A-Za-z0-9_=/+.~-]+/base\.apk""")
    /**
     * Per-thread slot, so a worker prepared on one thread is only claimed by inspectInChild on
     * that same thread.
     */
    private val preparedWorker = ThreadLocal<PreparedWorker>()
    private var forwardedOutput: OutputStream? = null

    /**
     * Starts the worker and its listening socket ahead of a live run. A later inspectInChild on
     * the same thread, with the same nonce and scenario and a direct socket, takes the running
     * process instead of spawning one. It can be claimed once; close kills the child if still
     * alive and releases the slot and socket.
     */
    class PreparedWorker(val nonce: String, val scenario: ProbeScenario) : AutoCloseable {
        val server: LocalServerSocket
        private var child: Process? = null
        private var claimed = false

        init {
            // Each require passes a lambda that throws, so a failed check raises
            // SecurityException, not IllegalArgumentException. One prepared worker per thread,
            // live scenarios only, and the nonce must equal its own UUID.toString form, which
            // rejects uppercase or non-canonical spellings.
            require(preparedWorker.get() == null && scenario.live() && UUID.fromString(nonce).toString() == nonce) { throw SecurityException() }
            val classpath = System.getenv("CLASSPATH"); require(classpath != null && classpathPattern.matches(classpath)) { throw SecurityException() }
            // The worker receives this same name and rejects it unless it equals hpb-map- plus the
            // nonce.
            server = LocalServerSocket("hpb-map-$nonce")
            try {
                child = ProcessBuilder("app_process", "/system/bin", compatibleName(HalQueueMapping::class.java), "hpb-map-$nonce", nonce, android.os.Process.myPid().toString(), scenario.workerMode)
                    .redirectError(ProcessBuilder.Redirect.to(File("/dev/null")))
                    .redirectOutput(ProcessBuilder.Redirect.to(File("/dev/null")))
                    .start()
                // Registered only after the process starts; on any failure the socket is closed
                // and the slot stays empty.
                preparedWorker.set(this)
            } catch (exception: Exception) {
                server.close()
                throw exception
            }
        }

        fun claim(nonce: String, scenario: ProbeScenario, directSocket: FileDescriptor?): Process? {
            // A single claim is allowed, and only with the matching nonce and scenario and a
            // non-null direct socket; anything else throws SecurityException.
            require(!claimed && this.nonce == nonce && this.scenario == scenario && directSocket != null) { throw SecurityException("Prepared worker mismatch") }
            claimed = true
            return child
        }

        override fun close() {
            // The identity check keeps a stale instance from clearing a different worker
            // registered on this thread.
            if (preparedWorker.get() === this) preparedWorker.remove()
            child?.let { if (it.isAlive) it.destroyForcibly() }
            try { server.close() } catch (_: IOException) {}
        }
    }

    /**
     * Starts or claims the worker, sends it the descriptors of all streams and returns its parsed
     * JSON reply. Cleanup always destroys the child, interrupts the watcher and waits up to 500 ms
     * for the output proxy. A forwarding write failure turns an otherwise successful run into an
     * IOException. Outside live and POLICY_FORWARD runs, a worker failure the scenario accepts
     * produces a fault-report JSON instead of an exception.
     */
    @JvmStatic
    @JvmOverloads
    fun inspectInChild(
        streams: List<FrozenHalParcel.Stream>,
        nonce: String,
        scenario: ProbeScenario,
        sink: OutputStream? = null,
        stopped: BooleanSupplier = BooleanSupplier { false },
        directSocket: FileDescriptor? = null,
    ): JSONObject {
        // A direct socket is only permitted in live scenarios.
        require(directSocket == null || scenario.live()) { throw SecurityException() }
        val classpath = System.getenv("CLASSPATH"); require(classpath != null && classpathPattern.matches(classpath)) { throw SecurityException() }
        val abstractName = "hpb-map-$nonce"
        val prepared = preparedWorker.get()
        var process: Process? = null
        var proxy: Thread? = null; var watcher: Thread? = null
        var forwardFailure: IOException? = null
        // Uses the prepared worker's socket if one exists; either socket is closed when the block
        // ends, and the value of the connection block becomes the result.
        val result = try {
            (prepared?.server ?: LocalServerSocket(abstractName)).use { server ->
            val builder = ProcessBuilder("app_process", "/system/bin", compatibleName(HalQueueMapping::class.java), abstractName, nonce, android.os.Process.myPid().toString(), scenario.workerMode)
            // Forwarding and live runs discard the worker's stderr, which is where main moves its
            // println output in those scenarios; stdout is proxied below unless a direct socket
            // replaces it.
            if (scenario == ProbeScenario.POLICY_FORWARD || scenario.live()) builder.redirectError(ProcessBuilder.Redirect.to(File("/dev/null")))
            if (directSocket != null) builder.redirectOutput(ProcessBuilder.Redirect.to(File("/dev/null")))
            // With a prepared worker no process starts here; claim checks the nonce, scenario and
            // direct socket.
            process = if (prepared == null) builder.start() else prepared.claim(nonce, scenario, directSocket!!)
            val child = process!!
            if (directSocket == null && (scenario == ProbeScenario.POLICY_FORWARD || scenario.live())) {
                // Each run writes to its own output, even after a later run replaces the field.
                val output = (sink ?: FileOutputStream(FileDescriptor.out)).also { forwardedOutput = it }
                // Copies worker stdout to the output until end of stream; an IOException is stored
                // in forwardFailure and rethrown after cleanup rather than lost in this daemon
                // thread.
                proxy = Thread({
                    try {
                        child.inputStream.use { input ->
                            val buffer = ByteArray(4096)
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                            }
                            output.flush()
                        }
                    } catch (error: IOException) { forwardFailure = error }
                }, "HomePod-zero-forward").apply { isDaemon = true; start() }
            }
            // The worker gets 4 s to connect; the loop polls in 100 ms steps and stops early if
            // the child exits.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(4)
            val pollDescriptor = StructPollfd().apply { fd = server.fileDescriptor; events = OsConstants.POLLIN.toShort() }
            var socket: LocalSocket? = null
            // Wait for the worker to connect while it is alive and the deadline has not passed.
            while (System.nanoTime() < deadline && child.isAlive) {
                Os.poll(arrayOf(pollDescriptor), 100)
                if (pollDescriptor.revents.toInt() and OsConstants.POLLIN != 0) break
            }
            // revents is tested again after the loop, so a connection reported by the last poll is
            // accepted even if the deadline has just passed.
            if (pollDescriptor.revents.toInt() and OsConstants.POLLIN != 0) socket = server.accept()
            // A child that died before connecting contributes up to 1024 bytes of stderr to the
            // message; when stderr went to /dev/null, that read yields nothing.
            val connection = socket ?: throw IOException("Mapping worker did not connect: ${if (child.isAlive) "connection timeout" else String(child.errorStream.readNBytes(1024), StandardCharsets.UTF_8)}")
            connection.use {
                val peer = it.peerCredentials
                // A timeout of 0 lets live reads block without limit; POLICY_FORWARD allows 15 s
                // for the reply and every other scenario 3 s.
                it.soTimeout = if (scenario.live()) 0 else if (scenario == ProbeScenario.POLICY_FORWARD) 15_000 else 3_000
                // Combines the socket's peer pid and uid with that process's /proc stat, status
                // and cmdline; the returned identity is what killWorker re-checks before
                // signalling.
                val identity = WorkerIdentity.authenticate(peer.pid, peer.uid, android.os.Process.myPid(), String(Files.readAllBytes(Path.of("/proc", peer.pid.toString(), "stat")), StandardCharsets.UTF_8), procString(peer.pid, "status"), procString(peer.pid, "cmdline"), nonce, scenario)
                // Live runs only. Once the child exits or stopped turns true, the child gets 2 s
                // to exit before killWorker runs. Any exception, including the cleanup interrupt
                // or a refused identity check, ends the thread silently.
                watcher = if (scenario.live()) Thread({
                    try { while (child.isAlive && !stopped.asBoolean) Thread.sleep(100); if (child.isAlive && !child.waitFor(2, TimeUnit.SECONDS)) killWorker(identity) } catch (_: Exception) {}
                }, "HomePod-capture-client-death").apply { isDaemon = true; start() } else null
                val request = ByteArrayOutputStream(); val data = DataOutputStream(request)
                // The count is streams.size * 3 and the worker accepts only 3 (policy-input
                // scenarios) or 6, so callers pass one stream or two.
                data.writeUTF(nonce); data.writeInt(streams.size * 3); val descriptors = ArrayList<FileDescriptor>()
                // Per stream the order command, reply, data must match the worker's quantum check
                // of 8, 56, 1.
                for (stream in streams) for (transportQueue in listOf(checkNotNull(stream.command), checkNotNull(stream.reply), checkNotNull(stream.data))) {
                    data.writeInt(transportQueue.quantum); data.writeInt(transportQueue.flags); data.writeInt(transportQueue.fds!!.size); data.writeInt(transportQueue.grants!!.size)
                    for (descriptor in transportQueue.fds!!) descriptors += descriptor!!.fileDescriptor
                    // Each grant is an int and two longs, 20 bytes. Example: a 36-character nonce
                    // takes 38 bytes and the count 4. Six queues with four grants take 6 × (16 +
                    // 80) = 576, and the direct flag 1, giving 619 bytes against the 8192 limit.
                    for (grant in transportQueue.grants!!) { data.writeInt(grant!!.fd); data.writeLong(grant.offset.toLong()); data.writeLong(grant.extent) }
                }
                // The worker reads this flag after all queues and, if true, expects exactly one
                // more descriptor.
                data.writeBoolean(directSocket != null)
                directSocket?.let { descriptors += it }
                // Checked before anything is sent, with the same limits the worker enforces on
                // receipt.
                require(descriptors.size <= MAX_ANCILLARY_FDS && request.size() <= MAX_REQUEST_BYTES) { throw SecurityException() }
                // The descriptors travel with the first byte; the request body follows without them.
                connection.setFileDescriptorsForSend(descriptors.toTypedArray())
                val output = DataOutputStream(connection.outputStream)
                // 0x51 is the marker the worker checks first; it collects the ancillary
                // descriptors after reading that byte, and the length prefix lets it read exactly
                // the body.
                output.writeByte(0x51); output.flush(); connection.setFileDescriptorsForSend(null); output.writeInt(request.size()); output.write(request.toByteArray()); output.flush()
                val readStart = System.nanoTime()
                // The worker answers with one writeUTF string; an IOException means it closed,
                // timed out or died before replying.
                val reply = try { DataInputStream(connection.inputStream).readUTF() }
                    catch (exception: IOException) {
                        // In forwarding and live runs a missing reply is never treated as an
                        // accepted fault.
                        if (scenario == ProbeScenario.POLICY_FORWARD || scenario.live()) throw IOException("Zero forwarding worker unavailable", exception)
                        val waitNanos = System.nanoTime() - readStart
                        // Passes the child, the time spent waiting and killWorker as the kill
                        // action; the returned status is tested against what the scenario accepts.
                        val status = WorkerTermination.collect(child, waitNanos) { killWorker(identity) }
                        if (!scenario.acceptsFailure(status.exitCode(), status.timedOut(), status.forced(), status.diagnostics())) throw IOException("Mapping child failed: ${status.diagnostics()}", exception)
                        // return@use leaves only the connection block, so this fault report
                        // becomes the result and the exit check below is skipped.
                        return@use JSONObject().put("faultObserved", true).put("fault", scenario.workerMode).put("workerExit", status.exitCode()).put("forcedTermination", status.forced()).put("timedOut", status.timedOut()).put("readWaitMs", waitNanos / 1_000_000).put("started", scenario.zeroFrames > 0)
                    }
                // Replies longer than 2048 characters are rejected.
                require(reply.length <= 2048) { throw SecurityException() }
                // Even after a normal reply, the worker must exit with status 0 within 2 s.
                if (!child.waitFor(2, TimeUnit.SECONDS) || child.exitValue() != 0) throw IOException("Mapping worker failed")
                JSONObject(reply)
            }
            }
        } catch (failure: Throwable) { process?.destroyForcibly(); watcher?.interrupt(); proxy?.join(500); throw failure }
        // Runs after success as well; joining the proxy lets a late write failure reach
        // forwardFailure before it is checked.
        process!!.destroyForcibly(); watcher?.interrupt(); proxy?.join(500)
        // Output the worker wrote but the sink never took fails the run instead of passing as done.
        forwardFailure?.let { throw IOException("Zero forwarding output failed", it) }
        return result
    }

    /**
     * Reads a /proc/<pid> file as UTF-8 text; a vanished process surfaces as NoSuchFileException.
     */
    @JvmStatic
    private fun procString(pid: Int, name: String) = String(Files.readAllBytes(Path.of("/proc", pid.toString(), name)), StandardCharsets.UTF_8)

    /**
     * Re-reads the worker's /proc stat, status and cmdline and sends SIGKILL only if
     * identity.matches accepts them. A mismatch throws SecurityException; a missing /proc entry
     * returns without signalling.
     */
    @JvmStatic
    private fun killWorker(identity: WorkerIdentity) {
        try { require(identity.matches(procString(identity.pid(), "stat"), procString(identity.pid(), "status"), procString(identity.pid(), "cmdline"))) { throw SecurityException("Worker identity changed; signal refused") } }
        catch (_: NoSuchFileException) { return }
        android.os.Process.sendSignal(identity.pid(), OsConstants.SIGKILL)
    }

    /**
     * Worker entry point, run as root under app_process with the socket name, nonce, parent pid
     * and worker mode. It connects back, validates the request field by field, maps every queue
     * natively and runs the scenario's routine, writing one JSON reply. Progress lines go to
     * System.out with MAPPING_ and FAULT_CHECKPOINT= prefixes.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        // Exactly four arguments and uid 0. The name must be hpb-map- plus the nonce, the nonce a
        // canonical UUID, and the pid one to seven digits with no leading zero. The mode must be
        // known; anything else throws SecurityException.
        val scenario = if (args.size == 4 && android.os.Process.myUid() == 0 && args[0] == "hpb-map-${args[1]}" && UUID.fromString(args[1]).toString() == args[1] && args[2].matches(Regex("[1-9][0-9]{0,6}")) && ProbeScenario.forWorker(args[3]) != null) ProbeScenario.forWorker(args[3])!! else throw SecurityException()
        // Moves Java println output to stderr, which the parent discards in these scenarios, so
        // the stdout it forwards carries none of these diagnostic lines.
        if (scenario == ProbeScenario.POLICY_FORWARD || scenario.live()) System.setOut(System.err)
        val classpath = System.getenv("CLASSPATH"); require(classpath != null && classpathPattern.matches(classpath)) { throw SecurityException() }
        // The !/ path points inside the APK named by CLASSPATH; the shared C++ runtime is loaded
        // before the probe library.
        System.load("$classpath!/lib/arm64-v8a/libc++_shared.so")
        System.load("$classpath!/lib/arm64-v8a/libhomepod_fmq_probe.so")
        println("MAPPING_LIBRARY_READY")
        val descriptors = ArrayList<ParcelFileDescriptor>()
        var peerDescriptors: Array<FileDescriptor>? = null
        // Completed transfers report descriptor close failures; every other path closes best-effort.
        var strictClose = false
        try {
            // Takes the block's value: true after a policy read or zero transfer, false after the
            // standby-status path, and false if anything throws first.
            strictClose = LocalSocket().use { socket ->
                socket.connect(LocalSocketAddress(args[0], LocalSocketAddress.Namespace.ABSTRACT)); socket.soTimeout = if (scenario.live()) 10_000 else 3_000
                // Accepts only a root peer whose pid equals the one the parent passed on the
                // command line.
                val peer = socket.peerCredentials; require(peer.uid == 0 && peer.pid == args[2].toInt()) { throw SecurityException() }
                val input = DataInputStream(socket.inputStream); require(input.readUnsignedByte() == 0x51) { throw SecurityException() }
                // The descriptors arrive with the marker byte, so they are fetched only after it
                // is read.
                peerDescriptors = socket.ancillaryFileDescriptors
                println("MAPPING_FDS=${peerDescriptors?.size ?: -1}")
                // At least one and at most 48 descriptors are accepted.
                require(!peerDescriptors.isNullOrEmpty() && peerDescriptors!!.size <= MAX_ANCILLARY_FDS) { throw SecurityException() }
                val requestSize = input.readInt(); require(requestSize in 1..MAX_REQUEST_BYTES) { throw SecurityException() }
                val request = ByteArray(requestSize); input.readFully(request); val data = DataInputStream(request.inputStream())
                // Policy-input scenarios expect one stream (3 queues), the rest two (6); the nonce
                // in the body must equal the argument.
                val queueCount = if (scenario.policyInput()) 3 else 6; require(data.readUTF() == args[1] && data.readInt() == queueCount) { throw SecurityException() }
                // halt skips the finally block; process exit releases the descriptors.
                if (scenario == ProbeScenario.EXIT_FDS) { println("FAULT_CHECKPOINT=after-fds"); System.out.flush(); Runtime.getRuntime().halt(73) }
                var fdIndex = 0
                val queueQuanta = intArrayOf(QUANTUM_COMMAND, QUANTUM_REPLY, QUANTUM_DATA)
                val inspected = JSONArray()
                val queueFds = ArrayList<IntArray>(); val queueGrants = ArrayList<LongArray>()
                repeat(queueCount) { queue ->
                    val quantum = data.readInt(); val flags = data.readInt(); val fdCount = data.readInt(); val grantCount = data.readInt()
                    // Queue i needs quantum 8, 56 or 1 for i % 3 = 0, 1, 2, flags 1, 1 to 8
                    // descriptors that still fit in the received set, and 3 or 4 grants. Example:
                    // queue 4 is the second stream's reply queue and must declare 56.
                    require(quantum == queueQuanta[queue % queueQuanta.size] && flags == QUEUE_FLAGS && fdCount in 1..MAX_QUEUE_FDS && fdIndex + fdCount <= peerDescriptors!!.size && grantCount in MIN_QUEUE_GRANTS..MAX_QUEUE_GRANTS) { throw SecurityException() }
                    // Descriptors are consumed in order; each duplicate's raw int goes to native
                    // code, and the ParcelFileDescriptor is kept so finally can close it.
                    val queueDescriptors = IntArray(fdCount) { val duplicate = ParcelFileDescriptor.dup(peerDescriptors!![fdIndex]); descriptors += duplicate; fdIndex++; duplicate.fd }
                    val grantWords = LongArray(grantCount * 3)
                    // Grants are packed as fd, offset, extent triples, so grant g occupies words
                    // 3g to 3g+2.
                    repeat(grantCount) { grant -> grantWords[grant * 3] = data.readInt().toLong(); grantWords[grant * 3 + 1] = data.readLong(); grantWords[grant * 3 + 2] = data.readLong() }
                    // The three values become capacityBytes, readBytes and writtenBytes; a null
                    // array or negative capacity rejects the queue.
                    val metrics = inspect(queueDescriptors, grantWords, quantum, flags)
                    queueFds += queueDescriptors; queueGrants += grantWords
                    println("MAPPING_NATIVE=${metrics?.contentToString()}")
                    // On rejection, prints size and mode of every duplicate made so far and this
                    // queue's grant words before the require below throws.
                    if (metrics == null || metrics[0] < 0L) {
                        descriptors.forEach { descriptor -> Os.fstat(descriptor.fileDescriptor).also { println("MAPPING_FSTAT size=${it.st_size} mode=${it.st_mode}") } }
                        println("MAPPING_GRANTS=${grantWords.contentToString()}")
                    }
                    println("MAPPING_QUEUE=$queue accepted=${metrics != null}")
                    require(metrics != null && metrics.size == 3 && metrics[0] >= 0L) { throw SecurityException("Queue mapping rejected") }
                    inspected.put(JSONObject().put("quantum", quantum).put("capacityBytes", metrics[0]).put("readBytes", metrics[1]).put("writtenBytes", metrics[2]))
                }
                // Read after every queue, matching the order the parent wrote.
                val direct = data.readBoolean()
                var directOutput = -1; var ownerControl = -1
                if (direct) {
                    // A direct output descriptor is only allowed in live scenarios and must be the
                    // last one received.
                    require(scenario.live() && fdIndex + 1 == peerDescriptors!!.size) { throw SecurityException() }
                    val outputDuplicate = ParcelFileDescriptor.dup(peerDescriptors!![fdIndex]); descriptors += outputDuplicate; directOutput = outputDuplicate.fd
                    // The worker's own connection socket is duplicated as well and handed to
                    // native code as ownerControl.
                    val controlDuplicate = ParcelFileDescriptor.dup(socket.fileDescriptor); descriptors += controlDuplicate; ownerControl = controlDuplicate.fd
                    fdIndex++
                }
                // Every received descriptor must be assigned to a queue or the direct output, and
                // no body bytes may remain.
                require(fdIndex == peerDescriptors!!.size && data.available() == 0) { throw SecurityException() }
                if (scenario.policyInput()) {
                    android.os.Process.setThreadPriority(-16)
                    // Live and POLICY_HALF read 22 frames per burst; the other policy scenarios
                    // read 44.
                    val frames = if (scenario.live() || scenario == ProbeScenario.POLICY_HALF) 22 else 44
                    // Flags: forward zeros for POLICY_FORWARD, sanitize for LIVE_ZERO, event
                    // waiting for all but POLICY_POLL; directOutput and ownerControl stay -1
                    // without a direct socket.
                    val result = policyInputRead(queueFds.toTypedArray(), queueGrants.toTypedArray(), scenario == ProbeScenario.POLICY_FORWARD, scenario.live(), scenario == ProbeScenario.LIVE_ZERO, frames, scenario != ProbeScenario.POLICY_POLL, directOutput, ownerControl)
                    // Live results hold 13 values and the others 16; later fields are picked by
                    // index accordingly.
                    require(result != null && result.size == (if (scenario.live()) 13 else 16)) { throw SecurityException("Input read unavailable") }
                    // Indices 0 to 8 mean the same in both forms. effectiveFramesPerSecond is
                    // capturedFrames × 1,000,000 / elapsedUs, so 4800 frames in 100,000 µs gives
                    // 48,000, or 0 if no time elapsed. Non-live runs report sentFrames as
                    // capturedFrames, idleFrames as 0, and take indices 9 and 10 where live runs
                    // take 11 and 12.
                    val read = JSONObject().put("mappedQueues", queueCount).put("framesPerBurst", frames).put("passed", result[0] == 1L).put("capturedFrames", result[1]).put("cycles", result[2]).put("elapsedUs", result[3])
                        .put("effectiveFramesPerSecond", if (result[3] > 0L) result[1] * 1_000_000L / result[3] else 0L).put("availabilityGated", true)
                        .put("maximumInputCommandUs", result[4]).put("maximumPendingFrames", result[5]).put("minimumPendingFrames", result[6]).put("meanPendingFrames", result[8])
                        .put("sentFrames", if (scenario.live()) result[9] else result[1]).put("idleFrames", if (scenario.live()) result[10] else 0L)
                        .put("statusQueries", result[if (scenario.live()) 11 else 9]).put("meanInputCommandUs", result[if (scenario.live()) 12 else 10])
                        .put("eventWait", scenario != ProbeScenario.POLICY_POLL).put("directSocket", direct).put("errorCode", result[7])
                    // Indices 11 to 15 exist only in the 16-value non-live result.
                    if (!scenario.live()) read.put("producerEvents", result[11]).put("producerStepMedianFrames", result[12]).put("producerStepP95Frames", result[13]).put("producerIntervalMedianUs", result[14]).put("producerIntervalP95Us", result[15])
                    DataOutputStream(socket.outputStream).writeUTF(read.toString())
                    true
                } else {
                    if (scenario == ProbeScenario.EXIT_MAP) { println("FAULT_CHECKPOINT=after-map"); System.out.flush(); Runtime.getRuntime().halt(73) }
                    // Sleeps 10 s, past the 3 s read timeout the parent uses outside live and
                    // POLICY_FORWARD runs; the throw is reached only if nothing ended the process
                    // first.
                    if (scenario == ProbeScenario.HANG) { println("FAULT_CHECKPOINT=hang"); System.out.flush(); Thread.sleep(10_000); throw SecurityException("Hang fault was not terminated") }
                    if (scenario == ProbeScenario.EXIT_STATUS) {
                        println("FAULT_CHECKPOINT=after-status"); System.out.flush()
                        // Uses the first stream's command and reply queues; the native call is not
                        // meant to return, so returning at all throws.
                        exitAfterStatus(queueFds[0], queueGrants[0], queueFds[1], queueGrants[1])
                        throw SecurityException("Status dispatch fault failed")
                    }
                    // Without frames to transfer, only one standby status round trip runs in each
                    // direction.
                    if (scenario.zeroFrames <= 0) {
                        val statuses = JSONArray(); repeat(2) { direction ->
                            val output = direction == 0
                            // Direction 0 uses the first stream's command and reply queues (0 and
                            // 1), direction 1 the second stream's (3 and 4) and is reported as
                            // input.
                            val commandQueue = if (output) 0 else 3
                            val status = queryStandby(queueFds[commandQueue], queueGrants[commandQueue], queueFds[commandQueue + 1], queueGrants[commandQueue + 1])
                            require(status != null && status.size == 4) { throw SecurityException("Standby status command failed") }
                            statuses.put(JSONObject().put("input", !output).put("roundTripUs", status[0]).put("state", status[1]).put("audioBytes", status[2]).put("xrunFrames", status[3]))
                        }
                        DataOutputStream(socket.outputStream).writeUTF(JSONObject().put("mappedQueues", queueCount).put("queues", inspected).put("started", false).put("statusCommands", statuses).toString())
                        false
                    } else {
                        // Raising priority is best-effort here, unlike the policy path, where a
                        // failure ends the run.
                        try { android.os.Process.setThreadPriority(-16) } catch (_: RuntimeException) {}
                        if (scenario == ProbeScenario.ZERO_INPUT_EXIT) { println("FAULT_CHECKPOINT=zero-input-exit"); System.out.flush() }
                        val result = zeroTransfer(queueFds.toTypedArray(), queueGrants.toTypedArray(), scenario.zeroFrames, scenario == ProbeScenario.ZERO_INPUT_EXIT, scenario == ProbeScenario.ZERO_OUTPUT_BLOCK)
                        require(result != null && result.size == 13) { throw SecurityException("Zero transfer unavailable") }
                        // expectedBackpressure is true only for ZERO_OUTPUT_BLOCK when the
                        // transfer passed with error code 5.
                        val transfer = JSONObject().put("passed", result[0] == 1L).put("framesPerBurst", result[1]).put("cycles", result[2]).put("sentFrames", result[3]).put("capturedFrames", result[4]).put("elapsedUs", result[5]).put("maximumOutputCommandUs", result[6]).put("maximumInputCommandUs", result[7]).put("maximumPendingFrames", result[8]).put("errorCode", result[9]).put("startFlags", result[10]).put("inputObservableFrames", result[11]).put("expectedInputFrames", result[12]).put("expectedBackpressure", scenario == ProbeScenario.ZERO_OUTPUT_BLOCK && result[0] == 1L && result[9] == 5L)
                        DataOutputStream(socket.outputStream).writeUTF(JSONObject().put("mappedQueues", queueCount).put("started", result[10] != 0L).put("zeroTransfer", transfer).toString())
                        true
                    }
                }
            }
        } finally {
            // After a completed transfer a close failure propagates; peerDescriptors is non-null
            // here because strictClose becomes true only after they were received.
            if (strictClose) {
                descriptors.forEach { descriptor -> descriptor.close() }
                peerDescriptors!!.forEach { descriptor -> Os.close(descriptor) }
            } else {
                // Otherwise every close is attempted and failures are ignored; peerDescriptors
                // stays null if the request never arrived.
                descriptors.forEach { descriptor -> try { descriptor.close() } catch (_: Exception) {} }
                peerDescriptors?.forEach { descriptor -> try { Os.close(descriptor) } catch (_: Exception) {} }
            }
        }
    }

    /**
     * Native routines that take raw descriptor ints and packed grant words; main rejects a null or
     * wrongly sized array result.
     */
    @JvmStatic private external fun inspect(fds: IntArray, grants: LongArray, quantum: Int, flags: Int): LongArray?
    @JvmStatic private external fun queryStandby(commandFds: IntArray, commandGrants: LongArray, replyFds: IntArray, replyGrants: LongArray): LongArray?
    @JvmStatic private external fun exitAfterStatus(commandFds: IntArray, commandGrants: LongArray, replyFds: IntArray, replyGrants: LongArray): Boolean
    /**
     * Receives every queue in receive order, so entries 0 to 2 are the first stream's command,
     * reply and data queues.
     */
    @JvmStatic private external fun zeroTransfer(fds: Array<IntArray>, grants: Array<LongArray>, frames: Int, exitAfterInput: Boolean, outputOnly: Boolean): LongArray?
    @JvmStatic private external fun policyInputRead(fds: Array<IntArray>, grants: Array<LongArray>, forwardZero: Boolean, live: Boolean, sanitize: Boolean, frames: Int, eventWait: Boolean, directOutput: Int, ownerControl: Int): LongArray?
}
