/*
 * Holds the bridge state as plain fields that other code reads and writes, and notifies registered
 * observers. Callers set fields, then call publish or publishTiming, which notify a copy of the
 * observer list. status(id) posts both the write and the notification to the main looper.
 */
package net.renvezo.homepodbridge

import android.os.Handler
import android.os.Looper
import net.renvezo.homepodbridge.halprobe.PhoneTiming

/** Process-wide bridge state shared with registered observers. */
object BridgeState {
    const val MUSIC = "com.apple.android.music"
    const val PACKAGE = "net.renvezo.homepodbridge"

    interface Observer {
        fun changed()
        /**
         * The default does nothing, so observers that only need changed() don't implement it.
         */
        fun timingChanged() = Unit
    }

    @JvmField var receivers: List<Receiver> = java.util.List.of()

    @JvmField val castCategories: MutableSet<String> = LinkedHashSet()

    @JvmField var selected: Receiver? = null

    @JvmField var status: Int = R.string.idle

    @JvmField var connected = false

    @JvmField var connectionTiming: ConnectionTiming? = null

    @JvmField var networkTiming: NetworkTiming? = null

    @JvmField var pipeline: PipelineTiming? = null

    @JvmField var activePhoneTiming: PhoneTiming? = null

    @JvmField var timing: IntArray? = null

    /** Why discovery found no compatible receivers. */
    @JvmField var receiverRejection: ReceiverRejection = ReceiverRejection.NONE

    @JvmField var capture: CaptureService? = null

    /** Which audio path the current capture is on. */
    enum class CaptureBackend { STANDARD, CHECKING, DEDICATED, DEDICATED_SHORT, DEDICATED_TEST, FALLBACK }

    @JvmField var captureBackend: CaptureBackend = CaptureBackend.STANDARD

    // Latest update of the phone's own output path.
    @Volatile
    @JvmField var phonePath: OwnedAudioPath.Update? = null

    // The capture path's own registered device, if any.
    @Volatile
    @JvmField var captureRegistration: String? = null

    /**
     * AudioServiceRecovery.restart refuses unless this is 0 and connected is false.
     */
    @JvmField var volume = 0

    private val OBSERVERS: MutableList<Observer> = ArrayList()
    private val MAIN = Handler(Looper.getMainLooper())

    @JvmStatic
    fun observe(observer: Observer) {
        OBSERVERS.add(observer)
        // A new observer is called at once, so it can show the current state without waiting for
        // the next publish.
        observer.changed()
    }

    @JvmStatic
    fun remove(observer: Observer) {
        OBSERVERS.remove(observer)
    }

    @JvmStatic
    fun publish() {
        // Iterating a copy lets an observer call observe or remove from inside changed() without
        // disturbing the loop.
        val snapshot: List<Observer> = ArrayList(OBSERVERS)
        snapshot.forEach { it.changed() }
    }

    @JvmStatic
    fun publishTiming() {
        val snapshot: List<Observer> = ArrayList(OBSERVERS)
        snapshot.forEach { it.timingChanged() }
    }

    @JvmStatic
    fun status(statusId: Int) {
        // Callers on any thread can use this; posting keeps the write and the publish on the main
        // thread, in order with other posted updates.
        MAIN.post {
            status = statusId
            publish()
        }
    }
}
