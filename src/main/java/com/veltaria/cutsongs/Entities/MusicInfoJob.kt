/*
 * Background job that passes music details saved in SharedPref to MusicInfoUploader once a
 * connected network is available. scheduleTask queues the job, and onRunJob reads the values back
 * later, so they must be stored before scheduling.
 */
package com.veltaria.cutsongs.Entities

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.veltaria.cutsongs.Models.MusicType
import com.veltaria.cutsongs.Utils.Constants
import com.veltaria.cutsongs.Utils.SharedPref

class MusicInfoJob : Job() {
    protected override fun onRunJob(params: Params): Result {
        val SP = SharedPref(context)
        // Start and end points are stored as strings and parsed to Double here; when absent, the
        // duration defaults to 0 and the type to RINGTONE.
        MusicInfoUploader(context, SP.LoadString(Constants.FIREBASE_MUISC_TITLE_NODE, null.toString()),
                SP.LoadString(Constants.FIREBASE_MUISC_PATH_NODE, null.toString()),
                SP.LoadInt(Constants.FIREBASE_MUISC_DURATION_NODE, 0),
                SP.LoadString(Constants.FIREBASE_MUISC_START_POINT_NODE, null.toString()).toDouble(),
                SP.LoadString(Constants.FIREBASE_MUISC_END_POINT_NODE, null.toString()).toDouble(),
                SP.LoadString(Constants.FIREBASE_MUISC_TYPE_NODE, MusicType.RINGTONE.toString()))

        return Result.SUCCESS
    }

    companion object {
        const val TAG = "MusicInfoJob_tag"

        fun scheduleTask() {
            // Runs 30 to 40 seconds after scheduling; setUpdateCurrent replaces a pending request
            // with the same tag instead of adding a second one.
            JobRequest.Builder(TAG)
                    .setExecutionWindow(30000, 40000)
                    .setUpdateCurrent(true)
                    // run between 30 - 40 seconds from now
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setRequirementsEnforced(true)
                    .build()
                    .schedule()
        }
    }
}
