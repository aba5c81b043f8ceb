/*
 * Shows a scrollable dialog for editing stream settings, starting from the given settings
 * converted to manual if needed. The backend and encoding choices live in one-element IntArrays
 * that the choice buttons write and the refresh and apply code read. A refresh Runnable, stored as
 * the backend button's tag, enables only the fields that apply to the chosen backend and previews
 * the period that would be applied. On apply, each field is parsed through number or integer; any
 * invalid entry marks that field and throws. The catch keeps the dialog open, so StreamSettings
 * are built, passed to the consumer and the dialog dismissed only when every field is valid.
 */
package net.renvezo.homepodbridge

import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale
import java.util.function.Consumer
import java.lang.Math.rint
import net.renvezo.homepodbridge.BufferLimits.CAPTURE_MAX_MS
import net.renvezo.homepodbridge.BufferLimits.CAPTURE_MIN_MS
import net.renvezo.homepodbridge.BufferLimits.RESERVE_MAX_MS
import net.renvezo.homepodbridge.BufferLimits.RESERVE_MIN_MS
import net.renvezo.homepodbridge.BufferLimits.TIMING_MAX_MS
import net.renvezo.homepodbridge.BufferLimits.TIMING_MIN_MS
import net.renvezo.homepodbridge.halprobe.PhoneTiming

/** Dialog for editing stream settings manually within bounded numeric ranges. */
internal object ManualSettingsDialog {

    @JvmStatic
    fun show(context: Context, previous: StreamSettings, apply: Consumer<StreamSettings>) {
        val current = if (previous.manualMode) previous else previous.asManual()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 20 dp to pixels, for example 55 px at density 2.75.
            val pad = (20 * context.resources.displayMetrics.density).toInt()
            setPadding(pad, 0, pad, pad)
        }
        note(content, R.string.manual_description)
        // One-element arrays let the choice button's click handler change the selection that
        // refresh and apply read later; index 1 picks the second label.
        val backend = intArrayOf(if (current.dedicatedCapture) 1 else 0)
        val audio = intArrayOf(if (current.compressedAudio) 1 else 0)
        val backendButton = choice(
            content,
            R.string.manual_backend,
            intArrayOf(R.string.manual_backend_standard, R.string.manual_backend_dedicated),
            backend
        )
        choice(
            content,
            R.string.manual_encoding,
            intArrayOf(R.string.manual_encoding_pcm, R.string.manual_encoding_alac),
            audio
        )
        val buffer = field(content, R.string.manual_send_buffer, current.effectiveBufferMs().toString(), false)
        buffer.helperText = context.getString(R.string.manual_integer_range, RESERVE_MIN_MS, RESERVE_MAX_MS)
        val block = field(content, R.string.manual_capture_block, current.effectiveBlockMs().toString(), false)
        block.helperText = context.getString(R.string.manual_integer_range, CAPTURE_MIN_MS, CAPTURE_MAX_MS)
        val phone = current.phoneTiming
        val period = field(content, R.string.manual_period, decimal(phone.actualPeriodMs()), true)
        val reserve = field(content, R.string.manual_reserve, decimal(phone.reserveMs()), true)
        reserve.helperText = context.getString(R.string.manual_reserve_help)
        val dedicatedLimits = note(content, R.string.manual_dedicated_read)
        note(content, R.string.manual_observed_queue)
        val standardBuffer = field(
            content,
            R.string.manual_standard_buffer,
            if (current.deviceBuffer) current.deviceBufferFrames.toString() else "0",
            false
        )
        standardBuffer.helperText = context.getString(R.string.manual_standard_buffer_help)
        val packet = field(
            content,
            R.string.manual_packet,
            current.packetFramesForBackend(current.dedicatedCapture).toString(),
            false
        )
        packet.helperText = context.getString(R.string.manual_packet_help)
        note(content, R.string.manual_receiver)
        val receiverMinimum = field(
            content,
            R.string.receiver_timing_minimum,
            current.requestedReceiverMinimumMs().toString(),
            false
        )
        val receiverMaximum = field(
            content,
            R.string.receiver_timing_maximum,
            current.requestedReceiverMaximumMs().toString(),
            false
        )
        val presentation = field(
            content,
            R.string.receiver_timing_presentation,
            current.requestedPresentationMs().toString(),
            false
        )
        listOf(receiverMinimum, receiverMaximum, presentation).forEach {
            it.helperText = context.getString(R.string.manual_integer_range, TIMING_MIN_MS, TIMING_MAX_MS)
        }

