/*
 * Each matching row becomes a MusicFile plus its added date. The instance keeps nothing, so
 * constructing it is the whole operation, and the query runs on the calling thread.
 */
package com.veltaria.cutsongs.Utils

import android.content.Context
import android.provider.MediaStore
import com.veltaria.cutsongs.DataBase.DBHelper
import com.veltaria.cutsongs.Models.MusicFile

/**
 * Reads the device's music from MediaStore into DBHelper when constructed.
 */
class MediaStoreFetcher(context: Context) {
    init {
        // The order of the columns fixes the indexes read below: 0 path, 1 title, 2 artist, 3
        // album, 4 duration, 5 date added.
        val projection = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.DURATION, MediaStore.MediaColumns.DATE_ADDED)
        val dbHelper = DBHelper.getInstance(context)
        // IS_MUSIC != 0 leaves out non-music audio. A null cursor skips the loop, and use closes
        // the cursor even if an insert throws.
        context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0", null, null)?.use { c ->
            while (c.moveToNext()) {
                // NotificationTest runs this with three songs and then reads three rows back from
                // the music table.
                dbHelper.InsertMusic(MusicFile(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4)), c.getLong(5))
            }
        }
    }
}
