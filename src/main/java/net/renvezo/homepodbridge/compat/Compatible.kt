@file:JvmName("Compatible")

package net.renvezo.homepodbridge.compat

import java.lang.reflect.Field
import java.lang.reflect.Method

// Reflection through DexSymbols: method names are resolved through the symbol profile before the
// lookup. The shipped profile renames nothing, so field and class names are the plain ones. The
// plain forms take the owner first and do the same as the extension forms.

/** A public method of the class or its supertypes. */
fun Class<*>.compatibleMethod(name: String, vararg parameterTypes: Class<*>?): Method =
    getMethod(DexSymbols.invocationName(this, name, parameterTypes.size), *parameterTypes)

@JvmName("compatibleMethodOf")
fun compatibleMethod(owner: Class<*>, name: String, vararg parameterTypes: Class<*>?): Method =
    owner.compatibleMethod(name, *parameterTypes)

/** A method declared by the class itself, of any visibility. */
fun Class<*>.compatibleDeclaredMethod(name: String, vararg parameterTypes: Class<*>?): Method =
    getDeclaredMethod(DexSymbols.invocationName(this, name, parameterTypes.size), *parameterTypes)

/** A public field of the class or its supertypes. */
fun Class<*>.compatibleField(name: String): Field = getField(name)

@JvmName("compatibleFieldOf")
fun compatibleField(owner: Class<*>, name: String): Field = owner.compatibleField(name)

/** A field declared by the class itself; throws NoSuchFieldException when absent. */
fun Class<*>.compatibleDeclaredField(name: String): Field = getDeclaredField(name)

/** The plain binary name, loadable by Class.forName and app_process. */
fun Class<*>.compatibleName(): String = name

fun Method.compatibleName(): String = name

@JvmName("compatibleNameOf")
fun compatibleName(type: Class<*>): String = type.compatibleName()

@JvmName("compatibleNameOf")
fun compatibleName(method: Method): String = method.compatibleName()