        // Dedicated backend enables period, reserve and packet, while standard enables block and
        // the standard buffer.
        val refresh = Runnable {
            val dedicated = backend[0] == 1
            period.isEnabled = dedicated
            reserve.isEnabled = dedicated
            dedicatedLimits.visibility = if (dedicated) View.VISIBLE else View.GONE
            block.isEnabled = !dedicated
            standardBuffer.isEnabled = !dedicated
            packet.isEnabled = dedicated
            try {
                // number() sets an error on the field and throws for bad input, so typing an
                // invalid period shows the error and the generic help text.
                val nearest = PhoneTiming.nearest(number(period, 1.09, 21.04), 96)
                period.helperText = context.getString(
                    R.string.manual_period_applied,
                    nearest.actualPeriodMs(),
                    nearest.periodFrames()
                )
                period.error = null
            } catch (_: IllegalArgumentException) {
                period.helperText = context.getString(R.string.manual_period_help)
            }
        }
        // choice() runs this tag after each selection, so switching backend re-enables the
        // matching fields.
        backendButton.tag = refresh
        period.editText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Refreshes on each keystroke so the applied-period preview follows the typed value.
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = refresh.run()
            override fun afterTextChanged(value: Editable?) = Unit
        })
        refresh.run()

        val scrolled = ScrollView(context).apply { addView(content) }
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.manual_settings)
            .setView(scrolled)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.apply_settings, null)
            .create()
        // The click handler is set on show and replaces the button's default one, so invalid input
        // no longer dismisses the dialog.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Clears errors left from an earlier failed attempt before validating again.
                arrayOf(
                    buffer, block, period, reserve, standardBuffer, packet,
                    receiverMinimum, receiverMaximum, presentation
                ).forEach { it.error = null }
                try {
                    val manualBuffer = integer(buffer, RESERVE_MIN_MS, RESERVE_MAX_MS)
                    val manualBlock =
                        if (backend[0] == 1) current.blockMs else integer(block, CAPTURE_MIN_MS, CAPTURE_MAX_MS)
                    val manualPhone = if (backend[0] == 1) {
                        PhoneTiming.nearest(
                            number(period, 1.09, 21.04),
                            Math.round(number(reserve, 1.45, 18.14) * 44_100.0 / 1_000.0).toInt()
                        )
                    } else {
                        current.phoneTiming
                    }
                    // Dedicated forces 0; otherwise the range check rejects fractions and
                    // out-of-range values, and the next test rejects values in range that are not
                    // 0, 928 or 1,856 (500, for example).
                    val manualDeviceBuffer = if (backend[0] == 1) 0 else integer(standardBuffer, 0, 1_856)
                    if (manualDeviceBuffer != 0 && manualDeviceBuffer != 928 && manualDeviceBuffer != 1_856) {
                        throw invalid(standardBuffer, R.string.manual_standard_buffer_help)
                    }
                    // Standard fixes the packet at 352; dedicated accepts only 44, 88 or 352.
                    val manualPacket = if (backend[0] == 1) integer(packet, 44, 352) else 352
                    if (manualPacket != 44 && manualPacket != 88 && manualPacket != 352) {
                        throw invalid(packet, R.string.manual_packet_help)
                    }
                    val receiverMin = integer(receiverMinimum, TIMING_MIN_MS, TIMING_MAX_MS)
                    val receiverMax = integer(receiverMaximum, TIMING_MIN_MS, TIMING_MAX_MS)
                    val manualPresentation = integer(presentation, TIMING_MIN_MS, TIMING_MAX_MS)
                    // Equal minimum and maximum are allowed; only a maximum below the minimum is
                    // rejected.
                    if (receiverMax < receiverMin) {
                        throw invalid(receiverMaximum, R.string.receiver_timing_order)
                    }
                    // A device buffer of 0 passes false plus 1,856 frames. A packet of 352 passes
                    // false and 88 as the last argument; 44 passes true and 44.
                    val settings = StreamSettings(
                        current.wholeDevice, manualBuffer, manualBlock, manualPresentation,
                        false, false, audio[0] == 1, false, manualDeviceBuffer != 0,
                        if (manualDeviceBuffer == 0) 1_856 else manualDeviceBuffer,
                        backend[0] == 1, ReceiverTiming(true, receiverMin, receiverMax, manualPresentation),
                        manualPacket != 352, backend[0] == 1, true, manualPhone,
                        if (manualPacket == 44) 44 else 88
                    )
                    apply.accept(settings)
                    dialog.dismiss()
                } catch (_: IllegalArgumentException) {
                }
            }
        }
        dialog.show()
    }

    @JvmStatic
    private fun number(field: TextInputLayout, minimum: Double, maximum: Double): Double {
        try {
            // Accepts a comma as the decimal separator, so "4,5" becomes 4.5; unparsable text
            // becomes the field error.
            val value = field.editText!!.text.toString().replace(',', '.').toDouble()
            if (!value.isFinite() || value < minimum || value > maximum) throw NumberFormatException()
            return value
        } catch (failure: NumberFormatException) {
            throw invalid(field, R.string.manual_invalid)
        }
    }

    @JvmStatic
    private fun integer(field: TextInputLayout, minimum: Int, maximum: Int): Int {
        // Bounds are checked as doubles first, then fractions are rejected, so "12.0" gives 12 but
        // "12.5" fails.
        val value = number(field, minimum.toDouble(), maximum.toDouble())
        if (value != rint(value)) throw invalid(field, R.string.manual_invalid)
        return value.toInt()
    }

    @JvmStatic
    private fun invalid(field: TextInputLayout, message: Int): IllegalArgumentException {
        // Marks and focuses the field, then returns the exception for the caller to throw, keeping
        // the throw visible at each call site.
        field.error = field.context.getString(message)
        field.requestFocus()
        return IllegalArgumentException()
    }

    @JvmStatic
    private fun decimal(value: Double): String = String.format(Locale.ROOT, "%.2f", value)

    @JvmStatic
    private fun note(body: LinearLayout, resource: Int): TextView {
        val value = TextView(body.context).apply {
            setText(resource)
            // Padding is 16 raw pixels, not scaled by density.
            setPadding(0, 16, 0, 16)
        }
        body.addView(value)
        return value
    }

    @JvmStatic
    private fun field(body: LinearLayout, title: Int, value: String, decimal: Boolean): TextInputLayout {
        val layout = TextInputLayout(body.context).apply {
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            hint = body.context.getString(title)
        }
        val input = TextInputEditText(layout.context).apply {
            // Decimal fields add the decimal-point flag to the numeric keyboard, and every field
            // is capped at 8 characters.
            inputType = InputType.TYPE_CLASS_NUMBER or
                if (decimal) InputType.TYPE_NUMBER_FLAG_DECIMAL else 0
            filters = arrayOf(InputFilter.LengthFilter(8))
            setText(value)
        }
        layout.addView(input, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        body.addView(layout)
        return layout
    }

    @JvmStatic
    private fun choice(body: LinearLayout, title: Int, labels: IntArray, selected: IntArray): MaterialButton {
        val button = MaterialButton(body.context)
        // Button text is the title formatted with the selected label, and it is rebuilt after each
        // choice.
        val update = Runnable { button.text = body.context.getString(title, body.context.getString(labels[selected[0]])) }
        update.run()
        button.setOnClickListener {
            MaterialAlertDialogBuilder(body.context)
                .setSingleChoiceItems(Array(labels.size) { body.context.getString(labels[it]) }, selected[0]) { dialog, which ->
                    selected[0] = which
                    update.run()
                    (button.tag as? Runnable)?.run()
                    dialog.dismiss()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        body.addView(button)
        return button
    }
}
