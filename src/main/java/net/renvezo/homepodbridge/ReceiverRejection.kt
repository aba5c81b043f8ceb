package net.renvezo.homepodbridge

import android.content.Context
import kotlin.jvm.JvmStatic

/**
 * The last request the receiver refused, as the native sender reports it: the RTSP status code
 * the receiver answered (0 for none) and whether the sender has stopped retrying.
 */
class ReceiverRejection private constructor(private val code: Int, private val terminal: Boolean) {
    fun code() = code
    fun terminal() = terminal

    fun save(context: Context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putInt("code", code).putBoolean("terminal", terminal).apply()
    }

    /**
     * Format and transport refusals ask for other settings. Any other refusal is retried while
     * connected unless terminal; once the stream has ended it is reported as refused.
     */
    fun message(context: Context, connected: Boolean): String = when {
        code == 0 -> ""
        code in COMPATIBILITY -> context.getString(R.string.receiver_request_compatibility, code)
        connected && !terminal -> context.getString(R.string.receiver_request_last_retry, code)
        else -> context.getString(R.string.receiver_request_rejected, code)
    }

    override fun equals(other: Any?) = other is ReceiverRejection && code == other.code && terminal == other.terminal

    override fun hashCode() = code * 31 + terminal.hashCode()

    override fun toString() = "ReceiverRejection[code=$code, terminal=$terminal]"

    companion object {
        private const val FILE = "receiverRejection"
        // RTSP: not acceptable, unsupported media type, parameter not understood, unsupported
        // transport, not implemented.
        private val COMPATIBILITY = setOf(406, 415, 451, 461, 501)

        @JvmField val NONE = ReceiverRejection(0, false)

        /** values is [status code, terminal (non-zero)]; null or a zero code is NONE. */
        @JvmStatic fun fromNative(values: IntArray?): ReceiverRejection =
            if (values == null || values.isEmpty() || values[0] == 0) NONE
            else ReceiverRejection(values[0], values.getOrElse(1) { 0 } != 0)

        @JvmStatic fun load(context: Context): ReceiverRejection {
            val preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            return fromNative(intArrayOf(preferences.getInt("code", 0), if (preferences.getBoolean("terminal", false)) 1 else 0))
        }
    }
}
