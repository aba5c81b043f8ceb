/*
 * Exposes a single call() entry point that only SystemUI's uid may use. Through it SystemUI
 * registers a bridge binder, or asks for a HomePod route to be selected or stopped. Query, insert,
 * delete and update always throw UnsupportedOperationException.
 */
package net.renvezo.homepodbridge

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException

class SystemBridgeProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        throw UnsupportedOperationException()
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun getType(uri: Uri): String? = null

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        try {
            // The uid is looked up on every call; if SystemUI is not installed, the
            // NameNotFoundException surfaces as IllegalStateException.
            val owner = context!!.packageManager.getApplicationInfo("com.android.systemui", 0).uid
            if (Binder.getCallingUid() != owner) throw SecurityException("Only SystemUI can control routes")
            if (method == "register" && extras != null) {
                // Registration runs on the calling binder thread, unlike select and stop, and
                // answers with an empty Bundle.
                RootConnector.register(extras.getBinder("bridge"))
                return Bundle.EMPTY
            }
            val main = Handler(Looper.getMainLooper())
            when {
                method == "select" && extras != null -> {
                    val source = extras.getString("source")
                    val route = extras.getString("route")
                    // Both values are required: route "homepod-1" passes, while a null or empty
                    // source, or a route without that prefix, throws IllegalArgumentException.
                    require(!source.isNullOrEmpty() && route?.startsWith("homepod-") == true) {
                        "Invalid route selection"
                    }
                    main.post { HomePodRoutes.selectFromSystem(source, route) }
                }
                method == "stop" -> main.post { HomePodRoutes.stopFromSystem() }
                else -> throw IllegalArgumentException("Unknown call")
            }
            // Select and stop are only posted to the main looper, so "accepted" means the request
            // was queued, not that it was carried out.
            return Bundle().apply { putBoolean("accepted", true) }
        } catch (error: PackageManager.NameNotFoundException) {
            throw IllegalStateException("System bridge registration failed")
        } catch (error: RemoteException) {
            // A RemoteException raised inside the try is rethrown as IllegalStateException with
            // the same message as the lookup failure.
            throw IllegalStateException("System bridge registration failed")
        }
    }
}
