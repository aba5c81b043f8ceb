package net.renvezo.homepodbridge.startup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.UserManager

/**
 * Holds SystemUI's start-up work until the user has unlocked the device for the first time since
 * boot, when credential-encrypted storage becomes available; runs it at once if already unlocked.
 */
class FirstUnlockGate {
    private var waiting: BroadcastReceiver? = null

    fun run(context: Context, block: () -> Unit) {
        if (context.getSystemService(UserManager::class.java)!!.isUserUnlocked) {
            block()
            return
        }
        // ACTION_USER_UNLOCKED is delivered on the main thread; the receiver goes after one run.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                if (waiting !== this) return
                waiting = null
                context.unregisterReceiver(this)
                block()
            }
        }
        waiting = receiver
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_USER_UNLOCKED), Context.RECEIVER_NOT_EXPORTED)
    }
}
