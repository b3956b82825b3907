/*
 * A button whose label follows progress: each assignment rewrites the text at once. The
 * indeterminate flag only affects working values set after it.
 */
package com.veltaria.cutsongs.Views.SubmitButton

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import com.veltaria.cutsongs.R

/** progress: 0 idle (the layout's text), 1..99 working, 100 done. */
class CircularProgressButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    /**
     * Captured after the super constructor has applied the layout's text, so setting progress to 0
     * brings that text back.
     */
    private val idleText: CharSequence = text
    private var indeterminate = false

    var progress: Int = 0
        set(value) {
            field = value
            // For example, 45 shows 45%, or … in indeterminate mode; 150 shows the done text just
            // as 100 does; a negative value shows the idle text.
            text = when {
                value >= 100 -> context.getString(R.string.feedback_button_done)
                value > 0 -> if (indeterminate) "…" else "$value%"
                else -> idleText
            }
        }

    fun setIndeterminateProgressMode(indeterminate: Boolean) {
        this.indeterminate = indeterminate
    }
}
