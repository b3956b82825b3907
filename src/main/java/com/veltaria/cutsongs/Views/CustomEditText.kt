/*
 * Subclasses AppCompatEditText with the three standard view constructors, so it can be built in
 * code or inflated from a layout, with or without a default style; it adds no behavior.
 */
package com.veltaria.cutsongs.Views

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet

class CustomEditText : AppCompatEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
