// Stand-in for the Xposed framework's API (libxposed API 102): see XposedInterface.java.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;
import java.lang.reflect.Executable;

/**
 * A module's entry class extends this and is named in META-INF/xposed/java_init.list. The
 * framework constructs it with no arguments, attaches itself, then delivers the callbacks; the
 * module reaches the framework through its own XposedInterface members.
 */
public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private XposedInterface base;

    /** Called by the framework once, before any callback. */
    public final void attachFramework(XposedInterface framework) {
        base = framework;
    }

    @Override
    public final int getApiVersion() {
        return base.getApiVersion();
    }

    @Override
    public final void log(int priority, String tag, String msg) {
        base.log(priority, tag, msg);
    }

    @Override
    public final void log(int priority, String tag, String msg, Throwable tr) {
        base.log(priority, tag, msg, tr);
    }

    @Override
    public final HookBuilder hook(Executable origin) {
        return base.hook(origin);
    }

    @Override
    public final ApplicationInfo getModuleApplicationInfo() {
        return base.getModuleApplicationInfo();
    }

    @Override
    public final void detach() {
        base.detach();
    }
}
