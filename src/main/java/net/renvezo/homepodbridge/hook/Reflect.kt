/*
 * Wraps Java reflection for the hook layer: it loads classes by name, hooks declared methods found
 * by walking up the superclass chain, reads static fields, and calls methods or constructors
 * picked from the runtime types of their arguments. Calls go through best, which gathers
 * candidates by name and staticness, ranks them with score and caches the winner; invoke then runs
 * it and rewraps reflective failures as IllegalStateException. Fields and methods that are found
 * are cached in two concurrent maps shared by all callers.
 */
package net.renvezo.homepodbridge.hook

import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

object Reflect {

    private data class FieldKey(val owner: Class<*>, val name: String)
    /**
     * Staticness is part of the key so static and instance lookups of the same name and argument
     * types get separate entries.
     */
    private data class MethodKey(
        val owner: Class<*>,
        val name: String,
        val args: List<Class<*>>,
        val statik: Boolean
    )

    private val fields = ConcurrentHashMap<FieldKey, Field>()
    private val methods = ConcurrentHashMap<MethodKey, Executable>()

    /**
     * Passing false means static initializers do not run just because the class is looked up.
     */
    fun findClass(name: String, loader: ClassLoader?): Class<*> =
        Class.forName(name, false, loader)

    fun findClassIfExists(name: String, loader: ClassLoader?): Class<*>? =
        try {
            findClass(name, loader)
        } catch (_: ClassNotFoundException) {
            null
        }

    @JvmStatic
    fun findAndHookMethod(owner: Class<*>, name: String, vararg parameters: Any?): HookCallback.Unhook {
        // The last vararg must be the callback and every earlier one is a parameter type, given as
        // a Class or as a class name resolved through the owner's loader; any other kind of value
        // fails the String cast.
        val callback = parameters.lastOrNull() as? HookCallback
            ?: throw IllegalArgumentException("Hook callback required")
        val params = Array(parameters.size - 1) { index ->
            when (val type = parameters[index]) {
                is Class<*> -> type
                else -> findClass(type as String, owner.classLoader)
            }
        }

        // The search starts at owner and goes up through superclasses, so a subclass's
        // exact-signature declaration wins over an inherited one; interfaces are not searched.
        var current: Class<*>? = owner
        while (current != null) {
            try {
                val method = current.getDeclaredMethod(name, *params).apply { isAccessible = true }
                return Hooks.hook(method, callback)
            } catch (_: NoSuchMethodException) {
                current = current.superclass
            }
        }
        error("Method not found: ${owner.name}.$name${params.contentToString()}")
    }

    private fun field(target: Any, name: String): Field {
        // A Class target means looking up that class's own fields, as for statics; any other
        // object uses its runtime class.
        val owner = if (target is Class<*>) target else target.javaClass
        // Only found fields are stored; the error thrown inside the mapping function stores
        // nothing, so a missing field is searched again on every call.
        return fields.computeIfAbsent(FieldKey(owner, name)) { key ->
            var current: Class<*>? = key.owner
            while (current != null) {
                try {
                    return@computeIfAbsent current.getDeclaredField(name).apply { isAccessible = true }
                } catch (_: NoSuchFieldException) {
                    current = current.superclass
                }
            }
            error("Field not found: ${key.owner.name}.$name")
        }
    }

    /**
     * Reading with a null receiver requires the field to be static.
     */
    fun getStaticIntField(type: Class<*>, name: String): Int = field(type, name).getInt(null)

    @JvmStatic
    fun callMethod(receiver: Any?, name: String, vararg args: Any?): Any? {
        requireNotNull(receiver)
        val executable = best(receiver.javaClass, name, args, statik = false)
        return invoke(executable, receiver, args)
    }

    @JvmStatic
    fun callStaticMethod(owner: Class<*>, name: String, vararg args: Any?): Any? {
        val executable = best(owner, name, args, statik = true)
        return invoke(executable, null, args)
    }

    @JvmStatic
    fun newInstance(owner: Class<*>, vararg args: Any?): Any {
        // The CONSTRUCTOR sentinel makes best consider only the owner's declared constructors.
        val executable = best(owner, CONSTRUCTOR, args, statik = false)
        return requireNotNull(invoke(executable, null, args))
    }

    private fun invoke(executable: Executable, receiver: Any?, arguments: Array<out Any?>): Any? =
        try {
            when (executable) {
                is Method -> executable.invoke(receiver, *arguments)
                else -> (executable as Constructor<*>).newInstance(*arguments)
            }
        } catch (e: InvocationTargetException) {
            // The target's own exception becomes the cause, so callers see what the invoked code
            // threw rather than the reflection wrapper.
            throw IllegalStateException("Invocation failed: $executable", e.cause)
        } catch (e: ReflectiveOperationException) {
            throw IllegalStateException(e)
        }

