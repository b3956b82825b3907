/*
 * Makes the device media store answer from a single in-memory table, so code that queries audio
 * through the content resolver sees only the songs a test adds. install() registers Provider under
 * MediaStore.AUTHORITY, and every URI under that authority reaches the same table, whatever its
 * volume or media type. addSong() then inserts one music row through the resolver, so install()
 * has to run first.
 */
package com.veltaria.cutsongs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric

/** The device's MediaStore for tests: audio rows in an in-memory SQLite table, selections run as given. */
object TestMedia {
    class Provider : ContentProvider() {
        /**
         * Column names match the MediaStore constants addSong uses; the is_* flags default to 0,
         * so rows that do not set them read as not ringtone, notification, alarm or music.
         */
        val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, artist TEXT, album TEXT, " +
                    "duration INTEGER, date_added INTEGER, mime_type TEXT, _size INTEGER, is_ringtone INTEGER DEFAULT 0, " +
                    "is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)")
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        /**
         * A numeric last segment limits the query to that _id and ANDs the caller's selection in
         * parentheses: ".../media/7" with "is_music = 1" gives "_id = 7 AND (is_music = 1)".
         * Otherwise the selection passes through unchanged, and null means every row. A URI with
         * no path segments throws on !!.
         */
        private fun where(uri: Uri, selection: String?) =
                uri.lastPathSegment!!.toLongOrNull()?.let { "_id = $it" + (selection?.let { s -> " AND ($s)" } ?: "") } ?: selection

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
                db.query("audio", projection, where(uri, selection), args, null, null, sort)

        /**
         * The new row id is appended to the given URI; SQLiteDatabase.insert returns -1 on
         * failure, which yields a URI ending in -1.
         */
        override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, db.insert("audio", null, values))
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete("audio", where(uri, selection), args)
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
                db.update("audio", values, where(uri, selection), args)
    }

    fun install(): Provider = Robolectric.setupContentProvider(Provider::class.java, MediaStore.AUTHORITY)

    fun addSong(path: String, title: String, artist: String, album: String, durationMs: Int, dateAddedSec: Long): Uri {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, path)
        values.put(MediaStore.MediaColumns.TITLE, title)
        values.put(MediaStore.Audio.AudioColumns.ARTIST, artist)
        values.put(MediaStore.Audio.AudioColumns.ALBUM, album)
        values.put(MediaStore.Audio.AudioColumns.DURATION, durationMs)
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAddedSec)
        // Marks the row as music so that selections on is_music = 1 include it.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1)
        return org.robolectric.RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)!!
    }
}
