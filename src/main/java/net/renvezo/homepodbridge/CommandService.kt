/*
 * Runs a foreground diagnostic service that takes one command per start intent from its "command"
 * extra and reports the outcome through a single status string that dump prints. Preference
 * changes and refusals happen at once on the thread calling onStartCommand. Probes, bridge waits
 * and metadata checks go to one single-threaded executor, so queued work runs one task at a time
 * in arrival order. Many commands refuse to act while BridgeState shows an active capture, a
 * connection or a nonzero volume. Acoustic measurement and command-owned playback go through
 * CommandPlayback, and an epoch counter makes callbacks from a superseded acoustic run do nothing.
 */
package net.renvezo.homepodbridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadata
import android.media.session.MediaController
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.FileDescriptor
import java.io.IOException
import java.io.PrintWriter
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import net.renvezo.homepodbridge.BufferLimits.TIMING_MAX_MS
import net.renvezo.homepodbridge.BufferLimits.TIMING_MIN_MS
import net.renvezo.homepodbridge.halprobe.PhoneTiming
import net.renvezo.homepodbridge.halprobe.ProbeScenario

/**
 * The command-owned playback and the latest acoustic probe live here until onDestroy, which closes
 * both and shuts the executor down.
 */
class CommandService : Service() {
    /**
     * Serializes all background work, so a long probe delays every command queued after it;
     * shutdownNow in onDestroy interrupts the running task and drops the queued ones.
     */
    private val commands = Executors.newSingleThreadExecutor()
    /**
     * Executor tasks post back through this handler so playback is started on the main thread, the
     * same thread that closes it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate before any command can arrive; onDestroy closes it without a check, so
     * it must stay initialized there.
     */
    private lateinit var playback: CommandPlayback
    /**
     * Kept after the probe finishes so dump can still print its record; it is replaced only when a
     * new measurement starts.
     */
    private var acoustic: AcousticProbe? = null
    /**
     * Bumped on every acoustic start, on clear-acoustic and in onDestroy; callbacks capture the
     * value they were created with and act only while it still matches. Example: a run starts with
     * epoch 1, clear-acoustic makes it 2, and that run's status and completion callbacks stop
     * touching commandStatus and playback.
     */
    private var acousticEpoch = 0L
    /**
     * Written by executor tasks and by probe callbacks and read by dump, so it is volatile to keep
     * those readers from seeing a stale value.
     */
    @Volatile private var commandStatus = "Ready"

