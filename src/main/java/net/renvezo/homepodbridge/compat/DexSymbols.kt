package net.renvezo.homepodbridge.compat

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Resolves SystemUI class and member names through the symbol profile DexKitConfig describes.
 * The profile maps plain names to the names the installed SystemUI uses; a name the profile does
 * not map (and every name in a process that has no profile, such as a root app_process) is used
 * as it is.
 */
object DexSymbols {
    // Plain class name -> profile class name.
    @Volatile private var classes: Map<String, String> = emptyMap()
    // "plainOwner#name" for fields and "plainOwner#name/arity" for methods -> profile member name.
    @Volatile private var members: Map<String, String> = emptyMap()
    // The reverse of both maps, keyed by profile names.
    @Volatile private var plainClasses: Map<String, String> = emptyMap()
    @Volatile private var plainMembers: Map<String, String> = emptyMap()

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
        val symbols = status.getBundle("symbols") ?: Bundle.EMPTY
        load(symbols.keySet().associateWith { symbols.getString(it)!! })
        prepared = true
        return true
    }

    /** Takes a profile's entries: keys with '#' name members, the others classes. */
    internal fun load(symbols: Map<String, String>) {
        val (memberEntries, classEntries) = symbols.entries.partition { '#' in it.key }
        classes = classEntries.associate { it.key to it.value }
        plainClasses = classEntries.associate { it.value to it.key }
        members = memberEntries.associate { it.key to it.value }
        // Only methods are looked up backwards, by their profile owner, name and arity.
        plainMembers = memberEntries.filter { '/' in it.key }.associate { (key, value) ->
            val owner = key.substringBefore('#')
            val plain = key.substringAfter('#').substringBefore('/')
            "${className(owner)}#$value/${key.substringAfterLast('/')}" to plain
        }
    }

    internal fun className(plain: String): String = classes[plain] ?: plain

    internal fun plainClassName(type: Class<*>): String = plainClasses[type.name] ?: type.name

    internal fun fieldName(owner: Class<*>, name: String): String =
        members["${plainClassName(owner)}#$name"] ?: name

    internal fun plainMethodName(method: java.lang.reflect.Method): String =
        plainMembers["${method.declaringClass.name}#${method.name}/${method.parameterCount}"] ?: method.name

    fun findClass(name: String): Class<*> = Class.forName(className(name))

    /** Throws ClassNotFoundException when the class is absent. */
    fun findClass(name: String, initialize: Boolean, loader: ClassLoader?): Class<*> =
        Class.forName(className(name), initialize, loader)

    /** Overloads with equal arity share one resolved name. */
    fun invocationName(owner: Class<*>, name: String, arity: Int): String =
        members["${plainClassName(owner)}#$name/$arity"] ?: name
}
