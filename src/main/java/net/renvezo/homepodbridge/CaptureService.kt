/*
 * Runs a foreground service that captures app or whole-device audio and streams it as PCM to a
 * selected receiver through NativeSender. Audio comes from one of two sources: a MediaProjection
 * AudioRecord, or, in system mode, RootConnector pipes or a dedicated RootHalInput. Each select
 * call bumps the generation counter, resets the per-stream BridgeState and queues stream on a
 * single worker thread. The worker loop runs only while the generation still matches its token,
 * and every update it posts back to the main handler is dropped once that token is stale or the
 * service is destroyed. The pending ConnectionCallback fires at most once per selection.
 */
package net.renvezo.homepodbridge

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.RemoteException
import android.os.SystemClock
import java.io.FileDescriptor
import java.io.IOException
import java.io.PrintWriter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.Channels
import java.nio.charset.StandardCharsets
import java.util.Arrays
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import kotlin.math.max

class CaptureService : Service() {

    /**
     * Receives the outcome of one selection. It gets true once the sender reaches state 2 and the
     * ready post runs. It gets false on refusal, when a newer selection, disconnect or destroy
     * cancels it, or when the stream ends without connecting.
     */
    fun interface ConnectionCallback {
        fun finished(success: Boolean)
    }

    /**
     * Created in onCreate with the main handler and closed first in onDestroy.
     */
    private var wholeDeviceVolume: WholeDeviceVolume? = null

    private val main = Handler(Looper.getMainLooper())
    /**
     * select, disconnect and onDestroy increment this counter, and each worker run keeps the value
     * it started with as its token. Any later increment makes that run's loop exit and turns its
     * posted updates into no-ops.
     */
    private val generation = AtomicInteger()
    private var projection: MediaProjection? = null
    /**
     * True from the start of a selectZeroProbe or selectZeroHalProbe selection until the next
     * ordinary select resets it; diagnosticAudio and dump expose it.
     */
    @Volatile private var zeroProbeActive = false
    @Volatile private var dedicatedHalProbe = false
    /**
     * Mirrors of the worker's current HAL input and device path, so closeSystemInput can close
     * them from disconnect or onDestroy while the worker still owns them.
     */
    @Volatile private var activeHalInput: RootHalInput? = null
    @Volatile private var activeDevicePath: OwnedAudioPath? = null
    /**
     * Root capture descriptor of the current stream; the worker sets it after RootConnector.open,
     * and closeSystemInput clears and closes it.
     */
    @Volatile private var systemPipe: ParcelFileDescriptor? = null
    @Volatile private var halNonce: String? = null
    /**
     * Holds -1 unless dedicated HAL capture is reading; otherwise it holds the pipe's pending
     * frame count after each read, which dump reports as halQueuedFrames.
     */
    @Volatile private var halPendingFrames = -1L
    /**
     * Count of frames sent during a zero probe, reset to 0 by each select.
     */
    @Volatile private var zeroProbeFrames = 0L
    /**
     * Capture scope of the running probe; only dump reads it.
     */
    @Volatile private var zeroProbeWhole = false
    /**
     * The only assignment in this class sets it to true, after a device path asks for recovery.
     * Every later stream of this service instance then skips device buffering.
     */
    @Volatile private var deviceBufferSuppressed = false

    fun diagnosticAudio(): Boolean = zeroProbeActive

    // Token tying root capture to the current stream; replaced on every selection.
    fun lifetime(): IBinder = lifetime

    /**
     * Set only when a start command carries the system extra and root is available; nothing clears
     * it. While it is set, further start commands are ignored and select needs no projection.
     */
    private var systemMode = false
    /**
     * select replaces this only after closeSystemInput has passed the previous binder to
     * RootConnector.close, so each stream's root resources hang off their own binder.
     */
    private var lifetime: IBinder = Binder()

    /**
     * A value of 0 means not yet resolved; stream resolves it on demand before adding it as the
     * only matching uid.
     */
    private var musicUid = 0
    /**
     * Source package of the latest selection, reused by reconfigure to rebuild the same stream.
     */
    private var selectedPackage = MUSIC
    private var pendingCallback: ConnectionCallback? = null
    /**
     * Token the pending callback belongs to. complete ignores any other token, so a stale worker
     * cannot finish a newer caller's callback.
     */
    private var callbackGeneration = 0
    /**
     * Set first in onDestroy. After that, select refuses and every worker post does nothing.
     */
    private var destroyed = false

