/*
 * Publishes one media route per receiver in BridgeState to the Android media router and manages a
 * single routing session on top of them. Route lists are rebuilt in changed(), which runs whenever
 * BridgeState notifies this observer and after each session change. Creating a session asks the
 * capture object to select a receiver and answers the request asynchronously. The counters
 * pending, sequence and creating are shared by the request handlers, the delayed runnables and the
 * companion's system-side entry points, and keep late callbacks from acting on a newer request.
 * The companion reaches the live instance through active.
 */
package net.renvezo.homepodbridge

import android.content.Intent
import android.content.IntentFilter
import android.media.MediaRoute2Info
import android.media.MediaRoute2ProviderService
import android.media.RouteDiscoveryPreference
import android.media.RoutingSessionInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.jvm.JvmStatic

class HomePodRoutes : MediaRoute2ProviderService(), BridgeState.Observer {
    /**
     * Created on the first preference that lists any feature and reused afterwards.
     */
    private var discovery: Discovery? = null
    /**
     * The one session this provider exposes, or null when none is active.
     */
    private var session: RoutingSessionInfo? = null
    /**
     * Request id of a create still waiting for the capture callback; 0 means none is waiting.
     */
    private var pending = 0L
    /**
     * Generation counter bumped by every create, restart, timeout, stop and destroy; callbacks
     * compare it with the value they captured and return early if it moved.
     */
    private var sequence = 0L
    /**
     * True between capture.select and its callback or timeout, which keeps changed() from
     * releasing the session during that window.
     */
    private var creating = false
    private var destroyed = false
    private val main = Handler(Looper.getMainLooper())

    // Route ids published by the last call to changed().
    private val lastIds = HashSet<String>()

    /**
     * Registers itself as the companion's active instance before requesting root and subscribing
     * to state changes.
     */
    override fun onCreate() {
        super.onCreate()
        active = this
        Diagnostics.route(this, "provider created")
        RootConnector.request(this)
        BridgeState.observe(this)
    }

    override fun onDiscoveryPreferenceChanged(preference: RouteDiscoveryPreference) {
        if (!RootConnector.supportedOnPlatform) return
        // Kotlin's or evaluates both sides, so every matching category is tried even after an
        // earlier one was added; nothing more is added once 32 are stored. Two new categories give
        // true, and a repeated one gives false.
        val categoriesChanged = preference.preferredFeatures.filter {
            it.startsWith("com.google.android.gms.cast.CATEGORY_")
        }.fold(false) { changed, category ->
            changed or (BridgeState.castCategories.size < 32 && BridgeState.castCategories.add(category))
        }
        // Publishing lets observers, this one included, rebuild routes that carry the new category
        // features.
        if (categoriesChanged) BridgeState.publish()
        // A preference with features starts discovery; an empty one stops it only while no capture
        // is active.
        if (preference.preferredFeatures.isNotEmpty()) {
            (discovery ?: Discovery.forBridge(this).also { discovery = it }).start()
        } else if (discovery != null && BridgeState.capture == null) {
            discovery!!.close()
        }
    }

    override fun changed() {
        if (destroyed || !RootConnector.supportedOnPlatform) return
        // The session is read before rebuilding so its volume can be compared with the shared
        // volume afterwards.
        val current = session
        // Rebuilt inside the map below, so it always matches the route list just sent.
        lastIds.clear()
        val routes = BridgeState.receivers.map { receiver ->
            lastIds.add(receiver.id())
            val builder = MediaRoute2Info.Builder(receiver.id(), receiver.name())
                .addFeature(MediaRoute2Info.FEATURE_LIVE_AUDIO)
                .addFeature(MediaRoute2Info.FEATURE_REMOTE_PLAYBACK)
                .addFeature(MediaRoute2Info.FEATURE_REMOTE_AUDIO_PLAYBACK)
                .addFeature(FEATURE)
                .setType(MediaRoute2Info.TYPE_REMOTE_SPEAKER)
                .setDescription(getString(R.string.route_description))
                .setConnectionState(
                    if (BridgeState.connected && receiver == BridgeState.selected) {
                        MediaRoute2Info.CONNECTION_STATE_CONNECTED
                    } else {
                        MediaRoute2Info.CONNECTION_STATE_DISCONNECTED
                    },
                )
                .setVolumeHandling(MediaRoute2Info.PLAYBACK_VOLUME_VARIABLE)
                .setVolumeMax(BuildConfig.VOLUME_LIMIT)
                .setVolume(BridgeState.volume)
            // Each stored cast category is added as a route feature and also as one IntentFilter
            // in the extras below.
            BridgeState.castCategories.forEach(builder::addFeature)
            // Extras read by androidx.mediarouter clients.
            builder.setExtras(Bundle().apply {
                putBundle("androidx.mediarouter.media.KEY_EXTRAS", Bundle.EMPTY)
                putInt("androidx.mediarouter.media.KEY_DEVICE_TYPE", 2)
                putInt("androidx.mediarouter.media.KEY_PLAYBACK_TYPE", 1)
                putString("androidx.mediarouter.media.KEY_ORIGINAL_ROUTE_ID", receiver.id())
                val filters = ArrayList<IntentFilter>()
                BridgeState.castCategories.forEach { category ->
                    IntentFilter().apply { addCategory(category); filters.add(this) }
                }
                putParcelableArrayList("androidx.mediarouter.media.KEY_CONTROL_FILTERS", filters)
            })
            builder.build()
        }
        notifyRoutes(routes)
        // The session is rebuilt and re-announced only when its volume differs from the shared
        // volume.
        if (current != null && current.volume != BridgeState.volume) {
            val updated = RoutingSessionInfo.Builder(current)
                .setVolume(BridgeState.volume)
                .build()
            session = updated
            notifySessionUpdated(updated)
        }
        // Releases the session when the selected receiver is disconnected or absent from the list.
        // For example, if the selected receiver's id drops out of BridgeState.receivers, it is
        // missing from lastIds and the session is released, unless a create is still in progress.
        if (session != null && !creating &&
            !(BridgeState.connected && BridgeState.selected?.id() in lastIds)
        ) {
            val released = session!!
            session = null
            notifySessionReleased(released.id)
        }
    }

