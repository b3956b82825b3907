/*
 * Builds an alert from an intent's extras: the song title under DBHelper's title column name and
 * the cut tone path under Constants.KEY_SAVED_RINGTONE_PATH. The window is typed as a system
 * overlay before show, so it can appear without an activity of this app in front. Only the
 * positive button reaches SetRingtone, which registers the tone file in MediaStore and points the
 * default ringtone at the new entry.
 */
package com.veltaria.cutsongs.Dialogs

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.provider.MediaStore
import android.view.WindowManager
import com.veltaria.cutsongs.DataBase.DBHelper
import com.veltaria.cutsongs.R
import com.veltaria.cutsongs.Utils.Constants
import java.io.File

/**
 * The suggestion shown over other apps; "set" makes the cut file the default ringtone.
 */
class SuggestionAlertDialog(internal var context: Context) {

    fun InitAlertDialog(context: Context, intent: Intent) {
        val title = intent.getStringExtra(DBHelper.MUSIC_COLUMN_title)
        val tonePath = intent.getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH)
        val dialog = AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle(R.string.app_name)
                .setMessage(context.getString(R.string.notification_alert_title2) + " " + title + " " +
                        context.getString(R.string.notification_alert_title3) + " " + context.getString(R.string.settings_RingTone_Title))
                .setPositiveButton(R.string.suggestion_dialog_set) { _, _ -> SetRingtone(context, tonePath!!, title) }
                .setNegativeButton(R.string.suggestion_dialog_dismiss) { d, _ -> d.dismiss() }
                .create()
        // Overlay windows require the draw-over-other-apps permission; from Android O on only
        // TYPE_APPLICATION_OVERLAY is allowed, and older versions use TYPE_PHONE.
        dialog.window!!.setType(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE)
        dialog.show()
    }

    private fun SetRingtone(context: Context, path: String, title: String?) {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, path)
        values.put(MediaStore.MediaColumns.TITLE, title)
        // The type comes from the extension alone: "x.wav" gives audio/x-wav, while "x.WAV" or
        // anything else gives audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, if (path.endsWith(".wav")) "audio/x-wav" else "audio/mpeg")
        values.put(MediaStore.MediaColumns.SIZE, File(path).length())
        values.put(MediaStore.Audio.Media.IS_RINGTONE, 1)
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0)
        // The content URI is picked from the path, which decides whether internal or external
        // media storage gets the row.
        val contentUri = MediaStore.Audio.Media.getContentUriForPath(path)!!
        // Any row already registered for this file is removed first, so setting the same tone
        // twice leaves a single MediaStore entry.
        context.contentResolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", arrayOf(path))
        val uri = context.contentResolver.insert(contentUri, values)
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri)
    }
}
