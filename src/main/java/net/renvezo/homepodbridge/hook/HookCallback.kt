/*
 * Adapts an interceptor-style hook chain to before/after callbacks. intercept copies the call into
 * a MethodHookParam and runs beforeHookedMethod. Unless skip is set, it then calls the original
 * with the possibly edited args. Finally it runs afterHookedMethod and either rethrows the param's
 * throwable or returns its result. A failing before callback is logged and its changes to skip,
 * result and throwable are dropped. A failing after callback is logged and the outcome reverts to
 * what it was before that callback ran.
 */
package net.renvezo.homepodbridge.hook

import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Executable

abstract class HookCallback {
    class Unhook internal constructor(private val handle: XposedInterface.HookHandle) {
        fun unhook() = handle.unhook()
    }

    class MethodHookParam {
        @JvmField var method: Executable? = null
        @JvmField var thisObject: Any? = null
        @JvmField var args: Array<Any?> = emptyArray()
        @JvmField var result: Any? = null
        @JvmField var throwable: Throwable? = null
        /**
         * Set by setResult or setThrowable inside beforeHookedMethod, so intercept does not call
         * the original.
         */
        @JvmField var skip = false

        fun getResult(): Any? = result

        fun getThrowable(): Throwable? = throwable

        fun hasThrowable(): Boolean = throwable != null

        /** Replaces the result and skips the original method. */
        fun setResult(value: Any?) {
            result = value
            throwable = null
            skip = true
        }

        /** Replaces the outcome with [value] and skips the original method. */
        fun setThrowable(value: Throwable?) {
            throwable = value
            result = null
            skip = true
        }
    }

    @Throws(Throwable::class)
    protected open fun beforeHookedMethod(param: MethodHookParam) {}

    @Throws(Throwable::class)
    protected open fun afterHookedMethod(param: MethodHookParam) {}

    @Throws(Throwable::class)
    fun intercept(chain: XposedInterface.Chain): Any? {
        val param = MethodHookParam().apply {
            method = chain.executable
            thisObject = chain.thisObject
            // Copied into an array so beforeHookedMethod can replace the arguments later passed to
            // proceed.
            args = chain.args.toTypedArray()
        }
        try {
            beforeHookedMethod(param)
        } catch (error: Throwable) {
            Hooks.log(error)
            param.skip = false
            param.result = null
            param.throwable = null
        }
        if (!param.skip) {
            runCatching {
                param.result = chain.proceed(*param.args)
            }.onFailure { param.throwable = it }
        }
        // Snapshot of the outcome, restored if afterHookedMethod throws partway through.
        val result = param.result
        val throwable = param.throwable
        try {
            afterHookedMethod(param)
        } catch (error: Throwable) {
            Hooks.log(error)
            param.result = result
            param.throwable = throwable
        }
        param.throwable?.let { throw it }
        return param.result
    }
}
