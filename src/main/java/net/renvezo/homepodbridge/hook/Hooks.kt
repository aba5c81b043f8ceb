/*
 * Holds the hook framework handle and installs hooks whose callbacks run under a read lock, so
 * tryRetire can turn every installed hook into pass-through once no callback is running. attach
 * must run before hook or hookAllMethods, which throw otherwise. log calls made before attach are
 * dropped.
 */
package net.renvezo.homepodbridge.hook

import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Executable
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import net.renvezo.homepodbridge.compat.compatibleName

object Hooks {
    @Volatile private var framework: XposedInterface? = null

    @Volatile private var retired = false
    private val calls = ReentrantReadWriteLock()

    /**
     * Returns false at once if any hooked call holds the read lock, or if save returns false.
     * retired becomes true only after save succeeds while the write lock is held, so no callback
     * starts afterwards.
     */
    fun tryRetire(save: () -> Boolean): Boolean {
        val write = calls.writeLock()
        if (!write.tryLock()) return false
        try {
            if (!save()) return false
            retired = true
        } finally {
            write.unlock()
        }
        return true
    }

    @JvmStatic
    fun attach(api: XposedInterface) {
        // A version below 102 throws before framework is assigned, leaving any earlier handle in
        // place.
        if (api.apiVersion < 102) error("libxposed API 102 required")
        framework = api
        api.log(android.util.Log.INFO, "HomePodBridge", "libxposed API 102 attached")
    }

    private fun api(): XposedInterface = framework
        ?: error("Modern hook framework not attached")

    @JvmStatic
    fun hook(method: Executable, callback: HookCallback): HookCallback.Unhook =
        api().hook(method)
            .setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
            .intercept { chain ->
                // Once retired, calls go straight to the original method.
                if (retired) return@intercept chain.proceed()
                calls.readLock().withLock {
                    // Checked again under the lock because tryRetire may have completed between
                    // the first check and acquiring the read lock.
                    if (retired) chain.proceed() else callback.intercept(chain)
                }
            }
            .let(HookCallback::Unhook)

    @JvmStatic
    fun hookAllMethods(type: Class<*>, name: String?, callback: HookCallback): Set<HookCallback.Unhook> =
        mutableSetOf<HookCallback.Unhook>().also { hooks ->
            try {
                // Methods are chosen by comparing compatibleName with name. If hooking any of them
                // throws, the hooks already made are removed before the error propagates.
                type.declaredMethods
                    .filter { it.compatibleName() == name }
                    .forEach { hooks += hook(it, callback) }
            } catch (error: Throwable) {
                hooks.forEach { it.unhook() }
                throw error
            }
        }

    @JvmStatic fun log(message: String) {
        framework?.log(android.util.Log.INFO, "HomePodBridge", message)
    }

    @JvmStatic fun log(error: Throwable) {
        framework?.log(android.util.Log.ERROR, "HomePodBridge", error.toString(), error)
    }
}