    override fun onCreateSession(
        requestId: Long,
        packageName: String,
        routeId: String,
        hints: Bundle?,
    ) {
        if (!RootConnector.supportedOnPlatform) {
            notifyRequestFailed(requestId, MediaRoute2ProviderService.REASON_REJECTED)
            return
        }
        Diagnostics.route(this, "create $requestId capture=${BridgeState.capture != null}")
        // Rejects requests with an empty package name or this app's own package name.
        if (packageName.isEmpty() || packageName == "net.renvezo.homepodbridge") {
            notifyRequestFailed(requestId, MediaRoute2ProviderService.REASON_REJECTED)
            return
        }
        val receiver = BridgeState.receivers.firstOrNull { it.id() == routeId }
        if (receiver == null) {
            notifyRequestFailed(requestId, MediaRoute2ProviderService.REASON_REJECTED)
            // Sets a not-ready status message for the user.
            prompt()
            return
        }
        val capture = BridgeState.capture
        // With no capture yet, it starts the capture service and checks again after 200 ms. The
        // retry re-enters this method only if a capture exists by then, so a request is retried at
        // most once.
        if (capture == null) {
            RootConnector.request(this)
            if (RootConnector.available()) {
                try {
                    startForegroundService(
                        Intent(this, CaptureService::class.java).putExtra("system", true),
                    )
                    // Retry once the capture service has had time to register itself.
                    main.postDelayed({
                        Diagnostics.route(
                            this,
                            "capture wait complete destroyed=$destroyed " +
                                "capture=${BridgeState.capture != null}",
                        )
                        if (destroyed) return@postDelayed
                        if (BridgeState.capture != null) {
                            onCreateSession(requestId, packageName, routeId, hints)
                        } else {
                            notifyRequestFailed(requestId, MediaRoute2ProviderService.REASON_REJECTED)
                            prompt()
                        }
                    }, 200)
                    return
                } catch (_: RuntimeException) {
                }
            }
            notifyRequestFailed(requestId, MediaRoute2ProviderService.REASON_REJECTED)
            prompt()
            return
        }
        // A newer create supersedes one still waiting, and the older request is failed.
        if (pending != 0L) {
            notifyRequestFailed(pending, MediaRoute2ProviderService.REASON_REJECTED)
        }
        pending = requestId
        // For example, if sequence was 2, this request owns generation 3 and its session id
        // becomes "airplay-3".
        val generation = ++sequence
        creating = true
        capture.select(receiver, packageName) { ready ->
            Diagnostics.route(this, "native ready=$ready sequence=$generation")
            // Ignores callbacks after destroy or after a newer generation, timeout or stop has
            // taken over.
            if (destroyed || sequence != generation) return@select
            creating = false
            pending = 0
            if (!ready) {
                notifyRequestFailed(requestId, MediaRoute2ProviderService.REASON_NETWORK_ERROR)
                changed()
                return@select
            }
            // Any earlier session is released before it is replaced.
            session?.let { notifySessionReleased(it.id) }
            session = RoutingSessionInfo.Builder("airplay-$generation", packageName)
                .setName(receiver.name())
                .addSelectedRoute(routeId)
                .setVolumeHandling(MediaRoute2Info.PLAYBACK_VOLUME_VARIABLE)
                .setVolumeMax(BuildConfig.VOLUME_LIMIT)
                .setVolume(0)
                .build()
            notifySessionCreated(requestId, session!!)
            notifySessionUpdated(session!!)
            Diagnostics.route(this, "session announced ${session!!.id}")
            changed()
        }
        // Give up if the receiver has not become ready in time.
        main.postDelayed({
            if (destroyed || sequence != generation || !creating) return@postDelayed
            creating = false
            pending = 0
            sequence++
            BridgeState.capture?.disconnect()
            notifyRequestFailed(requestId, MediaRoute2ProviderService.REASON_NETWORK_ERROR)
        }, 25_000)
    }

    private fun prompt() {
        BridgeState.status(R.string.route_not_ready)
    }

