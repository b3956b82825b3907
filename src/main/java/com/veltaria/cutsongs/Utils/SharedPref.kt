/*
 * Wraps the single private preferences file CutSongsPrefs with typed save and load pairs. Each
 * save uses apply, so the disk write happens in the background, while later loads in the same
 * process already see the new value.
 */
package com.veltaria.cutsongs.Utils

import android.content.Context

class SharedPref(context: Context) {
    private val prefs = context.getSharedPreferences("CutSongsPrefs", Context.MODE_PRIVATE)

    fun SaveBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    fun LoadBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
    fun SaveString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    /**
     * getString can return null if null was stored; the elvis operator turns that into the given
     * default.
     */
    fun LoadString(key: String, default: String): String = prefs.getString(key, default) ?: default
    fun SaveInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    fun LoadInt(key: String, default: Int): Int = prefs.getInt(key, default)
}
