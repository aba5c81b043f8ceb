/*
 * Hooks SystemUI's volume dialog controller and, where present, its volume panel reducer. This
 * lets an active SystemVolumeEndpoint take over music-volume changes, rename and remember remote
 * sessions, and rewrite icon actions and state. Every hook returns without effect while active is
 * null, so setting that field switches the behaviour on. available becomes true only after both
 * controller hooks are in place. The reducer is optional, and any throwable during install is
 * logged and skips the remaining steps.
 */
package net.renvezo.homepodbridge

import android.media.AudioManager
import android.util.Log
import net.renvezo.homepodbridge.compat.VolumeUiSymbols
import net.renvezo.homepodbridge.hook.HookCallback
import net.renvezo.homepodbridge.hook.Hooks

object SystemVolumeUi {
    @JvmField
    @Volatile
    var available = false
    @JvmField
    @Volatile
    internal var active: SystemVolumeEndpoint? = null

    @JvmStatic
    fun install(loader: ClassLoader?) {
        try {
            val controller = VolumeUiSymbols.findClass("com.android.systemui.volume.VolumeDialogControllerImpl", loader)
            VolumeUiSymbols.findAndHookMethod(controller, "onVolumeChangedW",
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                object : HookCallback() {
                    override fun beforeHookedMethod(param: HookCallback.MethodHookParam) {
                        val endpoint = active ?: return
                        // Only music-stream changes reach the endpoint; when it reports handling
                        // one, the hooked call's result is set to false.
                        if (param.args[0] as Int? != AudioManager.STREAM_MUSIC) return
                        if (endpoint.redirectLocalUi(param.thisObject ?: return, param.args[1] as Int)) {
                            param.setResult(false)
                        }
                    }
                })
            VolumeUiSymbols.hookAllMethods(
                VolumeUiSymbols.findClass("com.android.systemui.volume.VolumeDialogControllerImpl\$MediaSessionsCallbacks", loader),
                "onRemoteUpdate",
                object : HookCallback() {
                    override fun beforeHookedMethod(param: HookCallback.MethodHookParam) {
                        val endpoint = active ?: return
                        // Only three-argument onRemoteUpdate calls are touched; the second
                        // argument is replaced before the original runs whenever receiverNameFor
                        // returns a non-null value.
                        if (param.args.size == 3) {
                            endpoint.receiverNameFor(param.args[0])?.let { param.args[1] = it }
                        }
                    }

                    override fun afterHookedMethod(param: HookCallback.MethodHookParam) {
                        val endpoint = active ?: return
                        // The remote stream is remembered only after an update that did not throw.
                        if (param.args.size == 3 && !param.hasThrowable()) {
                            endpoint.rememberRemoteStream(param.thisObject, param.args[0])
                        }
                    }
                })
            // Set before the reducer step, so a failure there still leaves it true.
            available = true
            val volumeReducer = VolumeUiSymbols.findClassIfExists(
                "com.android.systemui.volume.reducer.VolumePanelReducer", loader)
            if (volumeReducer != null) {
                VolumeUiSymbols.hookAllMethods(volumeReducer, "reduce",
                    object : HookCallback() {
                        override fun beforeHookedMethod(param: HookCallback.MethodHookParam) {
                            val endpoint = active ?: return
                            if (param.args.size == 2) {
                                // A non-null result from handleIconAction becomes the reducer's
                                // result.
                                endpoint.handleIconAction(param.args[0], param.args[1])?.let {
                                    param.setResult(it)
                                }
                            }
                        }

                        override fun afterHookedMethod(param: HookCallback.MethodHookParam) {
                            val endpoint = active ?: return
                            if (!param.hasThrowable()) {
                                // Every reduce result that completed without throwing is passed
                                // through enableIconState.
                                param.setResult(endpoint.enableIconState(param.result))
                            }
                        }
                    })
                Log.i("HomePodBridgeUi", "Volume reducer integration loaded")
            }
        } catch (error: Throwable) {
            Hooks.log("HomePod Bridge: remote volume panel unavailable (${error.javaClass.simpleName})")
        }
    }
}