    /**
     * Only the current session id is accepted; the capture is disconnected after the session is
     * cleared.
     */
    override fun onReleaseSession(requestId: Long, sessionId: String) {
        Diagnostics.route(this, "release $requestId $sessionId")
        if (session?.id != sessionId) {
            notifyRequestFailed(requestId, MediaRoute2ProviderService.REASON_INVALID_COMMAND)
            return
        }
        session = null
        BridgeState.capture?.disconnect()
        notifySessionReleased(sessionId)
    }

    /**
     * Route volume is handled as session volume when the route belongs to the current session.
     */
    override fun onSetRouteVolume(requestId: Long, routeId: String, volume: Int) {
        if (session?.selectedRoutes?.contains(routeId) == true) {
            onSetSessionVolume(requestId, session!!.id, volume)
        } else {
            notifyRequestFailed(requestId, MediaRoute2ProviderService.REASON_INVALID_COMMAND)
        }
    }

    override fun onSetSessionVolume(requestId: Long, sessionId: String, volume: Int) {
        Log.i("HomePodBridgeVolume", "Route set=$volume")
        if (session?.id != sessionId) {
            notifyRequestFailed(requestId, MediaRoute2ProviderService.REASON_INVALID_COMMAND)
            return
        }
        // The bounded value is stored, sent to the native sender and written into the session.
        // Because the volumes then match, changed() republishes routes without announcing the
        // session again.
        val bounded = VolumePolicy.apply(volume)
        BridgeState.volume = bounded
        NativeSender.volume(bounded)
        session = RoutingSessionInfo.Builder(session!!).setVolume(bounded).build()
        notifySessionUpdated(session!!)
        changed()
    }

    /**
     * Selecting, deselecting and transferring routes are not supported and always fail.
     */
    override fun onSelectRoute(requestId: Long, sessionId: String, routeId: String) {
        notifyRequestFailed(requestId, MediaRoute2ProviderService.REASON_INVALID_COMMAND)
    }

    override fun onDeselectRoute(requestId: Long, sessionId: String, routeId: String) {
        notifyRequestFailed(requestId, MediaRoute2ProviderService.REASON_INVALID_COMMAND)
    }

    override fun onTransferToRoute(requestId: Long, sessionId: String, routeId: String) {
        notifyRequestFailed(requestId, MediaRoute2ProviderService.REASON_INVALID_COMMAND)
    }

    override fun onDestroy() {
        Diagnostics.route(this, "provider destroyed")
        // Setting destroyed and bumping sequence stop pending callbacks; removing main-thread
        // messages drops the 200 ms retry and the 25 s timeout.
        destroyed = true
        if (active == this) active = null
        sequence++
        main.removeCallbacksAndMessages(null)
        BridgeState.remove(this)
        discovery?.close()
        super.onDestroy()
    }

    companion object {
        const val FEATURE = "net.renvezo.homepodbridge.AIRPLAY"
        /**
         * The most recently created provider, cleared only by that same instance's onDestroy.
         */
        private var active: HomePodRoutes? = null

        @JvmStatic fun available(): Boolean = active != null && !active!!.destroyed
        /**
         * Restarts discovery only if it already exists; it never creates one.
         */
        @JvmStatic fun ensureDiscovery() { if (available() && active!!.discovery != null) active!!.discovery!!.start() }
        @JvmStatic fun selectFromSystem(packageName: String?, routeId: String?) {
            // Uses request id 0, and asserts that both arguments are non-null.
            if (available()) active!!.onCreateSession(0, packageName!!, routeId!!, null)
        }

        /**
         * Reselects the current receiver for another package while keeping the session. It returns
         * false when a create is in progress or no session, selected receiver or capture exists.
         * It sets neither pending nor a timeout.
         */
        @JvmStatic fun restartCurrent(packageName: String): Boolean {
            if (!available()) return false
            val service = active!!
            if (service.creating || service.session == null) return false
            val receiver = BridgeState.selected ?: return false
            val capture = BridgeState.capture ?: return false
            val generation = ++service.sequence
            service.creating = true
            capture.select(receiver, packageName) { ready ->
                if (service.destroyed || service.sequence != generation) return@select
                service.creating = false
                // On success the session's volume is reset to 0 and re-announced; changed() runs
                // in either case.
                if (ready && service.session != null) {
                    service.session = RoutingSessionInfo.Builder(service.session!!)
                        .setVolume(0)
                        .build()
                    service.notifySessionUpdated(service.session!!)
                }
                service.changed()
            }
            return true
        }

        @JvmStatic fun stopFromSystem() {
            if (!available()) return
            val service = active!!
            // Invalidates in-flight create and restart callbacks before releasing the session. A
            // create request they would have answered is failed here instead.
            service.sequence++
            service.creating = false
            if (service.pending != 0L) {
                service.notifyRequestFailed(service.pending, MediaRoute2ProviderService.REASON_REJECTED)
            }
            service.pending = 0
            service.session?.let {
                val id = it.id
                service.session = null
                service.notifySessionReleased(id)
            }
            // Disconnects even when no session was present.
            BridgeState.capture?.disconnect()
        }
    }
}
