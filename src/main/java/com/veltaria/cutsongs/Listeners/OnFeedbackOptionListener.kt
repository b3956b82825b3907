/*
 * Receives a chosen option's text, tag and icon for the shared-element transition.
 */
package com.veltaria.cutsongs.Listeners

import android.view.View

interface OnFeedbackOptionListener {
    fun OnOptionSelected(text: String, iconView: View, tag: String)
}
