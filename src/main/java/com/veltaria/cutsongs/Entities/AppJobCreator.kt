/*
 * Maps job tags to new job instances for the job manager; any tag other than the two known ones
 * yields null.
 */
package com.veltaria.cutsongs.Entities

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class AppJobCreator : JobCreator {

    override fun create(tag: String): Job? {
        when (tag) {
            MusicInfoJob.TAG -> return MusicInfoJob()
            SuggestionJob.TAG -> return SuggestionJob()
            else -> return null
        }
    }
}
