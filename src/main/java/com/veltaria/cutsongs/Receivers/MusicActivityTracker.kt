/*
 * Counts a play for the track named in the broadcast's "track" extra. It matches that name against
 * media-store titles and, when exactly one external audio item has the title, passes its file path
 * to DBHelper.IncreasePlayCount. The query helper wraps the content resolver and returns null
 * rather than throwing on an unsupported operation. The receiver treats a null cursor as nothing
 * found.
 */
package com.veltaria.cutsongs.Receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

import com.veltaria.cutsongs.DataBase.DBHelper

class MusicActivityTracker : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        val track = intent.getStringExtra("track")
        val dbHelper = DBHelper.getInstance(context)
        val PathCursor: Cursor?

        // Count a play for the track that started playback
        if(track!= null) {
            // Doubles each single quote so the title stays inside the quoted literal of the
            // selection; Don't becomes TITLE='Don''t'.
            val sTrack = track.replace("'".toRegex(), "''")
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            PathCursor = query(context, uri, arrayOf(MediaStore.Audio.Media.DATA)
                    , MediaStore.Audio.Media.TITLE + "='" + sTrack + "'", null, null, 0)
            if (PathCursor != null) {
                try {
                    // A title shared by several files, or matching none, credits nothing, since
                    // there is no single path to pass on.
                    if (PathCursor.count == 1) {
                        PathCursor.moveToNext()
                        val path = PathCursor.getString(0)
                        dbHelper.IncreasePlayCount(path)
                    }
                } finally {
                    PathCursor.close()
                }
            }
        }

    }

     /*
    Queries the content resolver, appending a "limit" query parameter when limit > 0.
*/
        fun query(context: Context, uri: Uri, projection: Array<String>, selection: String, selectionArgs: Array<String>?, sortOrder: String?, limit: Int): Cursor? {
                var cursor: Cursor?
                try {
                        val resolver = context.contentResolver

                        if (resolver != null) {
                                var mUri = uri
                                // With limit 0, as the receiver passes, the URI is used unchanged;
                                // a limit of 5 would append limit=5 as a query parameter.
                                if (limit > 0) {
                                        mUri = mUri.buildUpon().appendQueryParameter("limit", "" + limit).build()
                                }
                                cursor = resolver.query(mUri, projection, selection, selectionArgs,sortOrder)
                        } else {
                                cursor = null
                        }
                } catch (e: UnsupportedOperationException) {
                        cursor = null
                }

                return cursor
        }
}
