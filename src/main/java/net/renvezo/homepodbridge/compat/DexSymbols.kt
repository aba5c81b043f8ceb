package net.renvezo.homepodbridge.compat

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * Resolves SystemUI class and member names through the symbol profile DexKitConfig describes.
 * The shipped profile maps no names (DexKitProvider sends none), so every name is used as it
 * is, as in a process that has no profile, such as a root app_process.
 */
object DexSymbols {
    // The app's profile provider: "status" answers whether the profile fits the running SystemUI,
    // and /ready is notified when it answers.
    private val ready = Uri.parse("content://${DexKitConfig.MODULE_ID}.dexkit/ready")
    @Volatile private var prepared = false
    private var observer: Pair<Context, ContentObserver>? = null

    /**
     * Runs block once the symbol profile is prepared for the running SystemUI: at once when the
     * provider says so, else (also when the provider cannot be reached) on the first notification
     * of /ready after which it does. reload drops what an earlier instance of the module in this
     * process learnt, so the status is asked afresh. Called on the main thread.
     */
    fun whenPrepared(context: Context, reload: Boolean = false, block: () -> Unit) {
        if (reload) prepared = false
        detachObserver()
        if (prepared || prepare(context)) {
            block()
            return
        }
        val waiting = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                if (observer?.second !== this || !prepare(context)) return
                detachObserver()
                block()
            }
        }
        context.contentResolver.registerContentObserver(ready, false, waiting)
        observer = context to waiting
    }

    /** Stops waiting for the profile; the pending block never runs. */
    fun detachObserver() {
        val (context, waiting) = observer ?: return
        observer = null
        context.contentResolver.unregisterContentObserver(waiting)
    }

    private fun prepare(context: Context): Boolean {
        val status = try {
            context.contentResolver.call(ready, "status", null, null)
        } catch (_: RuntimeException) {
            null
        } ?: return false
        if (status.getInt("schema") != DexKitConfig.SCHEMA ||
            status.getString("profile") != DexKitConfig.PROFILE_HASH ||
            !status.getBoolean("prepared")
        ) return false
        prepared = true
        return true
    }

    fun findClass(name: String): Class<*> = Class.forName(name)

    /** Throws ClassNotFoundException when the class is absent. */
    fun findClass(name: String, initialize: Boolean, loader: ClassLoader?): Class<*> =
        Class.forName(name, initialize, loader)

    /**
     * A profile names a method by its owner, name and arity, so overloads with equal arity share
     * one resolved name; the shipped profile renames none.
     */
    fun invocationName(owner: Class<*>, name: String, arity: Int): String = name
}
