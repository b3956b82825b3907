package com.veltaria.cutsongs.Utils

import android.view.MotionEvent
import android.view.View

object ViewUtil {
    // Dims the view while pressed; returns false so the click still goes through
    fun SetOntouchListener(view: View) {
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> v.alpha = 0.5f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
            }
            false
        }
    }
}
