/*
 * Thin wrappers that let hook code name classes, methods and fields in the usual way while the
 * lookup goes through DexSymbols and the compatible* extensions. Hooking and reflective calls are
 * handed to Hooks and Reflect. Field reads search the superclass chain, and method hooks look only
 * at the owner's own declared methods.
 */
package net.renvezo.homepodbridge.compat

import java.lang.reflect.Field
import net.renvezo.homepodbridge.hook.HookCallback
import net.renvezo.homepodbridge.hook.Hooks
import net.renvezo.homepodbridge.hook.Reflect

// Reflection helpers that resolve member names through DexSymbols: exact-signature
// lookup for hooks, hierarchy-walking field reads and name-matched hookAllMethods.
object VolumeUiSymbols {
    fun findClass(name: String, loader: ClassLoader?): Class<*> =
        DexSymbols.findClass(name, false, loader)

    fun findClassIfExists(name: String, loader: ClassLoader?): Class<*>? =
        try { findClass(name, loader) } catch (_: ClassNotFoundException) { null }

    /**
     * The last vararg must be the HookCallback and every earlier one a Class, or the casts throw
     * ClassCastException. For example, (c, "m", Int::class.java, cb) hooks the declared overload
     * m(int).
     */
    fun findAndHookMethod(owner: Class<*>, name: String, vararg args: Any?): HookCallback.Unhook {
        val callback = args.last() as HookCallback
        val parameterTypes = args.dropLast(1).map { it as Class<*> }.toTypedArray()
        val method = owner.compatibleDeclaredMethod(name, *parameterTypes)
        // Declared methods may be non-public, so access checks are lifted before the method is
        // handed to Hooks.
        method.isAccessible = true
        return Hooks.hook(method, callback)
    }

    /**
     * Only methods declared directly on owner are considered. Every overload whose compatibleName
     * matches gets the same callback, and the set is empty when none match.
     */
    fun hookAllMethods(
        owner: Class<*>,
        name: String,
        callback: HookCallback,
    ): Set<HookCallback.Unhook> =
        owner.declaredMethods
            .filter { it.compatibleName() == name }
            .mapTo(LinkedHashSet()) { Hooks.hook(it, callback) }

    /**
     * The first class from owner upward that declares the field wins, so a subclass field shadows
     * a superclass one. A null owner or an exhausted chain ends in NoSuchFieldException carrying
     * the requested name.
     */
    private fun field(owner: Class<*>?, name: String): Field {
        var current = owner
        while (current != null) {
            try {
                return current.compatibleDeclaredField(name).apply { isAccessible = true }
            } catch (_: NoSuchFieldException) {
                current = current.superclass
            }
        }
        throw NoSuchFieldException(name)
    }
    /**
     * owner must be non-null because the !! throws NullPointerException. The search starts at
     * owner's runtime class.
     */
    fun getObjectField(owner: Any?, name: String): Any? = field(owner!!.javaClass, name).get(owner)
    fun getStaticObjectField(owner: Class<*>, name: String): Any? = field(owner, name).get(null)
    fun getStaticIntField(owner: Class<*>, name: String): Int = field(owner, name).getInt(null)

    /**
     * DexSymbols.invocationName receives the receiver's runtime class and the argument count, and
     * Reflect invokes whatever name it returns.
     */
    fun callMethod(owner: Any?, name: String, vararg args: Any?): Any? =
        Reflect.callMethod(owner!!, DexSymbols.invocationName(owner.javaClass, name, args.size), *args)
    /**
     * Constructors take no name, so no DexSymbols translation happens here.
     */
    fun newInstance(owner: Class<*>, vararg args: Any?): Any = Reflect.newInstance(owner, *args)
    fun callStaticMethod(owner: Class<*>, name: String, vararg args: Any?): Any? =
        Reflect.callStaticMethod(owner, DexSymbols.invocationName(owner, name, args.size), *args)
}
