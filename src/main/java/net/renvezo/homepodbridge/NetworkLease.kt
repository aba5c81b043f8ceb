/*
 * Acquires a Wi-Fi lock at construction when one is requested and the process is on Wi-Fi, and
 * records a failure code when it cannot. status derives a code from the held lock, the
 * connectivity, the screen state and the process importance, and falls back to the recorded
 * failure once no lock is held. close releases the lock and can be called repeatedly.
 */
package net.renvezo.homepodbridge

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.PowerManager

// Holds a low-latency Wi-Fi lock for one lifetime of one playback service. The lock is
// released on close.
internal class NetworkLease(context: Context, requested: Boolean) : AutoCloseable {
    /**
     * Null when no lock was requested, the Wi-Fi service was unavailable, acquisition threw, or
     * close has run.
     */
    private var wifiLock: WifiManager.WifiLock? = null

    // Status codes: 0 inactive, 1 held but not in the interactive foreground, 2 held in the
    // interactive foreground, 3 not on Wi-Fi, 4 lock denied by a security exception, 5 lock failed.
    private var failure = 0

    init {
        if (requested) {
            if (!onWifi(context)) {
                failure = 3
            } else {
                try {
                    @Suppress("DEPRECATION")
                    val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
                    if (wifi != null) {
                        // The lock is not reference counted, so the single release in close drops
                        // it however often acquire ran.
                        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "HomePodBridge:audio")
                            .apply {
                                setReferenceCounted(false)
                                acquire()
                            }
                    }
                } catch (_: SecurityException) {
                    // Closing first drops any lock already created, so status falls through to the
                    // failure code.
                    close()
                    failure = 4
                } catch (_: RuntimeException) {
                    close()
                    failure = 5
                }
            }
        }
    }

    fun status(context: Context): Int {
        val lock = wifiLock
        // If the Wi-Fi service was missing, no lock exists and failure is still 0, so this reports
        // inactive.
        if (lock == null || !lock.isHeld) return failure
        val running = ActivityManager.RunningAppProcessInfo()
        // Fills in the importance of this process; only IMPORTANCE_FOREGROUND can lead to code 2.
        ActivityManager.getMyMemoryState(running)
        val wifiConnected = onWifi(context)
        val interactive = context.getSystemService(PowerManager::class.java)?.isInteractive == true
        return if (wifiConnected && interactive &&
            running.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        ) {
            2
        } else {
            1
        }
    }

    override fun close() {
        val lock = wifiLock
        // The field is cleared before release, so a second close finds null and does nothing.
        wifiLock = null
        if (lock?.isHeld == true) {
            try {
                lock.release()
            } catch (_: RuntimeException) {
                // A failed release must not break service shutdown.
            }
        }
    }

    companion object {
        @JvmStatic
        private fun onWifi(context: Context): Boolean {
            val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
            // A network bound to this process takes precedence over the system default network.
            val active = connectivity.boundNetworkForProcess ?: connectivity.activeNetwork ?: return false
            return connectivity.getNetworkCapabilities(active)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }
}
