// Stand-in for the Xposed framework's API (libxposed API 102, io.github.libxposed.api), which no
// registry here serves. Written from this project's callers, with only the members they use; the
// framework (on a device LSPosed or another libxposed host, here a test) implements it.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;
import java.lang.reflect.Executable;
import java.util.List;

/** What a module can ask of the framework that loaded it. */
public interface XposedInterface {
    /** The API version the framework implements. */
    int getApiVersion();

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);

    /** Starts a hook on a method or constructor; the hook is placed by HookBuilder.intercept. */
    HookBuilder hook(Executable origin);

    /** The module's own application info, as installed. */
    ApplicationInfo getModuleApplicationInfo();

    /** Stops delivering this module's callbacks. */
    void detach();

    /** How an exception thrown by a hooker is handled. */
    enum ExceptionMode {
        /** A hooker's exception reaches the caller of the hooked method. */
        PASSTHROUGH,
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        /** Places the hook: every later call of the executable goes through the hooker. */
        HookHandle intercept(Hooker hooker);
    }

    /** Runs in place of the hooked executable; calls chain.proceed to run the original. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One call of a hooked executable. */
    interface Chain {
        Executable getExecutable();

        /** The receiver, or null for a static method or a constructor not yet run. */
        Object getThisObject();

        List<Object> getArgs();

        /** Runs the rest of the chain (later hookers, then the original) with the call's arguments. */
        Object proceed() throws Throwable;

        /** Runs the rest of the chain with these arguments in place of the call's. */
        Object proceed(Object... args) throws Throwable;
    }

    /** A placed hook. */
    interface HookHandle {
        void unhook();
    }
}
