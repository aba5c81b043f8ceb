/*
 * Holds the shared names for the system bridge, all built from the package name, and numbers its
 * binder transaction codes upward from IBinder.FIRST_CALL_TRANSACTION.
 */
package net.renvezo.homepodbridge

import android.os.IBinder

object RootProtocol {
    const val PACKAGE = "net.renvezo.homepodbridge"
    const val AUTHORITY = "$PACKAGE.system"
    const val DESCRIPTOR = "$PACKAGE.SystemAudio"
    const val REQUEST = "$PACKAGE.REQUEST_SYSTEM_BRIDGE"

    const val OPEN = IBinder.FIRST_CALL_TRANSACTION
    const val CLOSE = OPEN + 1
    /**
     * From here on, codes are offsets from CLOSE, so OPEN_CONFIGURED is FIRST_CALL_TRANSACTION + 2
     * and MEDIA_SESSION is + 9.
     */
    const val OPEN_CONFIGURED = CLOSE + 1
    const val VOLUME_ENDPOINT = CLOSE + 2
    const val OPEN_TIMED = CLOSE + 3
    const val CAPTURE_TIMING = CLOSE + 4
    const val OPEN_SILENT_PROBE = CLOSE + 5
    const val OPEN_EXTERNAL = CLOSE + 6
    const val MEDIA_SESSION = CLOSE + 7

    const val VOLUME_CALLBACK = "$PACKAGE.VolumeCallback"
    /**
     * Volume callback codes start again at FIRST_CALL_TRANSACTION because they belong to a
     * separate interface.
     */
    const val ADJUST_VOLUME = IBinder.FIRST_CALL_TRANSACTION
    const val SET_VOLUME = ADJUST_VOLUME + 1
}
