package net.renvezo.homepodbridge

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.media.MediaRoute2Info
import android.media.MediaRouter2Manager
import android.media.RoutingSessionInfo
import android.os.Binder
import android.os.Process
import net.renvezo.homepodbridge.XposedHost.Companion.SYSTEM_UI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class VectorModuleTest {
    private val host = XposedHost(ApplicationInfo().apply { sourceDir = XposedHost.MODULE_APK })
    private val attach = Application::class.java.getDeclaredMethod("attach", Context::class.java)

    @Before fun phone() = XposedHost.systemUi()

    /** The README's example: the framework's part in SystemUI, printing what happened. */
    @Test fun frameworkLoadsTheModuleIntoSystemUi() {
        val module = host.load()
        module.onModuleLoaded(XposedHost.Param(SYSTEM_UI))
        module.onPackageReady(XposedHost.Param(SYSTEM_UI))
        println("Loaded ${module.javaClass.name}; hooks placed on: " +
            host.hooks.keys.joinToString { "${it.declaringClass.simpleName}.${it.name}" })
        host.call(attach, Application(), XposedHost.systemUiContext())
        Hosts.await { host.log.any { "bridge registered" in it } }
        // The bridge that answers the app now is SystemUI's: it has no capture open yet.
        ShadowBinder.setCallingUid(Process.myUid())
        assertNull(RootConnector.captureTiming(Binder()))
        println("Application.attach ran; module log: ${host.log}")

        val speaker = MediaRoute2Info.Builder("speaker", "Phone speaker").addFeature(MediaRoute2Info.FEATURE_LIVE_AUDIO).build()
        val bridge = MediaRoute2Info.Builder("homepod-kitchen", "Kitchen").addFeature("${RootProtocol.PACKAGE}.AIRPLAY")
            .setPackageName(RootProtocol.PACKAGE).build()
        val manager = routeManager(speaker, bridge)
        val session = RoutingSessionInfo.Builder("session", "com.example.player").addSelectedRoute("speaker").build()
        val available = MediaRouter2Manager::class.java.getMethod("getAvailableRoutes", RoutingSessionInfo::class.java)
        val routes = host.call(available, manager, session) as List<*>
        println("Routes com.example.player sees: ${routes.map { (it as MediaRoute2Info).id }}")
        assertEquals(listOf(speaker, bridge), routes)
    }

    @Test fun hotReloadHandsItsStateOnAndTheNextLoadRestoresIt() {
        val old = host.load()
        old.onModuleLoaded(XposedHost.Param(SYSTEM_UI))
        old.onPackageReady(XposedHost.Param(SYSTEM_UI))
        val context = XposedHost.systemUiContext()
        host.call(attach, Application(), context)
        Hosts.await { host.log.any { "bridge registered" in it } }
        val leaving = XposedHost.Param(SYSTEM_UI)
        assertTrue(old.onHotReloading(leaving))
        val saved = leaving.savedState as Array<*>
        assertEquals(context, saved[0])

        host.log.clear()
        val oldHooks = host.handles.toList()
        host.load().onHotReloaded(XposedHost.Param(SYSTEM_UI, saved, oldHooks))
        Hosts.await { host.log.any { "ONEUI_MODS_HOT_RELOAD" in it } }
        // The old instance's hooks are gone: each route method carries the new instance's hook only.
        assertTrue(host.hooks.values.all { it.size <= 1 })
        ShadowBinder.setCallingUid(Process.myUid())
        assertNull(RootConnector.captureTiming(Binder()))
    }

    /** The system's route manager holding these routes, as SystemUI's output switcher has it. */
    private fun routeManager(vararg routes: MediaRoute2Info): MediaRouter2Manager {
        val manager = MediaRouter2Manager::class.java.getDeclaredConstructor(Context::class.java)
            .apply { isAccessible = true }.newInstance(Hosts.context)
        @Suppress("UNCHECKED_CAST")
        val known = MediaRouter2Manager::class.java.getDeclaredField("mRoutes").apply { isAccessible = true }
            .get(manager) as MutableMap<String, MediaRoute2Info>
        routes.forEach { known[it.id] = it }
        return manager
    }
}