    override fun onCreate() {
        super.onCreate()
        wholeDeviceVolume = WholeDeviceVolume(this, main)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Rebuilds the stream for the selected receiver and returns if none is selected. Without
     * platform root support it simply reselects with an empty callback. Otherwise HomePodRoutes is
     * first asked to restart the current route. If routes are unavailable it reselects directly;
     * if they are available, the choice goes to selectFromSystem by receiver id.
     */
    fun reconfigure() {
        val receiver = BridgeState.selected ?: return
        if (!RootConnector.supportedOnPlatform) {
            select(receiver, selectedPackage) {}
            return
        }
        if (HomePodRoutes.restartCurrent(selectedPackage)) return
        if (!HomePodRoutes.available()) {
            select(receiver, selectedPackage) {}
            return
        }
        HomePodRoutes.selectFromSystem(selectedPackage, receiver.id())
    }

    /**
     * A null intent or STOP stops the service, and a start while already capturing is ignored. The
     * system extra enters system mode under the media-playback foreground type without a
     * projection, but only when RootConnector is available. Otherwise the consent Intent and
     * result code build a MediaProjection under the media-projection type; any failure records
     * capture_failed and stops the service. Every path returns START_NOT_STICKY, so the system
     * does not recreate the service on its own after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when {
            intent == null || STOP == intent.action -> stopSelf()
            projection != null || systemMode -> Unit
            intent.getBooleanExtra("system", false) && RootConnector.available() -> {
                startForeground(NOTIFICATION, notification(getString(R.string.sharing)),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                systemMode = true
                BridgeState.capture = this
                BridgeState.status = R.string.sharing
                BridgeState.publish()
            }
            else -> {
                // Without the consent Intent no projection can be built, so the service stops
                // before entering the foreground.
                val consent = intent.getParcelableExtra("consent", Intent::class.java) ?: run {
                    stopSelf()
                    return START_NOT_STICKY
                }
                try {
                    startForeground(NOTIFICATION, notification(getString(R.string.sharing)),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
                    // App-only capture is limited to Apple Music's uid unless
                    // whole-device capture is enabled.
                    val settings = StreamSettings.load(this)
                    if (!settings.wholeDevice) {
                        // Resolved at start, or on the first app-only capture of a service started
                        // whole-device, and used as the only matching uid for app-only capture.
                        musicUid = packageManager.getApplicationInfo(MUSIC, 0).uid
                    }
                    val manager = getSystemService(MediaProjectionManager::class.java)
                        ?: error("MediaProjectionManager unavailable")
                    val mediaProjection = manager.getMediaProjection(
                        intent.getIntExtra("result", 0), consent)
                    projection = mediaProjection ?: error("Projection not available")
                    // A projection stopped by the system reaches projectionCallback on the main
                    // handler, which stops the service.
                    mediaProjection.registerCallback(projectionCallback, main)
                    BridgeState.capture = this
                    BridgeState.status = R.string.sharing
                    BridgeState.publish()
                } catch (_: Exception) {
                    BridgeState.status = R.string.capture_failed
                    stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Default selection, streaming from the MUSIC package.
     */
    fun select(receiver: Receiver, callback: ConnectionCallback) {
        select(receiver, MUSIC, callback)
    }

    fun select(receiver: Receiver, sourcePackage: String, callback: ConnectionCallback) {
        select(receiver, sourcePackage, callback, zeroProbe = false)
    }

    /** Whole-device zero-signal probe over the ordinary capture path. */
    fun selectZeroProbe(receiver: Receiver, callback: ConnectionCallback) {
        select(receiver, MUSIC, callback, zeroProbe = true)
    }

    /** Zero-signal probe through the dedicated HAL capture. */
    @JvmOverloads
    fun selectZeroHalProbe(
        receiver: Receiver,
        callback: ConnectionCallback,
        whole: Boolean = StreamSettings.load(this).wholeDevice,
        pulse: Boolean = false,
    ) {
        select(
            receiver,
            MUSIC,
            callback,
            zeroProbe = true,
            dedicatedHal = true,
            testWhole = whole,
            pulse = pulse,
        )
    }

    /**
     * Validates the request, retires the previous stream and resets the per-stream BridgeState
     * before queuing the worker. Refusals report false at once and leave the running stream
     * untouched. A dedicated HAL request needs both a zero probe and system mode. Any selection
     * needs a projection or system mode, and app-only projection capture accepts only MUSIC as its
     * source.
     */
    private fun select(
        receiver: Receiver,
        sourcePackage: String,
        callback: ConnectionCallback,
        zeroProbe: Boolean,
        dedicatedHal: Boolean = false,
        testWhole: Boolean = false,
        pulse: Boolean = false,
    ) {
        if (dedicatedHal && (!zeroProbe || !systemMode)) {
            callback.finished(false)
            return
        }
        if (destroyed || (projection == null && !systemMode)) {
            callback.finished(false)
            return
        }
        if (!systemMode) {
            val settings = StreamSettings.load(this)
            // App-only capture can only follow Apple Music. Refuse instead of
            // silently changing the source.
            if (!settings.wholeDevice && MUSIC != sourcePackage) {
                callback.finished(false)
                return
            }
        }
        // Order matters here. The old callback is failed under its own token before a new token is
        // taken. closeSystemInput then closes the old lifetime before a new Binder replaces it.
        cancelPending()
        selectedPackage = sourcePackage
        val token = generation.incrementAndGet()
        closeSystemInput()
        lifetime = Binder()
        pendingCallback = callback
        callbackGeneration = token
        BridgeState.selected = receiver
        BridgeState.connected = false
        BridgeState.volume = 0
        BridgeState.timing = null
        BridgeState.receiverRejection = ReceiverRejection.NONE
        // Saving NONE clears any rejection that the previous stream's teardown persisted.
        ReceiverRejection.NONE.save(this)
        BridgeState.pipeline = null
        BridgeState.networkTiming = null
        // Each selection gets a fresh ConnectionTiming. The worker marks stages on this instance
        // even after a later selection replaces BridgeState.connectionTiming.
        val connection = ConnectionTiming()
        BridgeState.connectionTiming = connection
        BridgeState.activePhoneTiming = null
        BridgeState.phonePath = null
        zeroProbeActive = zeroProbe
        zeroProbeFrames = 0
        // An ordinary zero probe captures the whole device; a dedicated one takes the caller's scope.
        zeroProbeWhole = !dedicatedHal || testWhole
        dedicatedHalProbe = dedicatedHal
        halPendingFrames = -1
        halNonce = null
        BridgeState.status = R.string.connecting
        BridgeState.publish()
        // The worker gets this snapshot rather than the field, because the next select replaces
        // the field while the old worker may still be tearing down.
        val expectedLifetime = lifetime
        // worker is one shared thread, so a new stream starts only after the previous stream call,
        // including its cleanup, has returned. The generation bump is what makes that old loop
        // return.
        worker.execute {
            stream(
                receiver,
                sourcePackage,
                token,
                expectedLifetime,
                zeroProbe,
                dedicatedHal,
                testWhole,
                pulse,
                connection,
            )
        }
    }

    /**
     * Runs on the worker thread for one selection. It binds networking, opens the capture source
     * and starts the native sender, then moves PCM reads into NativeSender.write. The run ends
     * when the generation moves on, the sender fails or stays unready, or a read fails. Locals own
     * everything opened here, and the finally block releases it in a fixed order on every exit.
     * status stays connection_failed unless a read or exception sets capture_failed, and it is
     * published only while this token is current.
     */
    private fun stream(
        receiver: Receiver,
        sourcePackage: String,
        token: Int,
        connectionLifetime: IBinder,
        zeroProbe: Boolean,
        forceDedicated: Boolean,
        testWhole: Boolean,
        pulse: Boolean,
        connection: ConnectionTiming,
    ) {
        connection.mark(ConnectionTiming.Stage.WORKER)
        val connectivity = getSystemService(ConnectivityManager::class.java)
            ?: error("ConnectivityManager unavailable")
        // Captured before any binding so teardown can restore exactly this value.
        val previousBinding = connectivity.boundNetworkForProcess
        // Probes override the user's scope. A forced dedicated probe uses testWhole, and an
        // ordinary zero probe always captures the whole device.
        val settings = StreamSettings.load(this).let {
            when {
                forceDedicated -> it.withWholeDevice(testWhole)
                zeroProbe -> it.withWholeDevice(true)
                else -> it
            }
        }
        val networkSettings = NetworkSettings.load(this)
        // Starts as the request: an ordinary zero probe is never dedicated, and a forced probe
        // always is in system mode. Any failed dedicated step clears it and the run falls back to
        // RootConnector capture. Example: openExternal returning false turns a true value false
        // and publishes FALLBACK.
        var dedicated = systemMode && (
            forceDedicated || (!zeroProbe && settings.effectiveDedicatedCapture())
        )
        setBackend(token, if (dedicated) BridgeState.CaptureBackend.CHECKING
            else BridgeState.CaptureBackend.STANDARD)
        val power = getSystemService(PowerManager::class.java)
            ?: error("PowerManager unavailable")
        val wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HomePodBridge:stream")
        // Not reference counted, so the repeated acquires in the loop extend one lock and a single
        // release frees it.
        wake.setReferenceCounted(false)
        var status = R.string.connection_failed
        var connected = false

        var boundProcess = false
        var localRoute: LocalRoute? = null
        var networkLease: NetworkLease? = null
        var record: AudioRecord? = null
        var pipe: PcmPipe? = null
        var halInput: RootHalInput? = null
        var devicePath: OwnedAudioPath? = null
        var publisher: NowPlayingPublisher? = null
        var frames = 0L
        var nonZeroBlocks = 0L
        var renewAt = 0L
        try {
            // A selection that was superseded while queued returns here; the finally block still
            // runs, but its final post is skipped.
            if (generation.get() != token) return
            // A previous HAL capture never confirmed its cleanup; refuse to start another.
            if (halCleanupUnconfirmed) throw IOException("Previous capture cleanup unconfirmed")
            // The lock is held for CAPTURE_WAKE ms and renewed at half that. Example: an acquire
            // at 0 s expires at 60 s and is renewed at 30 s.
            wake.acquire(CAPTURE_WAKE)
            renewAt = SystemClock.elapsedRealtime() + CAPTURE_WAKE / 2
            // Only projection capture checks RECORD_AUDIO here.
            if (!systemMode && checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) throw SecurityException("Audio permission revoked")
            // The system may refuse urgent-audio priority; plain audio priority is the fallback,
            // and a failure there propagates.
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            } catch (_: RuntimeException) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
            }

            // Prefer a non-VPN Wi-Fi or Ethernet network; otherwise acquire a
            // local route to the receiver.
            boundProcess = connectivity.allNetworks.any { network ->
                val capabilities = connectivity.getNetworkCapabilities(network)
                // any stops at the first qualifying network whose bind succeeds, and a failed bind
                // lets the search continue. If nothing binds, the process stays unbound and a
                // LocalRoute to the receiver host is acquired instead.
                if (capabilities?.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true &&
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    connectivity.bindProcessToNetwork(network)
                } else false
            }
            localRoute = if (!boundProcess) LocalRoute.acquire(receiver.host()) else null
            // Created on every run, whatever the binding, and closed last in the inner finally.
            networkLease = NetworkLease(this, networkSettings.priority())
            connection.mark(ConnectionTiming.Stage.NETWORK)

            // If openExternal returns false or throws, the run drops to fallback; only a thrown
            // failure also closes the lifetime here.
            if (dedicated) {
                try {
                    if (!RootConnector.openExternal(
                            connectionLifetime, settings.wholeDevice, sourcePackage)) {
                        dedicated = false
                    }
                } catch (_: RemoteException) {
                    RootConnector.close(connectionLifetime)
                    dedicated = false
                } catch (_: RuntimeException) {
                    RootConnector.close(connectionLifetime)
                    dedicated = false
                }
                if (!dedicated) setBackend(token, BridgeState.CaptureBackend.FALLBACK)
            }
            // Packet size depends on the backend, so it is recorded before capture opens and
            // compared afterwards to detect a fallback.
            val configuredFrames = settings.packetFramesForBackend(dedicated)
            connection.mark(ConnectionTiming.Stage.SENDER)
            // The sender starts before the capture source opens; it is restarted below only if the
            // backend changes the packet size.
            startSender(receiver, settings, dedicated, networkSettings)

            if (dedicated) {
                try {
                    // Phone timing is passed only when the short mixer period is in effect. The
                    // same condition decides the published activePhoneTiming and the
                    // DEDICATED_SHORT backend.
                    val startup = RootHalInput(
                        this,
                        sourcePackage,
                        settings.wholeDevice,
                        zeroProbe,
                        pulse,
                        if (settings.effectiveShortMixerPeriod()) settings.effectivePhoneTiming()
                        else null,
                    )
                    halInput = startup
                    // Published so closeSystemInput can close it from another thread; the finally
                    // block clears it only if it still refers to this instance.
                    activeHalInput = startup
                    halNonce = startup.nonce
                    pipe = PcmPipe(
                        Channels.newChannel(startup.input()),
                        true,
                        { System.nanoTime() },
                        PcmPipe.HAL_MAGIC,
                    )
                    BridgeState.captureRegistration = startup.registration
                    main.post {
                        if (!destroyed && generation.get() == token) {
                            BridgeState.activePhoneTiming =
                                if (settings.effectiveShortMixerPeriod()) settings.effectivePhoneTiming()
                                else null
                        }
                    }
                    setBackend(
                        token,
                        when {
                            zeroProbe -> BridgeState.CaptureBackend.DEDICATED_TEST
                            !settings.effectiveShortMixerPeriod() ->
                                BridgeState.CaptureBackend.DEDICATED
                            else -> BridgeState.CaptureBackend.DEDICATED_SHORT
                        }
                    )
                    // Checked after HAL startup so that a run superseded meanwhile stops before
                    // reading.
                    if (generation.get() != token) return
                } catch (failure: RootHalInput.StartupException) {
                    // Only fall back when startup left nothing to restore.
                    if (!failure.safeFallback) {
                        // The flag lives in the companion, so every later stream in this process
                        // throws at its start check.
                        halCleanupUnconfirmed = true
                        throw failure
                    }
                    // A safe fallback still closes the external root session opened above before
                    // root pipe capture is tried.
                    RootConnector.close(connectionLifetime)
                    setBackend(token, BridgeState.CaptureBackend.FALLBACK)
                    dedicated = false
                }
            }
            if (systemMode && !dedicated) {
                // Fallback and ordinary system-mode capture both land here; a failure to open
                // throws into the catch and ends the run as capture_failed.
                val rootInput = RootConnector.open(
                    sourcePackage, connectionLifetime, settings, zeroProbe)
                val descriptor = rootInput.pipe()
                // Stored before the generation check, so closeSystemInput reaches it whether
                // called here or by a newer selection.
                systemPipe = descriptor
                BridgeState.captureRegistration = rootInput.registration()
                if (generation.get() != token) {
                    closeSystemInput()
                    return
                }
                pipe = PcmPipe(
                    ParcelFileDescriptor.AutoCloseInputStream(descriptor).channel,
                    rootInput.timed(),
                )
                // Device buffering needs the setting, no earlier recovery in this service, and a
                // capture registration for HalInspection to operate on. When only the setting is
                // on, the code just reports STANDARD.
                if (settings.effectiveDeviceBuffer() && !deviceBufferSuppressed &&
                    rootInput.registration() != null) {
                    val context = applicationContext
                    // Route requests go to HalInspection with this root input's registration, and
                    // the shared devicePaths executor is handed to every OwnedAudioPath.
                    devicePath = OwnedAudioPath(
                        OwnedAudioPath.Backend { request ->
                            HalInspection.operateRoute(context, rootInput.registration(), request)
                        },
                        devicePaths,
                        Consumer<OwnedAudioPath.Update> { update ->
                            main.post {
                                if (!destroyed && generation.get() == token) {
                                    BridgeState.phonePath = update
                                    BridgeState.publishTiming()
                                    if (update.state() ==
                                        OwnedAudioPath.State.RECOVERY_REQUIRED) {
                                        // Rebuild once without device buffering so
                                        // recovery cannot loop.
                                        deviceBufferSuppressed = true
                                        reconfigure()
                                    }
                                }
                            }
                        },
                        settings.deviceBufferFrames,
                    ).also {
                        // Published before start so closeSystemInput on another thread can reach
                        // it.
                        activeDevicePath = it
                        it.start()
                    }
                } else if (settings.effectiveDeviceBuffer()) {
                    main.post {
                        if (!destroyed && generation.get() == token) {
                            BridgeState.phonePath = OwnedAudioPath.Update(
                                OwnedAudioPath.State.STANDARD,
                                "Optional device buffering unavailable; existing capture retained",
                            )
                            BridgeState.publishTiming()
                        }
                    }
                }
            } else if (!systemMode) {
                // Reached only outside system mode, where select already required a projection.
                val builder = AudioPlaybackCaptureConfiguration.Builder(projection!!)
                    .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                // App-only capture matches media usage from the MUSIC uid alone; whole-device
                // capture adds game and unknown usages from every app.
                if (!settings.wholeDevice) {
                    if (musicUid == 0) musicUid = packageManager.getApplicationInfo(MUSIC, 0).uid
                    builder.addMatchingUid(musicUid)
                } else {
                    builder.addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                }
                val policy = builder.build()
                val format = AudioFormat.Builder()
                    .setSampleRate(44100)
                    .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
                // The recorder buffer is the larger of one read and the platform minimum. Example:
                // 1024 samples per read make 2048 bytes, used whenever the minimum is smaller.
                val min = AudioRecord.getMinBufferSize(
                    44100, AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT)
                record = AudioRecord.Builder()
                    .setAudioFormat(format)
                    .setAudioPlaybackCaptureConfig(policy)
                    .setBufferSizeInBytes(max(settings.samplesPerRead() * 2, min))
                    .build()
                val policyRecord = record
                // Both checks throw IllegalStateException, which the outer catch turns into
                // capture_failed.
                check(policyRecord.state == AudioRecord.STATE_INITIALIZED) { "Recorder unavailable" }
                policyRecord.startRecording()
                check(policyRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    "Capture unavailable"
                }
            }
            connection.mark(ConnectionTiming.Stage.CAPTURE)
            val finalFrames = settings.packetFramesForBackend(dedicated)
            // Example: a run planned as dedicated that fell back now uses the non-dedicated packet
            // size. If that size differs, the sender is started again with it.
            if (configuredFrames != finalFrames) {
                startSender(receiver, settings, dedicated, networkSettings)
            }
            NativeSender.inputReady()
            // 16-bit samples, two bytes each.
            val buffer = ByteBuffer.allocateDirect(settings.samplesPerRead() * 2)
                .order(ByteOrder.LITTLE_ENDIAN)
            var armed = false
            var now = 0L
            var nextHeartbeat = 0L
            // The sender gets twenty seconds, in nanoseconds, to reach state 2. Until the run is
            // armed, passing the deadline ends it with connection_failed.
            val readyDeadline = System.nanoTime() + 20_000_000_000L
            // Sender state 2 means ready to stream.
            while (generation.get() == token) {
                now = SystemClock.elapsedRealtime()
                if (now >= renewAt) {
                    wake.acquire(CAPTURE_WAKE)
                    renewAt = now + CAPTURE_WAKE / 2
                }
                val senderState = NativeSender.state()
                // A negative sender state ends the stream through finally with connection_failed,
                // unless a read failure set otherwise.
                if (senderState < 0) break
                if (!armed && System.nanoTime() > readyDeadline) break
                // Timing is sampled every HEARTBEAT_MILLIS while streaming. It is posted only when
                // the snapshot has at least four entries and entry 1 is positive, but the next
                // heartbeat is scheduled either way.
                if (senderState == 2 && now >= nextHeartbeat) {
                    val snapshot = NativeSender.timing()
                    val rejection = ReceiverRejection.fromNative(NativeSender.receiverRejection())
                    val networkDiagnostics = NativeSender.network()
                    val networkTiming = NetworkTiming(
                        networkDiagnostics,
                        requireNotNull(networkLease).status(this),
                    )
                    if (snapshot != null && snapshot.size >= 4 && snapshot[1] > 0) {
                        // Only the RootConnector path has capture timing; projection and dedicated
                        // capture pass null.
                        val captureTiming =
                            if (systemMode && !dedicated) RootConnector.captureTiming(connectionLifetime)
                            else null
                        val pipelineTiming = NativeSender.pipeline()
                        val pipeMicros = pipe?.transitMicros() ?: -1L
                        val sampledAt = System.nanoTime()
                        // Pending frames come only from the dedicated HAL pipe; otherwise the
                        // value is -1.
                        val bufferFrames = if (dedicated) pipe!!.pendingFrames() else -1L
                        val pipeline = PipelineTiming(
                            captureTiming, pipelineTiming, pipeMicros, sampledAt,
                            bufferFrames,
                        )
                        main.post {
                            if (generation.get() == token && !destroyed) {
                                BridgeState.timing = snapshot
                                BridgeState.receiverRejection = rejection
                                BridgeState.pipeline = pipeline
                                BridgeState.networkTiming = networkTiming
                                BridgeState.publishTiming()
                            }
                        }
                    }
                    nextHeartbeat = now + HEARTBEAT_MILLIS
                }
                // Runs once per stream, the first time the sender reports state 2.
                if (!armed && senderState == 2) {
                    val preparedAt = NativeSender.preparedAtNanos()
                    // The authentication stage uses the sender's prepared timestamp when it is
                    // positive, and otherwise the current time.
                    connection.markAt(
                        ConnectionTiming.Stage.AUTHENTICATED,
                        if (preparedAt > 0L) preparedAt else System.nanoTime(),
                    )
                    connection.mark(ConnectionTiming.Stage.READY)
                    // Now-playing publishing is attempted only for non-probe system-mode streams;
                    // a failure leaves publisher null and streaming continues.
                    if (systemMode && !zeroProbe) try {
                        publisher = NowPlayingPublisher(
                            this, connectionLifetime, NativeSender.instanceId())
                    } catch (_: RuntimeException) {
                        publisher = null
                    }
                    // The true result is delivered from this post. A selection superseded before
                    // it runs gets no true; cancelPending has already failed its callback.
                    main.post {
                        if (generation.get() == token && !destroyed) {
                            BridgeState.connected = true
                            // A successful connection clears the last capture error.
                            deleteFile("last-capture-error.txt")
                            BridgeState.status = R.string.playing
                            BridgeState.publish()
                            getSystemService(NotificationManager::class.java)
                                ?.notify(NOTIFICATION,
                                    notification(getString(R.string.playing, receiver.name())))
                            complete(token, true)
                        }
                    }
                    // Set on the worker immediately, so the finally block never reports false for
                    // a run that armed, even if this post has not run yet.
                    connected = true
                    armed = true
                }
                // Root and HAL capture read through a PcmPipe. Otherwise the AudioRecord is read
                // without blocking, so a result of 0 means no data yet.
                val read = pipe?.read(buffer) ?: record!!.read(
                    buffer, buffer.capacity(), AudioRecord.READ_NON_BLOCKING)
                if (dedicated) halPendingFrames = pipe!!.pendingFrames()
                if (read < 0) {
                    status = R.string.capture_failed
                    break
                }
                // Audio read before the sender reaches state 2 is dropped.
                if (read > 0 && senderState == 2) {
                    // Stereo 16-bit frames are four bytes.
                    if (read % 4 != 0) {
                        throw IOException("Truncated stereo frame")
                    }
                    frames += read / 4
                    var offset = 0
                    // Skips leading zero samples two bytes at a time, and the block counts as
                    // signal if any sample is nonzero. Example: samples 0, 0, 7 stop at offset 4,
                    // which is below read, so nonZeroBlocks grows.
                    while (offset < read && buffer.getShort(offset).toInt() == 0) offset += 2
                    if (offset < read) nonZeroBlocks++
                    val probe = if (zeroProbe) AcousticProbe.forLifetime(connectionLifetime)
                        else null
                    // The counters above come from the captured audio, before the probe path
                    // rewrites the buffer.
                    if (zeroProbe) {
                        ZeroProbePcm.clear(buffer, read)
                        probe?.render(buffer, read)
                        zeroProbeFrames += read / 4
                    }
                    // A full sender is retried every 2 ms until it accepts the block, leaves state
                    // 2 or the generation moves on; in the last two cases the block is dropped.
                    while (!NativeSender.write(buffer, read) && generation.get() == token) {
                        if (NativeSender.state() != 2) break
                        Thread.sleep(2L)
                    }
                    if (probe != null && generation.get() == token &&
                        NativeSender.state() == 2) probe.accepted()
                }
                // Empty reads back off for 1 ms in low-latency mode and 5 ms otherwise.
                if (read == 0) Thread.sleep(if (settings.lowLatency) 1L else 5L)
            }
        } catch (problem: Exception) {
            // Only the current, live stream records its exception, so a superseded run cannot
            // overwrite the error file.
            if (!destroyed && generation.get() == token) {
                try {
                    openFileOutput("last-capture-error.txt", MODE_PRIVATE).use {
                        it.write("${problem.javaClass.simpleName}: ${problem.message}"
                            .toByteArray(StandardCharsets.UTF_8))
                    }
                } catch (_: IOException) {
                    // Diagnostics are best effort.
                }
            }
            status = R.string.capture_failed
        } finally {
            // The HAL input closes first, before diagnostics are written and before the sender
            // stops.
            halInput?.let {
                it.close()
                if (activeHalInput === it) activeHalInput = null
            }
            try {
                try {
                    // Persist the final sender diagnostic without PCM.
                    openFileOutput("last-connection.txt", MODE_PRIVATE).use { output ->
                        output.write(NativeSender.diagnostic().orEmpty().toByteArray(StandardCharsets.UTF_8))
                        // Appends the frame and signal counters and the effective settings to the
                        // sender's own diagnostic text.
                        output.write(("\ncapturedFrames=${frames} " +
                            "signalBlocks=${nonZeroBlocks} " +
                            "wholeDevice=${settings.wholeDevice} " +
                            "bufferMs=${settings.effectiveBufferMs()} " +
                            "blockMs=${settings.effectiveBlockMs()} " +
                            "latencyMs=${settings.requestedPresentationMs()} " +
                            "receiverMinimumMs=${settings.requestedReceiverMinimumMs()} " +
                            "receiverMaximumMs=${settings.requestedReceiverMaximumMs()} " +
                            "independentTiming=${settings.receiverTiming.independent} " +
                            "profile=${settings.profile()} " +
                            "compressedAudio=${settings.compressedAudio} " +
                            "adaptiveBuffer=${settings.effectiveAdaptiveBuffer()}\n")
                            .toByteArray(StandardCharsets.UTF_8))
                    }
                } catch (_: IOException) {
                    // Diagnostics are best effort.
                }
                devicePath?.close()
                closeSystemInput()
                val localRecord = record
                if (localRecord != null) {
                    try {
                        localRecord.stop()
                    } catch (_: IllegalStateException) {
                        // Release below still runs.
                    }
                    localRecord.release()
                }
                // Read the rejection before the native sender stops.
                val rejection = ReceiverRejection.fromNative(NativeSender.receiverRejection())
                // Only the current stream persists its rejection, so a stale run cannot replace
                // the value the newer selection cleared.
                if (!destroyed && generation.get() == token) rejection.save(this)
                publisher?.close()
                NativeSender.stop()
                // Waits up to five seconds for the HAL owner; a timeout sets the companion flag
                // that blocks later streams, and a confirmation clears it.
                halInput?.let {
                    halCleanupUnconfirmed = !it.awaitCleanup(5_000L)
                }
                localRoute?.close()
                if (boundProcess) {
                    // Apply Android's exact previous process network, including null.
                    connectivity.bindProcessToNetwork(previousBinding)
                }
                // Final state is published only if no newer selection or disconnect has taken
                // over; those callers already set the status and failed the callback.
                main.post {
                    if (!destroyed && generation.get() == token) {
                        BridgeState.connected = false
                        BridgeState.networkTiming = null
                        BridgeState.selected = null
                        BridgeState.status = status
                        BridgeState.receiverRejection = rejection
                        BridgeState.publish()
                        if (rejection.code() != 0) {
                            getSystemService(NotificationManager::class.java)?.notify(
                                NOTIFICATION, notification(rejection.message(this, false)))
                        }
                        // Armed runs already reported true, so only a run that never reached state
                        // 2 reports false here.
                        if (!connected) complete(token, false)
                    }
                }
            } finally {
                // Close only after unbinding.
                networkLease?.close()
                // The wake lock may have timed out already, hence the isHeld check before release.
                if (wake.isHeld) wake.release()
            }
        }
    }

    /**
     * Starts the native sender for the receiver with this device's identity and the current
     * backend's packet size. stream calls it again with the same arguments when a fallback changes
     * that size.
     */
    private fun startSender(
        receiver: Receiver,
        settings: StreamSettings,
        dedicated: Boolean,
        networkSettings: NetworkSettings,
    ) {
        NativeSender.start(
            receiver.host(),
            receiver.port(),
            receiver.name(),
            receiver.deviceId(),
            identity(),
            BuildConfig.VOLUME_LIMIT,
            settings.effectiveBufferMs(),
            settings.requestedPresentationMs(),
            settings.receiverTiming.independent,
            settings.requestedReceiverMinimumMs(),
            settings.requestedReceiverMaximumMs(),
            settings.packetFramesForBackend(dedicated),
            settings.compressedAudio,
            settings.effectiveAdaptiveBuffer(),
            networkSettings.priority(),
            true,
        )
    }

    /**
     * Ends the current stream but keeps the service running. The generation bump makes the worker
     * loop exit and its final post a no-op, so the sharing status and notification set here
     * remain.
     */
    fun disconnect() {
        cancelPending()
        generation.incrementAndGet()
        closeSystemInput()
        // Disconnect stops only the current stream; the service keeps sharing.
        BridgeState.selected = null
        BridgeState.connected = false
        BridgeState.networkTiming = null
        BridgeState.status = R.string.sharing
        BridgeState.publish()
        getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION, notification(getString(R.string.sharing)))
    }

    /**
     * Each field is read and cleared before its resource is closed, so a repeated call finds
     * nulls. RootConnector.close runs with the current lifetime whether or not a pipe was open.
     */
    private fun closeSystemInput() {
        val hal = activeHalInput
        activeHalInput = null
        hal?.close()
        BridgeState.captureRegistration = null
        BridgeState.phonePath = null
        val path = activeDevicePath
        activeDevicePath = null
        path?.close()
        val pipe = systemPipe
        systemPipe = null
        if (pipe == null) {
            RootConnector.close(lifetime)
            return
        }
        try {
            pipe.close()
        } catch (_: IOException) {
            // Closing is best effort.
        }
        RootConnector.close(lifetime)
    }

    /**
     * Backend state is published from the main thread, and only for the current, live selection.
     */
    private fun setBackend(token: Int, backend: BridgeState.CaptureBackend) {
        main.post {
            if (!destroyed && generation.get() == token) {
                BridgeState.captureBackend = backend
                BridgeState.publishTiming()
            }
        }
    }

    /**
     * Finishes the pending callback only when it belongs to token, clearing it first so it cannot
     * fire twice.
     */
    private fun complete(token: Int, connected: Boolean) {
        val callback = pendingCallback
        if (callback != null && callbackGeneration == token) {
            pendingCallback = null
            callback.finished(connected)
        }
    }

    /**
     * Fails the outstanding callback under its own generation; callers invoke this before bumping
     * the generation.
     */
    private fun cancelPending() {
        if (pendingCallback != null) complete(callbackGeneration, false)
    }

    /**
     * Returns a device identifier that is stored in preferences on first use and reused
     * afterwards. It is formatted as six colon-separated hex pairs: a fixed 02 followed by five
     * pairs from a random UUID. Example: raw A1B2C3D4E5F6 gives 02:B2:C3:D4:E5:F6, and the first
     * two raw characters go unused.
     */
    private fun identity(): String {
        val preferences = getSharedPreferences("identity", MODE_PRIVATE)
        preferences.getString("device", null)?.let { return it }
        val raw = UUID.randomUUID().toString().replace("-", "")
            .take(12).uppercase(Locale.ROOT)
        val value = "02:${raw.substring(2, 4)}:${raw.substring(4, 6)}:" +
            "${raw.substring(6, 8)}:${raw.substring(8, 10)}:${raw.substring(10, 12)}"
        preferences.edit().putString("device", value).apply()
        return value
    }

    /**
     * Builds the ongoing sharing notification, registering its channel on each call. Its content
     * intent opens MainActivity, and its stop action sends STOP to this service.
     */
    private fun notification(text: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel("sharing", getString(R.string.channel),
            NotificationManager.IMPORTANCE_LOW)
        channel.description = getString(R.string.channel_description)
        manager?.createNotificationChannel(channel)
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(this, 1,
            Intent(this, CaptureService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, "sharing")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_speaker)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.stop), stop).build())
            .build()
    }

    /**
     * When the projection ends, the service stops, and onDestroy then tears down the stream.
     */
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            stopSelf()
        }
    }

    /**
     * destroyed is set before the callback is cancelled and the generation bumped, so every worker
     * post still queued is dropped. The projection callback is unregistered before stop, so
     * stopping does not call stopSelf again.
     */
    override fun onDestroy() {
        wholeDeviceVolume?.close()
        destroyed = true
        cancelPending()
        generation.incrementAndGet()
        closeSystemInput()
        projection?.let {
            it.unregisterCallback(projectionCallback)
            it.stop()
            projection = null
        }
        BridgeState.capture = null
        BridgeState.selected = null
        BridgeState.connected = false
        BridgeState.pipeline = null
        BridgeState.networkTiming = null
        BridgeState.activePhoneTiming = null
        BridgeState.status = R.string.idle
        BridgeState.publish()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Prints sender and capture diagnostics for dumpsys. Settings are reloaded from storage rather
     * than taken from the running stream, except for effectiveWholeDevice during a probe.
     */
    override fun dump(fd: FileDescriptor?, writer: PrintWriter, args: Array<out String>?) {
        writer.println("HomePod Bridge sender diagnostics (no recorded PCM)")
        writer.println("connected=${BridgeState.connected} volume=${BridgeState.volume} " +
            "wholeDevice=${StreamSettings.load(this).wholeDevice}")
        writer.println(NativeSender.diagnostic())
        BridgeState.connectionTiming?.let { writer.println(it.summary()) }
        writer.println("networkTiming=${Arrays.toString(NativeSender.network())}")
        writer.println("wifiRequest=${BridgeState.networkTiming?.wifiRequest() ?: -1}")
        val captureBackend = BridgeState.captureBackend
        val requestedDedicated = StreamSettings.load(this).effectiveDedicatedCapture()
        writer.println("captureBackend=$captureBackend dedicatedRequested=$requestedDedicated")
        writer.println("dedicatedHalProbe=$dedicatedHalProbe halQueuedFrames=$halPendingFrames " +
            "halNonce=${halNonce} captureScope=${if (dedicatedHalProbe) "self-root-zero"
            else "configured"}")
        writer.println("zeroProbe=$zeroProbeActive zeroProbeFrames=$zeroProbeFrames " +
            "effectiveWholeDevice=${if (zeroProbeActive) zeroProbeWhole else
                StreamSettings.load(this).wholeDevice}")
        val phonePath = BridgeState.phonePath
        val phoneSettings = StreamSettings.load(this)
        writer.println("deviceBufferRequested=${phoneSettings.effectiveDeviceBuffer()} " +
            "deviceBufferSuppressed=$deviceBufferSuppressed " +
            "phonePath=${phonePath?.state() ?: "OFF"}")
        phonePath?.let { writer.println(it.report()) }
        BridgeState.pipeline?.let {
            writer.println("captureTiming=${Arrays.toString(it.capture())}")
            writer.println("pipeTransitMicros=${it.pipeMicros()}")
        }
    }

    companion object {
        /**
         * Action sent by the notification's stop button.
         */
        const val STOP = "net.renvezo.homepodbridge.STOP"
        private const val NOTIFICATION = 1
        private const val HEARTBEAT_MILLIS = 2_000L
        // Held for a minute and renewed every half of that while streaming.
        private const val CAPTURE_WAKE = 60_000L
        private const val MUSIC = "com.apple.android.music"
        /**
         * Shared by every service instance in the process, so streams run strictly one at a time.
         */
        private val worker = Executors.newSingleThreadExecutor()
        /**
         * Shared executor handed to every OwnedAudioPath.
         */
        private val devicePaths = Executors.newSingleThreadExecutor()
        /**
         * Process-wide flag checked at the start of every stream.
         */
        @Volatile private var halCleanupUnconfirmed = false

        /** Blocks new captures until a HAL owner confirms its cleanup. */
        @JvmStatic
        fun blockUnconfirmedHalCleanup() {
            halCleanupUnconfirmed = true
        }
    }
}
