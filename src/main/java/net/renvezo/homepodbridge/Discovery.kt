/*
 * Browses RAOP services through NsdManager while holding a Wi-Fi multicast lock, and registers one
 * ServiceInfoCallback per service name to turn it into a Receiver. Discovery events are posted,
 * and info callbacks run, on the main looper. Every change republishes the current receivers,
 * deduplicated by id, to the Listener. forBridge supplies a Listener that writes them into
 * BridgeState. An active flag, set by start() and cleared by close(), makes late callbacks do
 * nothing; close() stops discovery, unregisters every callback, releases the lock and publishes an
 * empty list.
 */
package net.renvezo.homepodbridge

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

// Browses RAOP receivers over mDNS; every registration is undone in close().
internal class Discovery(
    context: Context,
    private val listener: Listener,
) : AutoCloseable {

    /**
     * changed gets a new list on every update, including an empty one when closing; failed reports
     * that discovery could not start or a registration threw.
     */
    interface Listener {
        fun changed(receivers: MutableList<Receiver>)
        fun failed()
    }

    companion object {
        /**
         * Replaces BridgeState.receivers wholesale with each published list.
         */
        internal fun forBridge(context: Context): Discovery = Discovery(context, object : Listener {
            override fun changed(receivers: MutableList<Receiver>) {
                BridgeState.receivers = receivers
                BridgeState.publish()
            }

            override fun failed() {
                BridgeState.status(R.string.scan_failed)
            }
        })
    }

    /**
     * Construction fails if the system has no NsdManager.
     */
    private val nsd = context.getSystemService(NsdManager::class.java)
        ?: throw IllegalStateException("NsdManager unavailable")
    private val main = Handler(Looper.getMainLooper())
    /**
     * Routes ServiceInfoCallback events onto the main looper.
     */
    private val executor = Executor { runnable -> main.post(runnable) }
    private val receivers = mutableMapOf<String, Receiver>()
    /**
     * Keyed by service name; presence also marks a name as already being watched.
     */
    private val callbacks = mutableMapOf<String, NsdManager.ServiceInfoCallback>()
    /**
     * Not reference counted, so one release frees the lock however many times it was acquired.
     */
    private var multicast = context.applicationContext
        .getSystemService(WifiManager::class.java)
        ?.createMulticastLock("HomePodBridge")
        ?.apply { setReferenceCounted(false) }
    private var active = false

    private val discovery = object : NsdManager.DiscoveryListener {
        // The active check makes a failure that arrives after close() do nothing.
        override fun onStartDiscoveryFailed(type: String, code: Int) {
            main.post {
                if (!active) return@post
                close()
                listener.failed()
            }
        }

        override fun onServiceFound(service: NsdServiceInfo) {
            main.post { watch(service) }
        }

        override fun onServiceLost(service: NsdServiceInfo) {
            main.post {
                if (active) remove(service.serviceName)
            }
        }

        override fun onDiscoveryStarted(type: String) = Unit
        override fun onDiscoveryStopped(type: String) = Unit
        override fun onStopDiscoveryFailed(type: String, code: Int) = Unit
    }

    fun start() {
        // active is set before acquiring so that the catch's close(), which returns early when
        // inactive, really tears down.
        if (active) return
        active = true
        try {
            multicast?.acquire()
            nsd.discoverServices("_raop._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery)
        } catch (error: RuntimeException) {
            close()
            listener.failed()
        }
    }

    private fun watch(info: NsdServiceInfo) {
        // One callback per service name; a repeated onServiceFound is ignored.
        if (!active || callbacks.containsKey(info.serviceName)) return
        val key = info.serviceName
        val callback = object : NsdManager.ServiceInfoCallback {
            // Forgetting the name lets a later onServiceFound for it try again.
            override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
                callbacks.remove(key)
            }

            override fun onServiceUpdated(service: NsdServiceInfo) {
                if (!active) return
                // Uses the first host address that Receiver.from accepts; if none does, the entry
                // is dropped.
                val receiver = service.hostAddresses.firstNotNullOfOrNull { address ->
                    Receiver.from(key, address, service.port, service.attributes)
                }
                if (receiver == null) {
                    receivers.remove(key)
                } else {
                    receivers[key] = receiver
                }
                publish()
            }

            override fun onServiceLost() {
                if (!active) return
                receivers.remove(key)
                publish()
            }

            override fun onServiceInfoCallbackUnregistered() = Unit
        }
        callbacks[key] = callback
        try {
            nsd.registerServiceInfoCallback(info, executor, callback)
        } catch (error: RuntimeException) {
            callbacks.remove(key)
            listener.failed()
        }
    }

    private fun remove(key: String) {
        // Unregister errors are ignored; the entry is removed and republished either way.
        callbacks.remove(key)?.let {
            try {
                nsd.unregisterServiceInfoCallback(it)
            } catch (error: RuntimeException) {
            }
        }
        receivers.remove(key)
        publish()
    }

    private fun publish() {
        // Deduplicate by receiver id, keeping discovery order.
        listener.changed(
            receivers.values.associateByTo(linkedMapOf()) { it.id() }.values.toMutableList()
        )
    }

    override fun close() {
        // A second close() does nothing.
        if (!active) return
        active = false
        try {
            nsd.stopServiceDiscovery(discovery)
        } catch (error: RuntimeException) {
        }
        // Iterates over a copy while the map is being cleared.
        for (callback in ArrayList(callbacks.values)) {
            try {
                nsd.unregisterServiceInfoCallback(callback)
            } catch (error: RuntimeException) {
            }
        }
        callbacks.clear()
        receivers.clear()
        multicast?.takeIf { it.isHeld }?.release()
        // The empty list tells the listener that every receiver is gone.
        publish()
    }
}
