/*
 * Returns the two Firebase Realtime Database roots that the app uses, feedbacks and musicdata.
 */
package com.veltaria.cutsongs.Utils

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

object FirebaseUtil {
    /**
     * FeedbackTest expects one child per post, keyed by the record's own id.
     */
    fun getFeedbacksRef(): DatabaseReference = FirebaseDatabase.getInstance().getReference("feedbacks")

    // artist/album/title/cuts/<duration>/<start>, written by MusicInfoUploader
    fun GetMusicDataRef(): DatabaseReference = FirebaseDatabase.getInstance().getReference("musicdata")
}
