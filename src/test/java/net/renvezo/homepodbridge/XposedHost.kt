package net.renvezo.homepodbridge

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Process
import net.renvezo.homepodbridge.compat.DexKitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.io.File
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.URLClassLoader
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the Xposed framework's part in SystemUI: loads the module named in
 * META-INF/xposed/java_init.list in a class loader of its own (as a framework loads a module APK,
 * so a hot-reloaded instance has fresh statics), keeps the hooks it places, and runs a call of a
 * hooked executable through them. The API classes are shared with the module, as the framework's.
 */
class XposedHost(private val moduleInfo: ApplicationInfo) : XposedInterface {
    val log: MutableList<String> = CopyOnWriteArrayList()
    val hooks = LinkedHashMap<Executable, MutableList<XposedInterface.Hooker>>()
    val handles = mutableListOf<XposedInterface.HookHandle>()
    var detached = false

    fun load(): XposedModule {
        val entry = javaClass.classLoader!!.getResource("META-INF/xposed/java_init.list")!!.readText().trim()
        val loader = object : URLClassLoader(arrayOf(File("target/classes").toURI().toURL()), javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
                if (!name.startsWith(RootProtocol.PACKAGE)) return super.loadClass(name, resolve)
                findLoadedClass(name) ?: findClass(name)
            }
        }
        return (loader.loadClass(entry).getConstructor().newInstance() as XposedModule).also { it.attachFramework(this) }
    }

    /** Calls executable as its caller would: through every hook on it, then the original. */
    fun call(executable: Executable, thisObject: Any?, vararg args: Any?): Any? =
        Call(executable, thisObject, args.toList(), synchronized(hooks) { hooks[executable].orEmpty().toList() }, 0).proceed()

    private class Call(
        val method: Executable,
        val receiver: Any?,
        val arguments: List<Any?>,
        val hookers: List<XposedInterface.Hooker>,
        val index: Int,
    ) : XposedInterface.Chain {
        override fun getExecutable() = method
        override fun getThisObject() = receiver
        @Suppress("UNCHECKED_CAST")
        override fun getArgs() = arguments as List<Any>
        override fun proceed(): Any? = proceed(*arguments.toTypedArray())
        override fun proceed(vararg args: Any?): Any? {
            if (index < hookers.size) return hookers[index].intercept(Call(method, receiver, args.toList(), hookers, index + 1))
            method.isAccessible = true
            return try {
                if (method is Method) method.invoke(receiver, *args) else (method as Constructor<*>).newInstance(*args)
            } catch (error: InvocationTargetException) {
                throw error.targetException
            }
        }
    }

    override fun getApiVersion() = 102
    override fun log(priority: Int, tag: String, msg: String) { log += msg }
    override fun log(priority: Int, tag: String, msg: String, tr: Throwable) = log(priority, tag, "$msg: $tr")
    override fun getModuleApplicationInfo() = moduleInfo
    override fun detach() { detached = true }

    override fun hook(origin: Executable) = object : XposedInterface.HookBuilder {
        override fun setExceptionMode(mode: XposedInterface.ExceptionMode) = this
        override fun intercept(hooker: XposedInterface.Hooker): XposedInterface.HookHandle {
            synchronized(hooks) { hooks.getOrPut(origin) { mutableListOf() } += hooker }
            return XposedInterface.HookHandle { synchronized(hooks) { hooks[origin]?.remove(hooker) } }.also { handles += it }
        }
    }

    companion object {
        const val SYSTEM_UI = "com.android.systemui"
        const val SYSTEM_UI_UID = 10_077
        const val MODULE_APK = "/data/app/net.renvezo.homepodbridge/base.apk"

        /**
         * The phone's side: SystemUI installed (a version the symbol profile knows) and calling,
         * the app installed and signed as its APK, and the app's providers.
         */
        fun systemUi() {
            val packages = shadowOf(Hosts.context.packageManager)
            packages.installPackage(PackageInfo().apply {
                packageName = SYSTEM_UI
                longVersionCode = 36
                applicationInfo = ApplicationInfo().apply { packageName = SYSTEM_UI; uid = SYSTEM_UI_UID }
            })
            val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("c0ffee"))) }
            packages.setPackageArchiveInfo(MODULE_APK, PackageInfo().apply { signingInfo = signing })
            packages.installPackage(PackageInfo().apply {
                packageName = RootProtocol.PACKAGE
                signingInfo = signing
                applicationInfo = ApplicationInfo().apply { packageName = RootProtocol.PACKAGE; uid = Process.myUid() }
            })
            Robolectric.setupContentProvider(SystemBridgeProvider::class.java, RootProtocol.AUTHORITY)
            Robolectric.setupContentProvider(DexKitProvider::class.java, "${RootProtocol.PACKAGE}.dexkit")
            ShadowBinder.setCallingUid(SYSTEM_UI_UID)
        }

        /** SystemUI's application context as Application.attach receives it. */
        fun systemUiContext(): Context = object : ContextWrapper(Hosts.context) {
            override fun getPackageName() = SYSTEM_UI
            override fun getApplicationContext() = this
        }
    }

    /** The framework's parameters for the module's callbacks. */
    class Param(
        private val process: String,
        private val saved: Any? = null,
        private val oldHooks: List<XposedInterface.HookHandle> = emptyList(),
    ) : XposedModuleInterface.PackageReadyParam, XposedModuleInterface.HotReloadingParam, XposedModuleInterface.HotReloadedParam {
        var savedState: Any? = null
        override fun getProcessName() = process
        override fun getPackageName() = process
        override fun isFirstPackage() = true
        override fun getClassLoader(): ClassLoader = javaClass.classLoader!!
        override fun setSavedInstanceState(state: Any?) { savedState = state }
        override fun getSavedInstanceState() = saved
        override fun getOldHookHandles() = oldHooks
    }
}
