package net.renvezo.homepodbridge

/**
 * One heartbeat's network report: the native sender's network counters and the Wi-Fi request
 * status of NetworkLease (0 inactive, 1 held in background, 2 held in foreground, 3 not on
 * Wi-Fi, 4 denied, 5 failed).
 */
class NetworkTiming(network: LongArray?, private val wifiRequest: Int) {
    fun wifiRequest() = wifiRequest
}
