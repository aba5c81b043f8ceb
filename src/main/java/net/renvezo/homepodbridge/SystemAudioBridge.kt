package net.renvezo.homepodbridge

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.MediaRecorder
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.os.Process
import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import net.renvezo.homepodbridge.hook.Hooks
import net.renvezo.homepodbridge.hook.Reflect

class SystemAudioBridge(
    private val context: Context,
    modulePath: String?
) : Binder() {

    /**
     * Signers come from the module APK at construction. A null path or an unreadable archive makes
     * the constructor throw.
     */
    private val moduleSignatures = context.packageManager
        .getPackageArchiveInfo(modulePath!!, PackageManager.GET_SIGNING_CERTIFICATES)
        ?.signingInfo
        ?.apkContentsSigners
        ?: error("Module signature unavailable")

    private val transactions = ReentrantLock()
    private val audioWorkers = AtomicInteger()
    private var retired = false
    private var stream: Stream? = null
    private var external: ExternalSession? = null

    init {
        // With a null owner, queryLocalInterface returns null for this descriptor, so calls go
        // through onTransact.
        attachInterface(null, RootProtocol.DESCRIPTOR)
    }

    fun tryRetire(save: () -> Unit): Boolean {
        // tryLock instead of lock, so retiring never waits behind an in-flight transaction.
        // Holding the lock means no open can run between these checks and setting retired.
        if (!transactions.tryLock()) return false
        try {
            if (audioWorkers.get() != 0) return false
            // No external session counts as closed. fullyClosed is set only after an external
            // close has finished its cleanup.
            if ((external?.fullyClosed() ?: true) && SystemVolumeUi.active == null) {
                save()
                retired = true
                return true
            }
            return false
        } finally {
            transactions.unlock()
        }
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Every bridge transaction runs under the lock that tryRetire takes, so transactions are
        // serialized with each other and with retirement.
        transactions.withLock { return transactBridge(code, data, reply, flags) }
    }

    private fun transactBridge(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply!!.writeString(RootProtocol.DESCRIPTOR)
            return true
        }

        if (code != RootProtocol.OPEN && code != RootProtocol.OPEN_CONFIGURED &&
            code != RootProtocol.OPEN_TIMED && code != RootProtocol.CAPTURE_TIMING &&
            code != RootProtocol.OPEN_SILENT_PROBE && code != RootProtocol.OPEN_EXTERNAL &&
            code != RootProtocol.MEDIA_SESSION && code != RootProtocol.VOLUME_ENDPOINT &&
            code != RootProtocol.CLOSE
        ) {
            return super.onTransact(code, data, reply, flags)
        }

        data.enforceInterface(RootProtocol.DESCRIPTOR)
        try {
            val module = context.packageManager.getApplicationInfo(RootProtocol.PACKAGE, 0)
            val modulePackage = context.packageManager.getPackageInfo(
                RootProtocol.PACKAGE,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            // The caller must have the module's uid and its signer array, in the same order, as
            // the APK read at construction.
            val authorized = Binder.getCallingUid() == module.uid &&
                modulePackage.signingInfo != null &&
                moduleSignatures.contentEquals(
                    modulePackage.signingInfo!!.apkContentsSigners
                )
            if (!authorized) throw SecurityException("Caller is not the installed module")
        } catch (_: PackageManager.NameNotFoundException) {
            throw SecurityException("Module not installed")
        }
        // This runs after authorization but before dispatch, so a retired bridge refuses every
        // protocol call.
        check(!retired) { "Bridge has been updated; request registration again" }

        val client = requireNotNull(data.readStrongBinder()) { "Client lifetime token required" }
        // Package manager, media session and audio policy calls below run under this process's
        // identity, not the caller's.
        val identity = Binder.clearCallingIdentity()
        try {
            dispatch(code, data, reply, client)
        } catch (_: Throwable) {
            reply!!.writeException(IllegalStateException("System audio capture is unavailable"))
        } finally {
            Binder.restoreCallingIdentity(identity)
        }
        return true
    }

    private fun dispatch(code: Int, data: Parcel, reply: Parcel?, client: IBinder) {
        if (code == RootProtocol.MEDIA_SESSION) {
            val activeStream = stream?.takeIf { it.client == client && !it.closed.get() }
            val activeExternal = external?.takeIf { it.client == client && !it.closed }
            val sourcePackage = activeStream?.sourcePackage ?: activeExternal?.sourcePackage
            // If neither session is open, the package is null and a null token is written.
            val wholeDevice = activeStream?.wholeDevice ?: activeExternal?.whole ?: false
            val sourceSession = sourcePackage?.let { sourceSession(it, wholeDevice) }
            reply!!.writeNoException()
            reply.writeTypedObject(sourceSession, 0)
            return
        }

        if (code == RootProtocol.CAPTURE_TIMING) {
            reply!!.writeNoException()
            val activeStream = stream?.takeIf { it.client == client }
            // timing stays null until the first one-second report, so early callers get a null
            // array.
            reply.writeLongArray(activeStream?.timing)
            return
        }

        if (code == RootProtocol.VOLUME_ENDPOINT) {
            val endpointClient = data.readStrongBinder()
            // A null endpoint client is ignored. Streams accept an endpoint only when capturing
            // the whole device.
            stream?.takeIf { it.client == client && it.wholeDevice }
                ?.let { endpointClient?.let(it::volumeEndpoint) }
            external?.takeIf { it.client == client && endpointClient != null }
                ?.endpoint(endpointClient!!)
            reply!!.writeNoException()
            return
        }

        if (code == RootProtocol.CLOSE) {
            // Only sessions owned by this client token are closed; another client's session stays
            // open.
            if (external?.client == client) {
                external?.close()
                external = null
            }
            if (stream?.client == client) {
                stream?.close()
                stream = null
            }
            reply!!.writeNoException()
            return
        }

        if (code == RootProtocol.OPEN_EXTERNAL) {
            val whole = data.readBoolean()
            // The source package is optional and read only if bytes remain. When present, it needs
            // at least two dot-separated segments and must not be the module itself.
            val source = data.takeIf { it.dataAvail() > 0 }?.readString()
            require(source == null || source != RootProtocol.PACKAGE &&
                Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+").matches(source)
            )
            stream?.close()
            stream = null
            external?.close()
            external = ExternalSession(client, whole, source)
            reply!!.writeNoException()
            return
        }

        // The fields are read in a fixed order: package, then whole-device and block length for
        // configured codes, then the fast flag for timed and probe codes. The writer must use the
        // same order.
        val sourcePackage = data.readString()
        require(!sourcePackage.isNullOrEmpty() && sourcePackage != RootProtocol.PACKAGE) {
            "Invalid media package"
        }
        val silentProbe = code == RootProtocol.OPEN_SILENT_PROBE
        val hasSettings = code == RootProtocol.OPEN_CONFIGURED ||
            code == RootProtocol.OPEN_TIMED || silentProbe
        val wholeDevice = hasSettings && data.readBoolean()
        // Plain OPEN has no settings and gets a 10 ms block.
        val blockMillis = if (hasSettings) data.readInt() else 10
        val fastCapture = (code == RootProtocol.OPEN_TIMED || silentProbe) && data.readBoolean()
        require(!silentProbe || wholeDevice) { "Probe requires whole-device capture rules" }
        // The source uid is used only by per-app rules; whole-device capture never reads it.
        val sourceUid = if (wholeDevice) -1 else context.packageManager
            .getApplicationInfo(sourcePackage, 0).uid
        val settings = StreamSettings(wholeDevice, 150, blockMillis, 1500)

        // Only one capture at a time: any stream or external session is closed before a new one is
        // built.
        stream?.close()
        stream = null
        external?.close()
        external = null
        val pipe = ParcelFileDescriptor.createPipe()
        try {
            val bridgeUid = appUid()
            stream = Stream(
                client,
                sourcePackage,
                sourceUid,
                bridgeUid,
                pipe[1],
                settings,
                code == RootProtocol.OPEN_TIMED || silentProbe,
                fastCapture,
                silentProbe
            )
            reply!!.writeNoException()
            // With PARCELABLE_WRITE_RETURN_VALUE our copy of the read end is closed once it is
            // written. The write end stays with the Stream.
            pipe[0].writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            reply.writeString(stream!!.registration)
        } catch (error: Throwable) {
            // If setup fails, both ends are closed so the caller never receives a pipe with no
            // writer.
            pipe[0].close()
            pipe[1].close()
            throw IllegalStateException("System audio initialization failed", error)
        }
    }

    private fun appUid(): Int =
        context.packageManager.getApplicationInfo(RootProtocol.PACKAGE, 0).uid

    private fun sourceSession(sourcePackage: String, wholeDevice: Boolean): MediaSession.Token? {
        val sessions = context.getSystemService(MediaSessionManager::class.java)!!.getActiveSessions(null)
        // choose returns an index into the mapped list, so the map must keep the order of
        // sessions.
        return MediaSessionChoice.choose(
            sessions.map { controller ->
                val usage = controller.playbackInfo?.audioAttributes?.usage
                MediaSessionChoice(
                    controller.packageName,
                    controller.playbackState?.state ?: PlaybackState.STATE_NONE,
                    usage == AudioAttributes.USAGE_VOICE_COMMUNICATION ||
                        usage == AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING
                )
            },
            sourcePackage,
            wholeDevice
        )?.let { sessions[it].sessionToken }
    }

    private inner class ExternalSession(
        val client: IBinder,
        val whole: Boolean,
        val sourcePackage: String?
    ) : IBinder.DeathRecipient {
        /**
         * Volatile, because tryRetire reads it without this object's monitor. It is set last in
         * close.
         */
        @Volatile private var cleanupComplete = false
        var closed = false
        private var endpoint: SystemVolumeEndpoint? = null

        init { client.linkToDeath(this, 0) }

        fun fullyClosed(): Boolean = cleanupComplete

        @Synchronized
        fun endpoint(endpointClient: IBinder) {
            // Only whole-device sessions get an endpoint, at most one, and never after close.
            if (closed || !whole || endpoint != null) return
            try {
                endpoint = SystemVolumeEndpoint(context, endpointClient)
            } catch (_: Throwable) {
                Hooks.log("HomePod Bridge: external volume unavailable")
            }
        }

        @Synchronized
        fun close() {
            if (closed) return
            closed = true
            endpoint?.close()
            try { client.unlinkToDeath(this, 0) } catch (_: RuntimeException) {}
            cleanupComplete = true
        }

        override fun binderDied() = close()
    }

    private inner class Stream(
        val client: IBinder,
        val sourcePackage: String,
        sourceUid: Int,
        bridgeUid: Int,
        private val writePipe: ParcelFileDescriptor,
        settings: StreamSettings,
        private val timed: Boolean,
        fast: Boolean,
        silentProbe: Boolean
    ) : IBinder.DeathRecipient {
        val wholeDevice = settings.wholeDevice
        val blockSamples = settings.samplesPerRead()
        val closed = AtomicBoolean()
        lateinit var record: AudioRecord
        val policyCallbacks: HandlerThread
        val policy: Any
        @Volatile var timing: LongArray? = null
        val probeSource: SilentProbeSource?
        private var volumeEndpoint: SystemVolumeEndpoint? = null
        val registration: String?
        private var captureRequest = 0

        init {
            val loader = context.classLoader
            val rule = Reflect.newInstance(
                Reflect.findClass("android.media.audiopolicy.AudioMixingRule\$Builder", loader)
            )
            // Mix role 0 captures players; rule 4 matches a UID, rule 1 matches an attribute usage.
            if (wholeDevice) {
                Reflect.callMethod(rule, "setTargetMixRole", 0)
                // The bridge's own uid is excluded so its playback is not captured back. Voice
                // call usages are excluded as well.
                Reflect.callMethod(rule, "excludeMixRule", 4, bridgeUid)
                intArrayOf(
                    AudioAttributes.USAGE_VOICE_COMMUNICATION,
                    AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING
                ).forEach { usage ->
                    Reflect.callMethod(
                        rule,
                        "excludeRule",
                        AudioAttributes.Builder().setUsage(usage).build(),
                        1
                    )
                }
            } else {
                // Per-app capture needs both media usage and the source uid.
                Reflect.callMethod(
                    rule,
                    "addRule",
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build(),
                    1
                )
                Reflect.callMethod(rule, "addMixRule", 4, sourceUid)
            }
            val mix = Reflect.newInstance(
                Reflect.findClass("android.media.audiopolicy.AudioMix\$Builder", loader),
                Reflect.callMethod(rule, "build")
            )
            // 44.1 kHz 16-bit stereo gives 4 bytes per frame, which pump relies on for framing and
            // frame-age maths.
            val format = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(44_100)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build()
            Reflect.callMethod(mix, "setFormat", format)
            Reflect.callMethod(mix, "setRouteFlags", 2)
            val audioMix = Reflect.callMethod(mix, "build")

            val policyBuilder = Reflect.newInstance(
                Reflect.findClass("android.media.audiopolicy.AudioPolicy\$Builder", loader),
                context
            )
            val audioManager = context.getSystemService(AudioManager::class.java)
            policyCallbacks = HandlerThread("HomePod-policy", Process.THREAD_PRIORITY_AUDIO)
            policyCallbacks.start()
            val registeredPolicy = try {
                Reflect.callMethod(policyBuilder, "setLooper", policyCallbacks.looper)
                Reflect.callMethod(policyBuilder, "addMix", audioMix)
                checkNotNull(Reflect.callMethod(policyBuilder, "build"))
            } catch (error: Throwable) {
                // The callback thread is stopped on every setup failure so no looper thread is
                // left running.
                policyCallbacks.quitSafely()
                throw IllegalStateException("Policy initialization failed", error)
            }
            try {
                check(Reflect.callMethod(audioManager, "registerAudioPolicy", registeredPolicy) == AudioManager.SUCCESS) {
                    "Policy registration failed"
                }
            } catch (error: Throwable) {
                // Unregistration is attempted even when registration reported failure.
                try { Reflect.callMethod(audioManager, "unregisterAudioPolicy", registeredPolicy) } catch (_: Throwable) {}
                policyCallbacks.quitSafely()
                throw IllegalStateException("Policy initialization failed", error)
            }
            this.policy = registeredPolicy
            probeSource = if (silentProbe) SilentProbeSource() else null

            registration = try {
                Reflect.callMethod(audioMix, "getRegistration") as String?
            } catch (_: Throwable) {
                null
            }
            var acquired: AudioRecord? = null
            try {
                if (fast) {
                    var fastRecord: AudioRecord? = null
                    try {
                        val address = Reflect.callStaticMethod(
                            registeredPolicy.javaClass,
                            "addressForTag",
                            audioMix
                        ) as String?
                        val attributes = AudioAttributes.Builder().apply {
                            Reflect.callMethod(
                                this,
                                "setInternalCapturePreset",
                                MediaRecorder.AudioSource.REMOTE_SUBMIX
                            )
                            Reflect.callMethod(this, "addTag", address)
                            Reflect.callMethod(this, "addTag", FIXED_VOLUME_TAG)
                        }.build()
                        val fastFormat = AudioFormat.Builder(format)
                            .setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build()
                        // The FAST input flag is a bit index, shifted into a mask.
                        val fastFlags = 1 shl Reflect.getStaticIntField(
                            Reflect.findClass("android.media.audio.common.AudioInputFlags", loader),
                            "FAST"
                        )
                        fastRecord = Reflect.newInstance(
                            AudioRecord::class.java,
                            attributes,
                            fastFormat,
                            blockSamples * 2,
                            0,
                            context,
                            0,
                            fastFlags
                        ) as AudioRecord?
                        if (fastRecord!!.state != AudioRecord.STATE_INITIALIZED) {
                            fastRecord.release()
                            fastRecord = null
                        }
                        // 1: fast capture granted, 2: falling back to the policy's record sink.
                        captureRequest = if (fastRecord != null) 1 else 2
                        acquired = fastRecord
                    } catch (_: Throwable) {
                        fastRecord?.release()
                        captureRequest = 2
                    }
                }
                if (acquired == null) {
                    // If the builder overload fails, the single-argument overload is tried
                    // instead.
                    acquired = try {
                        Reflect.callMethod(
                            registeredPolicy,
                            "createAudioRecordSink",
                            audioMix,
                            AudioRecord.Builder().setBufferSizeInBytes(blockSamples * 2)
                        ) as AudioRecord?
                    } catch (_: Throwable) {
                        Reflect.callMethod(registeredPolicy, "createAudioRecordSink", audioMix) as AudioRecord?
                    }
                }
                check(acquired != null && acquired.state == AudioRecord.STATE_INITIALIZED) {
                    "Audio sink unavailable"
                }
                // record must be assigned before linkToDeath, because binderDied calls close(),
                // which stops record.
                record = acquired
                client.linkToDeath(this, 0)
                record.startRecording()
                check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    "Recording failed"
                }
            } catch (error: Throwable) {
                acquired?.release()
                try { client.unlinkToDeath(this, 0) } catch (_: RuntimeException) {}
                try { Reflect.callMethod(audioManager, "unregisterAudioPolicy", registeredPolicy) } catch (_: Throwable) {}
                policyCallbacks.quitSafely()
                throw IllegalStateException("System audio initialization failed", error)
            }

            val outer = this@SystemAudioBridge
            val worker = Thread({
                try {
                    pump()
                } finally {
                    outer.audioWorkers.decrementAndGet()
                }
            }, "HomePod-system-audio").apply { isDaemon = true }
            // The count is raised before start so tryRetire never sees zero while a pump thread is
            // being launched. The thread lowers it again when pump returns.
            outer.audioWorkers.incrementAndGet()
            try {
                worker.start()
            } catch (error: Throwable) {
                outer.audioWorkers.decrementAndGet()
                throw error
            }
            probeSource?.start()
        }

        fun pump() {
            try {
                // Falls back to normal audio priority when urgent audio priority is refused.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            } catch (_: RuntimeException) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            }
            try {
                ParcelFileDescriptor.AutoCloseOutputStream(writePipe).use { output ->
                    val channel = output.channel
                    // Buffers hold blockSamples 16-bit samples, so 2 bytes each. For example, 882
                    // samples is 1,764 bytes, or 441 stereo frames.
                    val reader = PcmCaptureReader(blockSamples * 2, timed) { buffer, size, mode ->
                        record.read(buffer!!, size, mode)
                    }
                    val pcm = reader.buffer
                    val timestamp = AudioTimestamp()
                    val header = ByteBuffer.allocateDirect(16)
                    val frame = arrayOf(header, pcm)
                    var nextReportNanos = System.nanoTime() + 1_000_000_000L
                    var maxWriteMicros = 0L
                    var maxReadMicros = 0L
                    var writtenFrames = 0L
                    var lastTimestampNanos = 0L
                    var reportsRemaining = 5
                    while (!closed.get()) {
                        val readStarted = System.nanoTime()
                        val read = reader.read()
                        val readFinished = System.nanoTime()
                        // A negative read is an error and ends capture. Zero is retried.
                        if (read < 0) break
                        if (read == 0) continue
                        // At 16-bit stereo one frame is 4 bytes, so a read that is not a multiple
                        // of 4 cannot be framed and ends the stream.
                        if (read % 4 != 0) break
                        writtenFrames += read / 4
                        pcm.position(0).limit(read)
                        if (timed) {
                            header.clear()
                            // The 16-byte header is an int marker, the payload byte count, and the
                            // read-completion time in monotonic nanos (4 + 4 + 8). A reader on the
                            // other end of the pipe must parse this exact layout.
                            header.putInt(PcmPipe.MAGIC).putInt(read).putLong(readFinished)
                            header.flip()
                            // The channel may write only part of the data, so this loops until
                            // both header and PCM are drained or the stream closes.
                            while ((header.hasRemaining() || pcm.hasRemaining()) && !closed.get()) {
                                channel.write(frame)
                            }
                        } else {
                            while (pcm.hasRemaining() && !closed.get()) {
                                channel.write(pcm)
                            }
                        }
                        val writeFinished = System.nanoTime()
                        val readMicros = (readFinished - readStarted) / 1_000L
                        val writeMicros = (writeFinished - readFinished) / 1_000L
                        maxReadMicros = maxOf(maxReadMicros, readMicros)
                        maxWriteMicros = maxOf(maxWriteMicros, writeMicros)
                        // Timing is refreshed about once a second. Only the first five reports are
                        // logged.
                        if (System.nanoTime() < nextReportNanos) continue

                        var latestFrameAgeMicros = -1L
                        try {
                            if (record.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC) ==
                                AudioRecord.SUCCESS
                            ) {
                                // Age of the newest frame read: time since the timestamp, plus the
                                // frames the device was ahead of what we read. For example, 2 ms
                                // since the stamp with framePosition 441 frames ahead of
                                // writtenFrames gives 2,000 + 10,000 = 12,000 micros at 44.1 kHz.
                                val frameAgeMicros = (System.nanoTime() - timestamp.nanoTime +
                                    (timestamp.framePosition - writtenFrames) * 1_000_000_000L / 44_100L) / 1_000L
                                lastTimestampNanos = System.nanoTime()
                                if (reportsRemaining > 0) {
                                    Log.i(
                                        "HomePodBridgeCapture",
                                        "latestFrameAgeMicros=$frameAgeMicros"
                                    )
                                }
                                latestFrameAgeMicros = frameAgeMicros
                            }
                        } catch (_: RuntimeException) {}
                        reportsRemaining--
                        nextReportNanos = System.nanoTime() + 1_000_000_000L
                        timing = longArrayOf(
                            1,
                            latestFrameAgeMicros,
                            lastTimestampNanos,
                            readMicros,
                            maxReadMicros,
                            writeMicros,
                            maxWriteMicros,
                            record.bufferSizeInFrames.toLong(),
                            (blockSamples / 2).toLong(),
                            captureRequest.toLong(),
                            probeSource?.writtenFrames() ?: 0L
                        )
                    }
                }
            } catch (_: IOException) {
            } catch (_: RuntimeException) {
            } finally {
                // Only the pump thread releases the record, unregisters the policy and stops the
                // callback thread. close() from other threads only sets the flag, stops the record
                // and closes the pipe.
                close()
                record.release()
                try {
                    Reflect.callMethod(
                        context.getSystemService(AudioManager::class.java),
                        "unregisterAudioPolicy",
                        policy
                    )
                } catch (_: Throwable) {}
                policyCallbacks.quitSafely()
                try { client.unlinkToDeath(this, 0) } catch (_: RuntimeException) {}
            }
        }

        fun close() {
            // compareAndSet makes close idempotent, whether it comes from CLOSE, death of the
            // client or the pump's finally.
            if (!closed.compareAndSet(false, true)) return
            probeSource?.close()
            // This holds the same monitor as volumeEndpoint(), so an endpoint cannot be created
            // after it is cleared here.
            synchronized(this) {
                volumeEndpoint?.close()
                volumeEndpoint = null
            }
            try { record.stop() } catch (_: RuntimeException) {}
            // Closing the write end makes further writes fail, which ends the pump.
            try { writePipe.close() } catch (_: IOException) {}
        }

        override fun binderDied() = close()

        @Synchronized
        fun volumeEndpoint(endpointClient: IBinder) {
            // At most one endpoint per stream, and none once the stream is closed.
            if (closed.get()) return
            if (volumeEndpoint != null) return
            try {
                volumeEndpoint = SystemVolumeEndpoint(context, endpointClient)
                Hooks.log("HomePod Bridge: system volume endpoint ready")
            } catch (error: Throwable) {
                Hooks.log("HomePod Bridge: system volume endpoint unavailable (${error.javaClass.simpleName})")
                Hooks.log(error)
            }
        }
    }

    companion object {
        private const val FIXED_VOLUME_TAG = "fixedVolume"
    }
}
