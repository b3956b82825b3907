package com.veltaria.cutsongs.Entities

import android.content.Context
import android.media.RingtoneManager
import com.veltaria.cutsongs.Utils.SharedPref

/**
 * Records the device's default ringtone, and when it was seen, whenever it changed since the last record.
 */
class ToneChangeTracker(context: Context) {
    init {
        val current = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)?.toString() ?: ""
        val sharedPref = SharedPref(context)
        if (sharedPref.LoadString(KEY_LAST_RINGTONE, "") != current) {
            sharedPref.SaveString(KEY_LAST_RINGTONE, current)
            sharedPref.SaveString(KEY_LAST_RINGTONE_TIME, System.currentTimeMillis().toString())
        }
    }

    companion object {
        const val KEY_LAST_RINGTONE = "KEY_LAST_RINGTONE"
        const val KEY_LAST_RINGTONE_TIME = "KEY_LAST_RINGTONE_TIME"
    }
}
