/*
 * Keeps one SQLite table of songs keyed by file path, with a play counter that starts at 0.
 * getInstance hands out one helper per application context. InsertMusic upserts a row,
 * IncreasePlayCount bumps its counter in SQL, and the three queries all go through read, which
 * turns cursor rows into MusicFile objects. The play count is never copied into MusicFile; it only
 * orders FilterMusicByDate, which breaks ties by newest date_added, so of two songs each played 3
 * times the one added later is returned.
 */
package com.veltaria.cutsongs.DataBase

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.veltaria.cutsongs.Models.MusicFile

/**
 * The device's songs as MediaStoreFetcher reads them, with the play counts MusicActivityTracker
 * raises.
 */
class DBHelper private constructor(val context: Context) : SQLiteOpenHelper(context, "CutSongs.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $MUSIC_TABLE ($MUSIC_COLUMN_path TEXT PRIMARY KEY, $MUSIC_COLUMN_title TEXT, " +
                "$MUSIC_COLUMN_artist TEXT, $MUSIC_COLUMN_album TEXT, $MUSIC_COLUMN_duration INTEGER, " +
                "$MUSIC_COLUMN_date INTEGER, $MUSIC_COLUMN_playcount INTEGER DEFAULT 0, $MUSIC_COLUMN_Type TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // Adds the song, or refreshes its details and keeps its play count
    fun InsertMusic(music: MusicFile, dateAdded: Long) {
        val values = ContentValues()
        values.put(MUSIC_COLUMN_title, music.musicTitle)
        values.put(MUSIC_COLUMN_artist, music.artist)
        values.put(MUSIC_COLUMN_album, music.album)
        values.put(MUSIC_COLUMN_duration, music.duration)
        values.put(MUSIC_COLUMN_date, dateAdded)
        values.put(MUSIC_COLUMN_Type, music.type)
        // update returns the number of rows it changed, so 0 means the path is new; only then is a
        // row inserted, and play_count takes its default 0 once.
        if (writableDatabase.update(MUSIC_TABLE, values, "$MUSIC_COLUMN_path = ?", arrayOf(music.musicPath)) == 0) {
            // The path is added only for the insert, because the update already matched on it.
            values.put(MUSIC_COLUMN_path, music.musicPath)
            writableDatabase.insert(MUSIC_TABLE, null, values)
        }
    }

    fun IncreasePlayCount(path: String) {
        // The increment happens inside SQLite, with no read-modify-write; a path with no row
        // matches nothing and changes nothing.
        writableDatabase.execSQL("UPDATE $MUSIC_TABLE SET $MUSIC_COLUMN_playcount = $MUSIC_COLUMN_playcount + 1 WHERE $MUSIC_COLUMN_path = ?", arrayOf(path))
    }

    /**
     * Case-insensitive title order, so "apple" sorts before "Banana" rather than after it.
     */
    fun GetAllMusic(): ArrayList<MusicFile> = read(null, null, "$MUSIC_COLUMN_title COLLATE NOCASE", null)

    /**
     * path is the primary key, so at most one row can match; the limit of "1" only bounds the
     * query.
     */
    fun GetMusicByPath(path: String): MusicFile? = read("$MUSIC_COLUMN_path = ?", arrayOf(path), MUSIC_COLUMN_path, "1").firstOrNull()

    // The most played song added since sinceSeconds, or null when none was
    fun FilterMusicByDate(sinceSeconds: Long, key: String): MusicFile? =
            read("$MUSIC_COLUMN_date >= ?", arrayOf(sinceSeconds.toString()),
                    "$MUSIC_COLUMN_playcount DESC, $MUSIC_COLUMN_date DESC", "1").firstOrNull()

    private fun read(selection: String?, args: Array<String>?, order: String, limit: String?): ArrayList<MusicFile> {
        val list = ArrayList<MusicFile>()
        // A null projection reads every column; use closes the cursor even when a column lookup
        // throws.
        readableDatabase.query(MUSIC_TABLE, null, selection, args, null, null, order, limit).use { c: Cursor ->
            while (c.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing,
                // and an SQL NULL in duration is read by getInt as 0.
                list.add(MusicFile(c.getString(c.getColumnIndexOrThrow(MUSIC_COLUMN_path)),
                        c.getString(c.getColumnIndexOrThrow(MUSIC_COLUMN_title)),
                        c.getString(c.getColumnIndexOrThrow(MUSIC_COLUMN_artist)),
                        c.getString(c.getColumnIndexOrThrow(MUSIC_COLUMN_album)),
                        c.getInt(c.getColumnIndexOrThrow(MUSIC_COLUMN_duration)),
                        c.getString(c.getColumnIndexOrThrow(MUSIC_COLUMN_Type))))
            }
        }
        return list
    }

    companion object {
        const val MUSIC_TABLE = "music"
        const val MUSIC_COLUMN_path = "path"
        const val MUSIC_COLUMN_title = "title"
        const val MUSIC_COLUMN_artist = "artist"
        const val MUSIC_COLUMN_album = "album"
        const val MUSIC_COLUMN_duration = "duration"
        const val MUSIC_COLUMN_date = "date_added"
        const val MUSIC_COLUMN_playcount = "play_count"
        const val MUSIC_COLUMN_Type = "type"
        /**
         * Shared by all callers; getInstance replaces it whenever the application context differs.
         */
        private var instance: DBHelper? = null

        /**
         * Synchronized so two threads calling at once cannot each build a helper.
         */
        @Synchronized
        fun getInstance(context: Context): DBHelper {
            // On the first call, instance is null, so null?.context is null, differs from the
            // application context, and a helper is created.
            if (instance?.context != context.applicationContext) instance = DBHelper(context.applicationContext)
            return instance!!
        }
    }
}
