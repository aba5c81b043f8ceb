package net.renvezo.homepodbridge

import android.content.Context
import android.media.MediaRoute2Info
import android.media.RoutingSessionInfo
import android.net.Uri
import android.os.Bundle
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import net.renvezo.homepodbridge.hook.HookCallback
import net.renvezo.homepodbridge.hook.Hooks
import net.renvezo.homepodbridge.hook.Reflect

/**
 * Runs inside SystemUI. Hooks route transfer in the output switcher: a transfer to one of the
 * bridge's routes becomes a "select" (with the source package and the route's id) to the app's
 * SystemBridgeProvider in place of the platform's transfer; a transfer elsewhere after one ends
 * the bridge with "stop" and goes on as usual.
 */
object SystemRouteTransfer {
    @Volatile var context: Context? = null
    @Volatile private var selected = false
    // Provider calls leave the hooked (often main) thread; readyForHotReload waits for them.
    private val calls = Executors.newSingleThreadExecutor { Thread(it, "HomePod-route") }
    private val pending = AtomicInteger()

    fun install(type: Class<*>) {
        val transfer = object : HookCallback() {
            override fun beforeHookedMethod(param: MethodHookParam) {
                val context = context ?: return
                val route = param.args.firstOrNull { it is MediaRoute2Info } as MediaRoute2Info? ?: return
                if (!bridgeRoute(route)) {
                    if (selected) {
                        selected = false
                        send(context, "stop", null)
                    }
                    return
                }
                // The source is the session's client, else the package argument (a String after a
                // session names the transfer's initiator instead), else the router's own client.
                val source = (param.args.firstOrNull { it is RoutingSessionInfo } as RoutingSessionInfo?)?.clientPackageName
                    ?: param.args.firstOrNull { it is String } as String?
                    ?: runCatching { Reflect.callMethod(param.thisObject, "getClientPackageName") as String? }.getOrNull()
                if (source.isNullOrEmpty()) return
                selected = true
                send(context, "select", Bundle().apply {
                    putString("source", source)
                    putString("route", route.originalId)
                })
                param.setResult(null)
            }
        }
        Hooks.hookAllMethods(type, "transfer", transfer)
        Hooks.hookAllMethods(type, "transferTo", transfer)
    }

    /** True while no provider call is waiting to be sent. */
    fun readyForHotReload(): Boolean = pending.get() == 0

    private fun bridgeRoute(route: MediaRoute2Info): Boolean =
        route.originalId.startsWith("homepod-") && HomePodRoutes.FEATURE in route.features

    private fun send(context: Context, method: String, extras: Bundle?) {
        pending.incrementAndGet()
        calls.execute {
            try {
                context.contentResolver.call(Uri.parse("content://${RootProtocol.AUTHORITY}"), method, null, extras)
            } catch (error: Exception) {
                Hooks.log("HomePod Bridge: route $method refused (${error.javaClass.simpleName})")
            } finally {
                pending.decrementAndGet()
            }
        }
    }
}
