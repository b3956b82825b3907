/*
 * A plain EditTextPreference subclass with only the constructor that takes attributes, as
 * preference XML inflation uses.
 */
package com.veltaria.cutsongs.Views

import android.content.Context
import android.preference.EditTextPreference
import android.util.AttributeSet

class CustomEditTextPreference(context: Context, attrs: AttributeSet?) : EditTextPreference(context, attrs)
