/*
 * Wires a module into the SystemUI process. Once the SystemUI Application attaches and the
 * first-unlock gate opens, it gives the context to SystemRouteTransfer, installs the volume UI
 * when DexSymbols is prepared, and registers a SystemAudioBridge with a content provider.
 * Route-list hooks on MediaRouter2Manager merge the bridge's AirPlay routes into other apps'
 * results. The registration, host, hostLoader, recoveryState and volumePrepared fields carry state
 * across hot reload: onHotReloading tears down and saves [host, hostLoader], and onHotReloaded
 * unhooks the old handles and repeats the setup from that saved context.
 */
package net.renvezo.homepodbridge

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaRoute2Info
import android.media.RoutingSessionInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.util.concurrent.atomic.AtomicBoolean
import net.renvezo.homepodbridge.compat.DexSymbols
import net.renvezo.homepodbridge.hook.HookCallback
import net.renvezo.homepodbridge.hook.Hooks
import net.renvezo.homepodbridge.hook.Reflect
import net.renvezo.homepodbridge.startup.FirstUnlockGate

class VectorModule : XposedModule() {
    /**
     * Set only in onModuleLoaded; onPackageReady and onHotReloading do nothing unless it equals
     * SYSTEM_UI.
     */
    private var moduleProcessName: String? = null
    private var registration: BridgeRegistration? = null
    private var host: Context? = null
    private var hostLoader: ClassLoader? = null
    /**
     * Saved state from a hot reload, held until the reinstall finishes; while it is set and no
     * registration exists, a further hot reload forwards it unchanged.
     */
    private var recoveryState: Array<Any?>? = null
    /**
     * Hot reload is refused until the volume UI has been installed.
     */
    private var volumePrepared = false
    private val firstUnlock = FirstUnlockGate()
    private val main = Handler(Looper.getMainLooper())

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        if (!RootConnector.supportedOnPlatform) {
            detach()
            return
        }
        moduleProcessName = param.processName
        Hooks.attach(this)
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        if (!RootConnector.supportedOnPlatform || param.packageName != SYSTEM_UI || moduleProcessName != SYSTEM_UI || !param.isFirstPackage) return
        val loader = param.classLoader
        var unhook: HookCallback.Unhook? = null
        // The callback reads unhook only when it fires, after the assignment, and removes itself
        // on the first SystemUI attach, so setup runs once.
        unhook = Reflect.findAndHookMethod(Application::class.java, "attach", Context::class.java, object : HookCallback() {
            override fun afterHookedMethod(param: MethodHookParam) {
                val context = param.args[0] as? Context ?: return
                if (param.hasThrowable() || context.packageName != SYSTEM_UI) return
                unhook?.unhook()
                firstUnlock.run(context) {
                    SystemRouteTransfer.context = context
                    DexSymbols.whenPrepared(context) {
                        SystemVolumeUi.install(loader)
                        volumePrepared = true
                    }
                    // Registration failures are logged rather than thrown, so the hooked attach
                    // still completes.
                    runCatching { startRegistration(context, loader, SystemAudioBridge(context, moduleApplicationInfo.sourceDir)) }.onFailure(Hooks::log)
                }
            }
        })
        // Route hooks go in right away, without waiting for attach or unlock.
        installRouteHooks(loader)
    }

    override fun onHotReloading(param: XposedModuleInterface.HotReloadingParam): Boolean = if (moduleProcessName != SYSTEM_UI) false else MainThreadReload.run(main) {
        val currentRegistration = registration
        // Without a live registration, the reload is accepted only if an unfinished earlier reload
        // left recoveryState behind.
        if (currentRegistration == null) {
            val preserved = recoveryState ?: return@run false
            param.setSavedInstanceState(preserved)
            DexSymbols.detachObserver()
            recoveryState = null
            return@run true
        }
        // Refused while a registration attempt is in flight. The saved state is written only in
        // the innermost block, after readyForHotReload() returns true and both tryRetire calls run
        // their blocks.
        if (!volumePrepared || currentRegistration.registering.get() || !Hooks.tryRetire {
                SystemRouteTransfer.readyForHotReload() && currentRegistration.bridge.tryRetire {
                    param.setSavedInstanceState(arrayOf<Any?>(host, hostLoader))
                }
            }) return@run false
        // Teardown closes the receiver and pending retries, then clears the route-transfer context
        // and the DexSymbols observer.
        currentRegistration.close()
        registration = null
        SystemRouteTransfer.context = null
        DexSymbols.detachObserver()
        true
    }
    override fun onHotReloaded(param: XposedModuleInterface.HotReloadedParam) {
        // Any mismatch in the saved state (not an array, no Context first, or not SystemUI) throws
        // here.
        check(RootConnector.supportedOnPlatform)
        @Suppress("UNCHECKED_CAST")
        val preserved = requireNotNull(param.savedInstanceState as? Array<Any?>)
        val context = requireNotNull(preserved.getOrNull(0) as? Context)
        check(context.packageName == SYSTEM_UI && param.processName == SYSTEM_UI)
        onModuleLoaded(param)
        val installed = MainThreadReload.run(main) {
            recoveryState = preserved
            // Old hook handles are removed before reinstalling, so callbacks are not doubled.
            param.oldHookHandles.forEach(XposedInterface.HookHandle::unhook)
            DexSymbols.whenPrepared(context, true) {
                // If a later reload has replaced or cleared recoveryState, this stale callback
                // does nothing.
                if (recoveryState !== preserved) return@whenPrepared
                runCatching {
                    // The context's own loader is used; the saved hostLoader in preserved[1] is
                    // not read here.
                    val loader = context.classLoader!!
                    installRouteHooks(loader)
                    SystemVolumeUi.install(loader)
                    volumePrepared = true
                    SystemRouteTransfer.context = context
                    startRegistration(context, loader, SystemAudioBridge(context, moduleApplicationInfo.sourceDir)) {
                        Hooks.log("ONEUI_MODS_HOT_RELOAD package=net.renvezo.homepodbridge version=54 pid=${android.os.Process.myPid()}")
                    }
                    // Cleared only after every step succeeds; on failure it stays set, so
                    // onHotReloading can forward it.
                    recoveryState = null
                }.onFailure(Hooks::log)
            }
            true
        }
        check(installed) { "SystemUI main thread was unavailable" }
    }

    private fun startRegistration(context: Context, loader: ClassLoader, bridge: SystemAudioBridge, onRegistered: (() -> Unit)? = null) {
        val current = BridgeRegistration(context, bridge, onRegistered)
        // The receiver is registered before the first request, so REQUEST broadcasts can restart
        // registration.
        context.registerReceiver(current, IntentFilter(RootProtocol.REQUEST), Context.RECEIVER_EXPORTED)
        registration = current
        host = context
        hostLoader = loader
        current.request()
    }

    /**
     * Hands the bridge binder to the provider on a background thread, one attempt at a time, with
     * bounded retries.
     */
    private class BridgeRegistration(private val context: Context, val bridge: SystemAudioBridge, private var onRegistered: (() -> Unit)?) : BroadcastReceiver() {
        val registering = AtomicBoolean()
        private var lastRequest = 0L
        private val main = Handler(Looper.getMainLooper())
        private val retry = Runnable { request() }
        private var closed = false
        private var attempts = 0

        override fun onReceive(receiverContext: Context, intent: Intent) {
            val now = SystemClock.elapsedRealtime()
            // Throttles broadcasts: lastRequest moves only on accepted ones, so after 5000 ms a
            // broadcast at 5600 is dropped and one at 6100 is taken.
            if (now - lastRequest < 1_000) return
            lastRequest = now
            if (registering.get()) return
            // A broadcast restarts the retry budget.
            attempts = 0
            request()
        }

        fun request() {
            // closed stops new attempts, and compareAndSet rejects overlapping ones.
            if (closed || !registering.compareAndSet(false, true)) return
            main.removeCallbacks(retry)
            val attempt = ++attempts
            Thread {
                try {
                    val retryNeeded = try {
                        val extras = Bundle().apply { putBinder("bridge", bridge) }
                        context.contentResolver.call(Uri.parse("content://${RootProtocol.AUTHORITY}"), "register", null, extras)
                            ?: throw IllegalStateException("Provider did not register the bridge")
                        Hooks.log("HomePod Bridge: system audio bridge registered")
                        // Runs once, on the worker thread, after the first success.
                        onRegistered?.invoke()
                        onRegistered = null
                        false
                    } catch (error: Exception) {
                        Hooks.log("HomePod Bridge: system audio bridge unavailable (${error.javaClass.simpleName})")
                        // Failures 1 to 4 retry after attempt*500 ms (500, 1000, 1500, 2000); the
                        // fifth gives up until the next broadcast.
                        attempt < 5
                    }
                    if (retryNeeded) main.postDelayed(retry, attempt * 500L)
                } finally {
                    registering.set(false)
                }
            }.apply { name = "HomePod-register" }.start()
        }

        fun close() {
            closed = true
            main.removeCallbacks(retry)
            runCatching { context.unregisterReceiver(this) }.onFailure(Hooks::log)
        }
    }

    private fun installRouteHooks(loader: ClassLoader) {
        // Without MediaRouter2Manager nothing is hooked; the proxy class is optional.
        val routeManager = Reflect.findClassIfExists("android.media.MediaRouter2Manager", loader) ?: return
        SystemRouteTransfer.install(routeManager)
        Reflect.findClassIfExists("android.media.MediaRouter2\$ProxyMediaRouter2Impl", loader)?.let(SystemRouteTransfer::install)
        // Adds the bridge's AirPlay routes to the route lists returned for other client packages.
        val addBridge = object : HookCallback() {
            override fun afterHookedMethod(param: MethodHookParam) {
                @Suppress("UNCHECKED_CAST")
                val list = if (param.hasThrowable() || param.args.size != 1) null else param.result as? MutableList<Any>
                val clientPackage = param.args.getOrNull(0)?.let { value -> if (value is String) value else (value as? RoutingSessionInfo)?.clientPackageName } ?: return
                if (list == null || clientPackage.isEmpty() || "net.renvezo.homepodbridge" == clientPackage) return
                runCatching {
                    @Suppress("UNCHECKED_CAST")
                    val routes = Reflect.callMethod(param.thisObject, "getAllRoutes") as? MutableList<Any> ?: return
                    // Existing routes keep their order by id; AirPlay routes are appended only for
                    // new ids. Entries that are not MediaRoute2Info are dropped. If anything
                    // throws, the original result stays.
                    val byId = LinkedHashMap<String, Any?>()
                    list.forEach { route -> if (route is MediaRoute2Info) byId[route.id] = route }
                    routes.filterIsInstance<MediaRoute2Info>().filter { providerPackage(it) == "net.renvezo.homepodbridge" && "net.renvezo.homepodbridge.AIRPLAY" in it.features }.forEach { route -> byId.putIfAbsent(route.id, route) }
                    param.result = ArrayList(byId.values)
                }
            }
        }
        Hooks.hookAllMethods(routeManager, "getAvailableRoutes", addBridge)
        Hooks.hookAllMethods(routeManager, "getTransferableRoutes", addBridge)
    }

    companion object {
        private const val SYSTEM_UI = "com.android.systemui"

        @JvmStatic
        private fun providerPackage(route: MediaRoute2Info): String? = try {
            Reflect.callMethod(route, "getProviderPackageName") as String?
        } catch (_: NoSuchMethodError) {
            Reflect.callMethod(route, "getPackageName") as String?
        }
    }
}