    override fun onCreate() {
        super.onCreate()
        // Playback reports its progress by overwriting the same status string that every command
        // uses.
        playback = CommandPlayback(this) { commandStatus = it }
        val channelId = "timing-diagnostics"
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            channelId, getString(R.string.tab_diagnostics),
            NotificationManager.IMPORTANCE_LOW
        )
        // The low importance plus the null sound keeps the long-lived notification from making any
        // noise.
        channel.setSound(null, null)
        // When the manager is null the channel is not created and the code goes on to
        // startForeground anyway.
        manager?.createNotificationChannel(channel)
        // Id 2 is reused by the acoustic path, which posts a new notification under the same id to
        // add the microphone type and later drops back to media playback alone.
        startForeground(
            2,
            Notification.Builder(this, channelId)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.diagnostics_command_running))
                .setSmallIcon(R.drawable.ic_speaker)
                .setSound(null).setVibrate(LongArray(0)).setDefaults(0)
                .setOnlyAlertOnce(true).setOngoing(true).build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
        // Requested at creation so the system bridge can connect while the first command is
        // queued; several paths later poll RootConnector.available() for up to three seconds.
        RootConnector.request(this)
    }

    /**
     * A null intent or a missing extra is treated as "status", which only refreshes nothing and
     * keeps the service in the foreground. Every path returns START_NOT_STICKY, so the system does
     * not redeliver a command after killing the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.getStringExtra("command") ?: "status") {
            "status" -> Unit
            "metadata-check" -> if (BridgeState.capture != null || BridgeState.connected) {
                commandStatus = "Stop sharing before metadata inspection"
            } else {
                // With no extras, or a null intent, the check inspects the default package over
                // the whole device.
                val source = intent?.getStringExtra("source")
                    ?: "com.apple.android.music"
                val wholeDevice = intent?.getBooleanExtra("whole", true) ?: true
                commandStatus = "Inspecting source metadata without starting playback"
                commands.execute {
                    // A fresh binder names this inspection session; the same object goes to
                    // openExternal, readMediaSession and close. The finally block closes it on
                    // every exit, including the early return@execute and any caught exception.
                    val binder = Binder()
                    try {
                        // Capture is checked again here because sharing may have started between
                        // queueing the task and running it.
                        if (BridgeState.capture != null || !RootConnector.openExternal(
                                binder, wholeDevice, source
                            )) {
                            commandStatus = "Metadata bridge unavailable"
                            return@execute
                        }
                        val snapshot = RootConnector.readMediaSession(binder)
                        // Without a session token there is no controller, so metadata stays null
                        // and title, artist and artwork all report false.
                        val metadata = snapshot.token?.let { MediaController(this, it).metadata }
                        val supported = snapshot.supported
                        val hasSource = snapshot.token != null
                        // Comparing with true turns a missing or blank title into false instead of
                        // null.
                        val title = metadata?.getText(MediaMetadata.METADATA_KEY_TITLE)
                            ?.isNotBlank() == true
                        val artist = metadata?.getText(MediaMetadata.METADATA_KEY_ARTIST)
                            ?.isNotBlank() == true
                        // Artwork counts as present if either the album art key or the general art
                        // key holds a bitmap.
                        val artwork = metadata?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) !=
                            null || metadata?.getBitmap(MediaMetadata.METADATA_KEY_ART) != null
                        commandStatus = "Metadata check: protocol=$supported " +
                            "source=$hasSource title=$title artist=$artist artwork=$artwork"
                    } catch (_: Exception) {
                        commandStatus = "Metadata inspection unavailable"
                    } finally {
                        RootConnector.close(binder)
                    }
                }
            }
            "metadata-probe" -> {
                val capture = BridgeState.capture
                // Runs only on a live, muted connection whose capture reports diagnostic audio; a
                // null capture fails the diagnosticAudio() == true test.
                if (!BridgeState.connected || BridgeState.volume != 0 ||
                    capture?.diagnosticAudio() != true
                ) {
                    commandStatus = "Metadata test requires a muted zero-input " +
                        "diagnostic connection"
                } else {
                    // Captured on the calling thread so the task can tell whether the sender was
                    // replaced before it ran, and so the metadata is tied to that same instance.
                    val requestInstance = NativeSender.instanceId()
                    commands.execute {
                        // Mute and capture are checked again when the task runs; if the sender or
                        // the state changed, the task ends quietly and the status still reads as
                        // it was.
                        if (NativeSender.instanceId() != requestInstance ||
                            BridgeState.volume != 0
                        ) return@execute
                        val currentCapture = BridgeState.capture
                        if (currentCapture?.diagnosticAudio() != true) return@execute
                        // Solid-color placeholder artwork used as metadata test data.
                        val artwork = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
                        // The try/finally recycles the bitmap even when compression or the native
                        // call throws.
                        try {
                            artwork.eraseColor(Color.BLUE)
                            val jpeg = ByteArrayOutputStream().also {
                                artwork.compress(Bitmap.CompressFormat.JPEG, 80, it)
                            }.toByteArray()
                            // The album field is an empty array and the two longs are passed as
                            // given; the native side only queues the update.
                            NativeSender.nowPlaying(
                                requestInstance, "HomePod Bridge".toByteArray(Charsets.UTF_8),
                                "Metadata check".toByteArray(Charsets.UTF_8), byteArrayOf(),
                                jpeg, 0L, 180_000L
                            )
                            // This reports only that the update was queued; what the receiver
                            // answered shows up in the metadataStatus line of dump.
                            commandStatus = "Metadata test queued; receiver responses in metadataStatus"
                        } finally {
                            artwork.recycle()
                        }
                    }
                }
            }
            "network-priority-on", "network-priority-off" -> {
                // Unlike the mixer and timing commands, this check ignores volume and looks only
                // at capture and connection.
                if (BridgeState.capture != null || BridgeState.connected) {
                    commandStatus = "Stop sharing before changing network priority"
                } else {
                    // The preference is true only for exactly "network-priority-on", so the "-off"
                    // command saves false.
                    NetworkSettings(
                        intent?.getStringExtra("command") == "network-priority-on"
                    ).save(this)
                    commandStatus = "Network priority preference saved"
                }
            }
            "measure-acoustic", "measure-acoustic-paired" -> {
                val paired = intent?.getStringExtra("command") ==
                    "measure-acoustic-paired"
                // A missing volume extra becomes -1, which is outside 1..MAX_DIAGNOSTIC_VOLUME and
                // is refused.
                val volume = intent?.getIntExtra("volume", -1) ?: -1
                if (volume !in 1..AcousticProbe.MAX_DIAGNOSTIC_VOLUME ||
                    BridgeState.capture != null || BridgeState.connected) {
                    commandStatus = "ACOUSTIC_REFUSED busy or invalid volume"
                } else if (acoustic?.finished() == false) {
                    commandStatus = "ACOUSTIC_REFUSED microphone busy"
                } else {
                    // Clears the previous, already finished probe before it is replaced.
                    acoustic?.clear()
                    try {
                        val notification = Notification.Builder(this, "timing-diagnostics")
                            .setContentTitle(
                                getString(
                                    if (paired) R.string.acoustic_paired_title else R.string.acoustic_title
                                )
                            )
                            .setContentText(
                                getString(
                                    if (paired) R.string.acoustic_paired_description
                                    else R.string.acoustic_description
                                )
                            )
                            .setSmallIcon(R.drawable.ic_speaker).setSound(null)
                            .setVibrate(LongArray(0)).setDefaults(0).setOnlyAlertOnce(true)
                            .setOngoing(true).build()
                        // Posting under the same id replaces the notification and adds the
                        // microphone type before any recording starts. A RuntimeException thrown
                        // here reaches the catch below before the epoch changes, so the earlier
                        // probe's callbacks stay in effect.
                        startForeground(
                            2, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        )
                        // Incremented only after startForeground succeeds, so a refused start
                        // leaves the current epoch alone.
                        val epoch = acousticEpoch + 1
                        acousticEpoch = epoch
                        // The first lambda reports status and the second runs when the probe
                        // completes. Its epoch check keeps a stale probe from closing playback or
                        // changing the notification for a newer run.
                        val probe = AcousticProbe(this, volume, paired, { status ->
                            if (acousticEpoch == epoch) commandStatus = status
                        }) {
                            if (acousticEpoch == epoch) {
                                playback.close()
                                startForeground(
                                    2, notification,
                                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                                )
                            }
                        }
                        acoustic = probe
                        // Polls the bridge every 25 ms for at most three seconds, then posts to
                        // the main thread, where the epoch is checked again because a clear or a
                        // newer start may have come in meanwhile.
                        commands.execute {
                            try {
                                val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3)
                                while (!RootConnector.available() &&
                                    System.nanoTime() < deadline) Thread.sleep(25)
                                main.post {
                                    if (acousticEpoch != epoch) return@post
                                    if (RootConnector.available()) playback.startAcoustic(probe)
                                    else {
                                        commandStatus = "System bridge unavailable"
                                        // The probe is told the connection failed so it can finish
                                        // instead of waiting for playback.
                                        probe.connected(false)
                                    }
                                }
                            } catch (_: InterruptedException) {
                                Thread.currentThread().interrupt()
                                // An interrupt, such as shutdownNow from onDestroy, closes the
                                // probe and does not post to the main thread.
                                probe.close()
                            }
                        }
                    } catch (error: RuntimeException) {
                        // The status holds only the exception's class name and message; no probe
                        // is stored and the epoch is unchanged.
                        commandStatus = "ACOUSTIC_FAILED ${error.javaClass.simpleName}: " +
                            error.message
                    }
                }
            }
            "clear-acoustic" -> {
                // The epoch moves first so that callbacks fired while clearing the probe and
                // closing playback are ignored.
                acousticEpoch++
                acoustic?.clear()
                playback.close()
                commandStatus = "ACOUSTIC_CLEARED"
            }
            "short-mixer-on", "short-mixer-off" -> {
                // All three idle conditions must hold, including zero volume, before the mixer
                // preference is rewritten.
                if (BridgeState.capture != null || BridgeState.connected ||
                    BridgeState.volume != 0) {
                    commandStatus = "Stop sharing before changing the mixer period"
                } else {
                    StreamSettings.load(this).withShortMixerPeriod(
                        intent?.getStringExtra("command") == "short-mixer-on"
                    ).save(this)
                    commandStatus = "Short mixer preference: " +
                        (intent?.getStringExtra("command") == "short-mixer-on")
                }
            }
            "check-manual-settings" -> if (BridgeState.capture != null ||
                BridgeState.connected || BridgeState.volume != 0) {
                commandStatus = "Manual check busy"
            } else {
                // Runs directly on the calling thread rather than on the executor, and its return
                // value becomes the status.
                commandStatus = ManualSettingsCheck.run(this)
            }
            "manual-packet-size" -> {
                val current = StreamSettings.load(this)
                // A missing extra becomes -1 and fails the membership check against 44, 88 and
                // 352.
                val frames = intent?.getIntExtra("frames", -1) ?: -1
                if (BridgeState.capture != null || BridgeState.connected ||
                    BridgeState.volume != 0 || !current.manualMode ||
                    frames !in intArrayOf(44, 88, 352)) {
                    commandStatus = "Packet size requires idle manual mode and " +
                        "44, 88 or 352 frames"
                } else {
                    // Example: 44 saves 44-frame packets with short packets on, 88 saves 88 with
                    // short packets on, and 352 saves 88 with short packets off.
                    current.withShortPacketFrames(
                        if (frames == 44) 44 else 88
                    ).withShortAudioPackets(frames != 352)
                        .save(this)
                    commandStatus = "Manual packet size saved"
                }
            }
            "manual-phone-timing" -> {
                val current = StreamSettings.load(this)
                if (BridgeState.capture != null || BridgeState.connected ||
                    BridgeState.volume != 0 || !current.manualMode) {
                    commandStatus = "Stop sharing and select manual mode before changing phone timing"
                } else try {
                    // Missing extras pass -1. Any IllegalArgumentException raised while building
                    // or saving the timing becomes the invalid-timing status, and nothing is
                    // saved.
                    current.withPhoneTiming(PhoneTiming(
                        intent?.getIntExtra("period_ms", -1) ?: -1,
                        intent?.getIntExtra("reserve_frames", -1) ?: -1
                    )).save(this)
                    commandStatus = "Manual phone timing saved"
                } catch (_: IllegalArgumentException) {
                    commandStatus = "Invalid manual phone timing"
                }
            }
            "probe-local-hal-steady", "probe-local-hal-752",
            "probe-local-hal-768" -> {
                // The steady command and any other name reaching this branch use 800, while the
                // two named variants use 752 and 768.
                val reserve = when (intent?.getStringExtra("command")) {
                    "probe-local-hal-752" -> 752
                    "probe-local-hal-768" -> 768
                    else -> 800
                }
                // These local probes run without the idle checks that guard the preference
                // commands.
                commandStatus = "Checking fixed zero-only reserve candidate"
                commands.execute {
                    commandStatus = "Local HAL: " + LocalHalProbe.run(
                        this, reserve, false
                    )
                }
            }
            "probe-local-hal" -> {
                commandStatus = "Checking zero-only capture without a receiver"
                commands.execute { commandStatus = "Local HAL: " + LocalHalProbe.run(this) }
            }
            "probe-local-timing-min", "probe-local-timing-mid",
            "probe-local-timing-max" -> {
                val command = intent?.getStringExtra("command")
                // Min uses PhoneTiming.fastest(), mid uses 11 and 448, and max falls through to 21
                // and 800.
                val timing = when (command) {
                    "probe-local-timing-min" -> PhoneTiming.fastest()
                    "probe-local-timing-mid" -> PhoneTiming(11, 448)
                    else -> PhoneTiming(21, 800)
                }
                commandStatus = "Checking bounded phone timing with fixed zeros"
                commands.execute {
                    commandStatus = "Local HAL: " + LocalHalProbe.runTiming(this, timing)
                }
            }
            "probe-local-manual-timing" -> {
                commandStatus = "Checking manual phone timing with fixed zeros"
                // Loaded before queueing, so settings changed while the task waits do not affect
                // this probe.
                val timing = StreamSettings.load(this).phoneTiming
                commands.execute {
                    commandStatus = "Local HAL: " +
                        LocalHalProbe.runTiming(this, timing)
                }
            }
            "probe-owned-period" -> {
                // A missing extra passes -1 straight to ownedPeriod without local validation.
                val period = intent?.getIntExtra("period_ms", -1) ?: -1
                commandStatus = "Checking owned period without playback"
                commands.execute {
                    commandStatus = "HAL period: " +
                        HalTransportProbe.ownedPeriod(this, period)
                }
            }
            "recover-audio" -> {
                // The nonce may be null and is passed through unchanged; the recovery helper
                // decides what to do with it.
                val nonce = intent?.getStringExtra("owned_nonce")
                commandStatus = "Checking explicit audio-service recovery"
                commands.execute {
                    commandStatus = AudioServiceRecovery.restart(this, nonce)
                }
            }
            "stop-hal-probe" -> {
                val nonce = intent?.getStringExtra("owned_nonce")
                commandStatus = "Stopping specified prototype helper"
                commands.execute {
                    commandStatus = HalTransportProbe.stop(this, nonce)
                }
            }
            "reload-status" -> {
                commandStatus = "Checking GalaxyReload CLI"
                commands.execute {
                    commandStatus = "GalaxyReload CLI: " + GalaxyReloadCli.check(this)
                }
            }
            "reload-systemui" -> {
                commandStatus = "Reloading through GalaxyReload CLI"
                commands.execute {
                    commandStatus = "GalaxyReload CLI: " + GalaxyReloadCli.reload(this)
                    // After the reload finishes on the executor, the bridge is requested again on
                    // the main thread.
                    main.post { RootConnector.request(this) }
                }
            }
            "probe-hal-metrics" -> {
                commandStatus = "Reading idle HAL resource counts"
                commands.execute {
                    commandStatus = HalTransportProbe.metrics(this)
                }
            }
            "probe-period-capture" -> {
                commandStatus = "Checking fixed-zero input with a short owned mixer period"
                commands.execute {
                    commandStatus = "HAL period: " +
                        HalTransportProbe.periodCapture(this)
                }
            }
            "probe-output-period" -> {
                commandStatus = "Checking private virtual output period without playback"
                commands.execute {
                    commandStatus = "Output period: " +
                        HalTransportProbe.outputPeriod(this)
                }
            }
            "probe-export-audioserver" -> {
                commandStatus = "Reading the fixed system audio server image"
                commands.execute {
                    commandStatus = "Audio server image: " +
                        HalTransportProbe.exportAudioServer(this)
                }
            }
            "probe-packet-handoff" -> {
                commandStatus = "Checking zero-only packet assembly without network output"
                commands.execute {
                    commandStatus = "Packet handoff: " +
                        PacketHandoffProbe.run(this)
                }
            }
            "probe-hal-period", "probe-mixer-period" -> {
                // Only the mixer variant sets the flag, so "probe-hal-period" passes false.
                val mixer = intent?.getStringExtra("command") ==
                    "probe-mixer-period"
                commandStatus = "Checking owned HAL period without playback"
                commands.execute {
                    commandStatus = "HAL period: " +
                        HalTransportProbe.getterPeriod(this, mixer)
                }
            }
            "probe-local-short-period", "probe-local-short-period-cycle" -> {
                // The "-cycle" suffix turns the cycle flag on; both variants use 800 and pass the
                // extra true argument.
                val cycle = intent?.getStringExtra("command")
                    ?.endsWith("cycle") == true
                commandStatus = "Checking the actual short-period app path with fixed zeros"
                commands.execute {
                    commandStatus = "Local HAL: " + LocalHalProbe.run(
                        this, 800, cycle, true
                    )
                }
            }
            "probe-policy-input", "probe-policy-route" -> {
                commandStatus = "Preparing record-free self-UID policy input"
                // The command is read before queueing so the task only compares a captured string.
                val command = intent?.getStringExtra("command")
                commands.execute {
                    commandStatus = HalTransportProbe.policyInput(
                        this, command == "probe-policy-route"
                    )
                }
            }
            "hal-capture-on", "hal-capture-off" -> {
                // Saved without any idle check, unlike most other preference commands.
                StreamSettings.load(this).withDedicatedCapture(
                    intent?.getStringExtra("command") ==
                        "hal-capture-on"
                ).save(this)
                commandStatus = "Dedicated capture preference: " +
                    (intent?.getStringExtra("command") == "hal-capture-on")
            }
            "capture-scope-whole", "capture-scope-selected" -> {
                // Only an active capture blocks this change; a connection without a capture does
                // not.
                if (BridgeState.capture != null) {
                    commandStatus = "Stop sharing before changing diagnostic scope"
                } else {
                    val whole = intent?.getStringExtra("command") ==
                        "capture-scope-whole"
                    StreamSettings.load(this).withWholeDevice(whole).save(this)
                    commandStatus = "Whole-device capture preference: $whole"
                }
            }
            "connect-zero", "connect-zero-hal",
            "connect-zero-hal-whole", "connect-zero-hal-cycle",
            "connect-idle-hal" -> {
                val command = intent?.getStringExtra("command")
                // hal is true only for the three "connect-zero-hal" names; "connect-zero" leaves
                // every flag false, and "connect-idle-hal" sets only idle because it lacks that
                // prefix.
                val hal = command?.startsWith("connect-zero-hal") == true
                val whole = command == "connect-zero-hal-whole"
                val cycle = command == "connect-zero-hal-cycle"
                val idle = command == "connect-idle-hal"
                commands.execute {
                    try {
                        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3)
                        while (!RootConnector.available() && System.nanoTime() < deadline) Thread.sleep(25)
                        // Playback is started on the main thread, the same thread that closes it
                        // in stop-transfer and onDestroy; once onDestroy has shut the executor
                        // down, a start still queued there is dropped.
                        if (RootConnector.available()) main.post { if (!commands.isShutdown) playback.start(hal, whole, cycle, idle) }
                        else commandStatus = "System bridge unavailable"
                    } catch (_: InterruptedException) {
                        // On interrupt no playback is started and the status is left unchanged.
                        Thread.currentThread().interrupt()
                    }
                }
            }
            "stop-transfer" -> {
                // Runs on the main thread, which keeps every close in the same order as the posted
                // starts.
                playback.close()
                commandStatus = "Command-owned transfer stopped"
            }
            "phone-buffer-on", "phone-buffer-off" -> {
                val enabled = intent?.getStringExtra("command") ==
                    "phone-buffer-on"
                StreamSettings.load(this).withDeviceBuffer(enabled).save(this)
                commandStatus = "Phone buffer reduction preference: $enabled"
            }
            "phone-buffer-balanced", "phone-buffer-faster" -> {
                // Any command other than "phone-buffer-faster" in this branch saves 1856; the
                // faster one saves 928.
                val frames = if (intent?.getStringExtra("command") ==
                    "phone-buffer-faster") 928 else 1856
                StreamSettings.load(this).withDeviceBufferFrames(frames).save(this)
                commandStatus = "Phone buffer target preference: $frames"
            }
            "baseline", "guard", "tuned",
            "lease", "brief", "minimum" -> {
                // "baseline" falls through to the else arm and maps to profile 0.
                val profile = when (intent?.getStringExtra("command")) {
                    "guard" -> 1
                    "tuned" -> 2
                    "lease" -> 3
                    "brief" -> 4
                    "minimum" -> 5
                    else -> 0
                }
                commandStatus = "Preparing ${intent?.getStringExtra("command")}"
                commands.execute {
                    try {
                        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3)
                        while (!RootConnector.available() && System.nanoTime() < deadline) Thread.sleep(25)
                        if (RootConnector.available()) {
                            CaptureProbe.request(this, profile)
                            // The lambda reads the intent again to build the status, so the name
                            // shown matches the command that was dispatched.
                            commandStatus = "Dispatched ${intent?.getStringExtra("command")}"
                        } else commandStatus = "System bridge unavailable"
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                        commandStatus = "Command cancelled"
                    }
                }
            }
            "timing-independent", "timing-linked" -> {
                if (BridgeState.capture != null || BridgeState.connected || BridgeState.volume != 0) {
                    commandStatus = "Stop sharing before changing diagnostic timing"
                } else {
                    val current = StreamSettings.load(this)
                    // Linked timing, built from the current effective latency, is saved unless the
                    // independent variant replaces it.
                    var timing = ReceiverTiming.linked(current.effectiveLatencyMs())
                    if (intent?.getStringExtra("command") ==
                        "timing-independent") {
                        val minimum = intent?.getIntExtra("minimum_ms", -1) ?: -1
                        val maximum = intent?.getIntExtra("maximum_ms", -1) ?: -1
                        val presentation = intent?.getIntExtra("presentation_ms", -1) ?: -1
                        // Minimum and presentation must lie within TIMING_MIN_MS..TIMING_MAX_MS,
                        // and maximum must lie from minimum up to TIMING_MAX_MS. A missing extra
                        // is -1 and fails, and a maximum below the minimum is refused whatever the
                        // bounds are.
                        if (minimum !in TIMING_MIN_MS..TIMING_MAX_MS || maximum !in minimum..TIMING_MAX_MS ||
                            presentation !in TIMING_MIN_MS..TIMING_MAX_MS) {
                            commandStatus = "Invalid independent timing"
                            // Returns early so an invalid request saves nothing, with the same
                            // non-sticky result as every other path.
                            return START_NOT_STICKY
                        }
                        timing = ReceiverTiming(true, minimum, maximum, presentation)
                    }
                    current.withReceiverTiming(timing).save(this)
                    // Only the independent flag is echoed; the saved values show up in dump.
                    commandStatus = "Independent receiver timing: ${timing.independent}"
                }
            }
            "short-packets-on", "short-packets-off" -> {
                if (BridgeState.capture != null || BridgeState.connected || BridgeState.volume != 0) {
                    commandStatus = "Stop sharing before changing diagnostic packet preference"
                } else {
                    StreamSettings.load(this).withShortAudioPackets(
                        intent?.getStringExtra("command") == "short-packets-on"
                    ).save(this)
                    commandStatus = "Short packet preference: " +
                        (intent?.getStringExtra("command") == "short-packets-on")
                }
            }
            else -> {
                val command = intent?.getStringExtra("command")
                // Names no branch matched are tried as HAL transport scenarios; a null command or
                // a name ProbeScenario does not know is reported as unknown.
                if (command != null && ProbeScenario.forCommand(command) != null) {
                    commandStatus = "Preparing open-only HAL transport probe"
                    commands.execute {
                        commandStatus = HalTransportProbe.run(this, command)
                    }
                } else commandStatus = "Unknown diagnostic command"
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Returning null means clients cannot bind, so commands arrive only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * When the only argument is "--acoustic-record" or "--acoustic-summary", just the acoustic
     * probe is printed and the full report is skipped. The record flag is true only for the first
     * of the two.
     */
    override fun dump(fd: FileDescriptor?, writer: PrintWriter, args: Array<out String>?) {
        if (args?.singleOrNull() == "--acoustic-record" ||
            args?.singleOrNull() == "--acoustic-summary") {
            val probe = acoustic
            if (probe == null) writer.println("ACOUSTIC_NONE")
            else probe.dump(writer, args?.single() == "--acoustic-record")
            return
        }
        // The full report begins with the current status, then live connection state, bridge
        // readiness and sender counters.
        writer.println("Command service: $commandStatus")
        writer.println("connected=${BridgeState.connected} volume=${BridgeState.volume}")
        writer.println("systemBridgeReady=${RootConnector.available()}")
        writer.println(
            "metadataStatus=${NativeSender.metadataStatus().contentToString()}"
        )
        BridgeState.connectionTiming?.let { writer.println(it.summary()) }
        val networkPreference = NetworkSettings.load(this).priority()
        writer.println("networkPriorityPreference=$networkPreference")
        val timing = NativeSender.network().contentToString()
        writer.println("networkTiming=$timing")
        val pipeline = NativeSender.pipeline().contentToString()
        writer.println("senderPipeline=$pipeline")
        // Prints -1 when no network timing object exists.
        val networkRequest = (BridgeState.networkTiming?.wifiRequest() ?: -1).toString()
        writer.println("wifiRequest=$networkRequest")
        // A live connection shows the current rejection; otherwise the last one is loaded from
        // stored settings.
        val rejection = if (BridgeState.connected) BridgeState.receiverRejection else ReceiverRejection.load(this)
        writer.println("receiverRejection=${rejection.code()} terminal=${rejection.terminal()}")
        writer.println("receiverMessage=${rejection.message(this, BridgeState.connected)}")
        val backend = BridgeState.captureBackend
        val dedicatedPreference = StreamSettings.load(this).dedicatedCapture
        writer.println("captureBackend=$backend dedicatedPreference=$dedicatedPreference")
        // Each saved result file is printed if it exists and silently skipped on any IOException.
        // readNBytes caps the text at 16,384 bytes for the HAL capture and 8,192 for the others,
        // so a cut inside a multi-byte character decodes as a replacement character.
        try {
            openFileInput("last-hal-capture.txt").use { input -> writer.println(
                "Last HAL capture: " + String(input.readNBytes(16_384), StandardCharsets.UTF_8)
            ) }
        } catch (_: IOException) {
        }
        try {
            openFileInput("last-hal-zero.txt").use { input -> writer.println(
                "Last zero HAL result: " + String(input.readNBytes(8_192), StandardCharsets.UTF_8)
            ) }
        } catch (_: IOException) {
        }
        listOf("last-capture-error.txt", "last-connection.txt").forEach { name ->
            try {
                openFileInput(name).use { input -> writer.println(
                    "$name: " + String(input.readNBytes(8_192), StandardCharsets.UTF_8)
                ) }
            } catch (_: IOException) {
            }
        }
        // Settings are loaded again here, so the lines below show what is saved now rather than
        // what an active session started with.
        val settings = StreamSettings.load(this)
        writer.println("shortAudioPackets=${settings.shortAudioPackets} " +
            "requestedPacketFrames=${settings.requestedPacketFrames()}")
        val receiverTiming = settings.receiverTiming
        writer.println("independentReceiverTiming=${receiverTiming.independent} " +
            "requestedReceiverMinimumMs=${settings.requestedReceiverMinimumMs()} " +
            "requestedReceiverMaximumMs=${settings.requestedReceiverMaximumMs()} " +
            "requestedPresentationMs=${settings.requestedPresentationMs()}")
        writer.println("wholeDevice=${settings.wholeDevice} deviceBuffer=${settings.deviceBuffer} " +
            "effectiveDeviceBuffer=${settings.effectiveDeviceBuffer()} deviceBufferFrames=${settings.deviceBufferFrames} " +
            "receiverTargetMs=${settings.effectiveLatencyMs()}")
        writer.println("shortMixerPeriod=${settings.shortMixerPeriod}")
        val phoneTiming = settings.phoneTiming
        writer.println("manualMode=${settings.manualMode} " +
            "phonePeriodMs=${phoneTiming.periodMs()} phonePeriodFrames=${phoneTiming.periodFrames()} " +
            "phoneReserveFrames=${phoneTiming.reserveFrames()}")
        // Output from the capture probe and the HAL inspection is appended last, after all of this
        // service's own lines.
        CaptureProbe.dump(writer)
        HalInspection.dump(writer, false)
    }

    override fun onDestroy() {
        // The epoch is bumped first so acoustic callbacks fired while tearing down are ignored,
        // including a start already posted by the acoustic wait.
        acousticEpoch++
        acoustic?.clear()
        // Interrupts a running wait and drops queued tasks; a connect start already posted to the
        // main thread sees isShutdown and does nothing.
        commands.shutdownNow()
        playback.close()
        CaptureProbe.cancel()
        // Removes the notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
