package net.renvezo.homepodbridge.compat

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

/**
 * Answers content://net.renvezo.homepodbridge.dexkit "status": whether the symbol profile
 * DexKitConfig describes fits the installed SystemUI (its version among the profile's known
 * versions). When the installed versions differ from those it last answered for (an update of
 * SystemUI), it notifies /ready so a SystemUI waiting in DexSymbols.whenPrepared asks again; the
 * same answer notifies nothing, so those waiting calls do not notify themselves in a loop.
 * The profile as shipped renames nothing, so it sends no symbols and plain names apply.
 */
class DexKitProvider : ContentProvider() {
    private var answered: List<Long>? = null

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = throw UnsupportedOperationException()
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun getType(uri: Uri): String? = null

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        require(method == "status") { "Unknown call" }
        val context = context!!
        val status = Bundle().apply {
            putInt("schema", DexKitConfig.SCHEMA)
            putString("profile", DexKitConfig.PROFILE_HASH)
            putInt("module", DexKitConfig.MODULE_VERSION)
        }
        var prepared = true
        val versions = DexKitConfig.TARGETS.map { target ->
            val version = try {
                context.packageManager.getPackageInfo(target, 0).longVersionCode
            } catch (_: PackageManager.NameNotFoundException) {
                -1L
            }
            status.putLong(target, version)
            prepared = prepared && version in DexKitConfig.KNOWN_VERSIONS[target].orEmpty() &&
                target in DexKitConfig.PROFILE_PACKAGES[version.toInt()].orEmpty()
            version
        }
        status.putBoolean("prepared", prepared)
        val changed = synchronized(this) { (answered != versions).also { answered = versions } }
        if (changed) context.contentResolver.notifyChange(Uri.parse("content://${context.packageName}.dexkit/ready"), null)
        return status
    }
}
