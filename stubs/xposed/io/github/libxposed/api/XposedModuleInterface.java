// Stand-in for the Xposed framework's API (libxposed API 102): see XposedInterface.java.
package io.github.libxposed.api;

import java.util.List;

/** The callbacks a framework delivers to a module, with their parameters. */
public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        /** The process the module was loaded into. */
        String getProcessName();
    }

    interface PackageReadyParam {
        String getPackageName();

        /** Whether this package is the first one loaded in its process. */
        boolean isFirstPackage();

        ClassLoader getClassLoader();
    }

    interface HotReloadingParam {
        /** State handed to the next instance of the module, read back by HotReloadedParam. */
        void setSavedInstanceState(Object state);
    }

    /** The new instance of a hot-reloaded module is loaded with this in place of ModuleLoadedParam. */
    interface HotReloadedParam extends ModuleLoadedParam {
        Object getSavedInstanceState();

        /** The hooks the previous instance placed, still in force. */
        List<XposedInterface.HookHandle> getOldHookHandles();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {}

    default void onPackageReady(PackageReadyParam param) {}

    /** Returns whether the module agrees to be replaced now. */
    default boolean onHotReloading(HotReloadingParam param) {
        return false;
    }

    default void onHotReloaded(HotReloadedParam param) {}
}
