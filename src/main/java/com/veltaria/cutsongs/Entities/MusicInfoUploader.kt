package com.veltaria.cutsongs.Entities

import android.content.Context
import com.veltaria.cutsongs.DataBase.DBHelper
import com.veltaria.cutsongs.Utils.FirebaseUtil

/**
 * Writes a cut of the song at path under artist/album/title/cuts/<duration>/<start ms> = <end ms>,
 * where SuggestionsService looks for crowd cuts.
 */
class MusicInfoUploader(context: Context, title: String, path: String, duration: Int, start: Double, end: Double, type: String) {
    init {
        val song = DBHelper.getInstance(context).GetMusicByPath(path)
        FirebaseUtil.GetMusicDataRef().child(clean(song?.artist)).child(clean(song?.album)).child(clean(title))
                .child("cuts").child(duration.toString()).child(start.toLong().toString()).setValue(end.toLong())
    }

    // The characters SuggestionsService.UpdateTextChars strips from keys
    private fun clean(text: String?) = text.toString().replace("[-\\[\\]^/,'*:.!><~@#\$%+=?|\"\\\\()]+".toRegex(), "")
}