    // Picks the lowest-scoring candidate; results are cached by owner, name, argument types and staticness.
    private fun best(
        owner: Class<*>,
        name: String,
        arguments: Array<out Any?>,
        statik: Boolean
    ): Executable {
        // A null argument is keyed as Void, so calls passing null and calls passing a value in
        // that position are cached as different entries.
        val argumentTypes = arguments.map { it?.javaClass ?: Void::class.java }
        return methods.computeIfAbsent(MethodKey(owner, name, argumentTypes, statik)) {
            var best: Executable? = null
            var bestScore = Int.MAX_VALUE
            // Because only a strictly lower score replaces the current pick, on a tie the first
            // candidate found is kept, which is the one declared lowest in the class chain.
            fun consider(executable: Executable) {
                val score = score(executable.parameterTypes, arguments)
                if (score < bestScore) {
                    best = executable
                    bestScore = score
                }
            }
            if (name == CONSTRUCTOR) {
                owner.declaredConstructors.forEach { consider(it) }
            } else {
                var current: Class<*>? = owner
                while (current != null) {
                    current.declaredMethods
                        .filter { it.name == name && Modifier.isStatic(it.modifiers) == statik }
                        .forEach(::consider)
                    current = current.superclass
                }
                // This fallback runs only if the superclass walk found nothing, and it also covers
                // public methods that Class.getMethods reports from interfaces.
                if (best == null) {
                    owner.methods
                        .filter { it.name == name && Modifier.isStatic(it.modifiers) == statik }
                        .forEach(::consider)
                }
            }
            val selected = best ?: throw NoSuchMethodError("No matching method: ${owner.name}.$name$argumentTypes")
            selected.isAccessible = true
            selected
        }
    }

    /**
     * Runtime arguments are always boxed, so an int parameter must be compared as Integer; an
     * Integer argument for an int parameter then counts as exact and adds 0.
     */
    private fun boxed(type: Class<*>): Class<*> = when (type) {
        java.lang.Boolean.TYPE -> java.lang.Boolean::class.java
        java.lang.Byte.TYPE -> java.lang.Byte::class.java
        java.lang.Short.TYPE -> java.lang.Short::class.java
        java.lang.Character.TYPE -> java.lang.Character::class.java
        java.lang.Integer.TYPE -> java.lang.Integer::class.java
        java.lang.Long.TYPE -> java.lang.Long::class.java
        java.lang.Float.TYPE -> java.lang.Float::class.java
        java.lang.Double.TYPE -> java.lang.Double::class.java
        else -> if (type.isPrimitive) Void::class.java else type
    }

    // Lower is a closer match; Int.MAX_VALUE means the arguments do not fit.
    private fun score(parameters: Array<Class<*>>, arguments: Array<out Any?>): Int {
        // Arity must match exactly, and varargs arrays are not expanded.
        if (parameters.size != arguments.size) return Int.MAX_VALUE
        var score = 0
        for (index in arguments.indices) {
            val parameter = parameters[index]
            val argument = arguments[index]
            if (argument == null) {
                // Null fits any reference parameter at a cost of 8, worse than any assignable fit.
                if (parameter.isPrimitive) return Int.MAX_VALUE else score += 8
                continue
            }
            val argumentType = argument.javaClass
            if (boxed(parameter) == argumentType) continue
            if (parameter.isAssignableFrom(argumentType)) {
                // For a String argument, a String parameter adds 0, CharSequence adds 2 and Object
                // adds 6, so the most specific overload wins.
                score += if (parameter == Any::class.java) 6 else 2
                continue
            }
            val argumentRank = numericRank(argumentType)
            val parameterRank = numericRank(boxed(parameter))
            // Numeric widening is accepted only into a primitive parameter: an Integer argument
            // for a long parameter adds 3 - 2 + 1 = 2, while one for a short parameter is rejected
            // because rank 1 is below 2.
            if (!parameter.isPrimitive || argumentRank < 0 || parameterRank < argumentRank) {
                return Int.MAX_VALUE
            }
            score += parameterRank - argumentRank + 1
        }
        return score
    }

    /**
     * Ranks run in widening order, and Character and Boolean get -1, so they never widen.
     */
    private fun numericRank(type: Class<*>): Int = when (type) {
        java.lang.Byte::class.java -> 0
        java.lang.Short::class.java -> 1
        java.lang.Integer::class.java -> 2
        java.lang.Long::class.java -> 3
        java.lang.Float::class.java -> 4
        java.lang.Double::class.java -> 5
        else -> -1
    }

    private const val CONSTRUCTOR = "<init>"
}
