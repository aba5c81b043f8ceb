package net.renvezo.homepodbridge

import android.content.Context
import kotlin.jvm.JvmStatic

/** Whether streams ask for Wi-Fi priority (a low-latency Wi-Fi lock, see NetworkLease). */
class NetworkSettings(private val priority: Boolean) {
    fun priority() = priority

    fun save(context: Context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean("priority", priority).apply()
    }

    companion object {
        private const val FILE = "network"

        @JvmStatic fun load(context: Context) =
            NetworkSettings(context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean("priority", false))
    }
}
