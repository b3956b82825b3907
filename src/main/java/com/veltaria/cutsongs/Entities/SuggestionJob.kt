/*
 * Periodic job whose only work is starting SuggestionsService; schedulePeriodic sets its interval
 * and network requirement, and SuggestionJobScheduler decides when to call it.
 */
package com.veltaria.cutsongs.Entities

import android.content.Intent

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.veltaria.cutsongs.Services.SuggestionsService

import java.util.concurrent.TimeUnit

class SuggestionJob : Job() {
    companion object {
        const val TAG = "SuggestionJob_tag"

        /**
         * Days must be non-null, or the !! throws. For Days 7, the period is 604,800,000 ms with a
         * 172,800,000 ms flex, so each run may fall in the last two days of its period.
         */
        fun schedulePeriodic(Days: Long?) {
            JobRequest.Builder(TAG)
                    .setPeriodic(TimeUnit.DAYS.toMillis(Days!!), TimeUnit.DAYS.toMillis(2))
                    // run every Days days, with a two-day flex
                    .setUpdateCurrent(true)
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setRequirementsEnforced(true)
                    .build()
                    .schedule()
        }
    }

    protected override fun onRunJob(params: Params): Result {
        val msgIntent = Intent(context, SuggestionsService::class.java)
        context.startService(msgIntent)

        return Result.SUCCESS
    }
}
