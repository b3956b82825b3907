/*
 * Keeps the periodic SuggestionJob in line with the push settings, and constructing the class does
 * all the work. It cancels the job when pushes are off, maps the chosen schedule to a day count,
 * and reschedules only when no job is pending or the caller flags a settings change.
 */
package com.veltaria.cutsongs.Entities

import android.content.Context

import com.evernote.android.job.JobManager
import com.veltaria.cutsongs.Activties.Activity_Settings
import com.veltaria.cutsongs.Utils.Constants
import com.veltaria.cutsongs.Utils.SharedPref

class SuggestionJobScheduler(internal var context: Context, internal var SettingChanged: Boolean) {
    init {
        SetupAlarm()
    }

    private fun SetupAlarm() {
        val Jobs = JobManager.instance().getAllJobRequestsForTag(SuggestionJob.TAG)
        val JobsCount = Jobs.size
        val Push_Ringtone = SharedPref(context).LoadBoolean(Activity_Settings.KEY_PREF_PUSH_RINGTONE, true)
        if (Push_Ringtone == false) {
            JobManager.instance().cancelAllForTag(SuggestionJob.TAG)
            return
        }

        val Time_schedule = SharedPref(context).LoadString(Activity_Settings.KEY_PREF_PUSH_NOTIFICATION_SCHEDULE, Constants.WEEKLY_ALARM)
        val Days: Long

        // Monthly maps to 28 days, biweekly to 14, and weekly or any unrecognised value to 7.
        if (Time_schedule == Constants.MONTHLY_ALARM) {
            Days = 28
        } else if (Time_schedule == Constants.BIWEEKLY_ALARM) {
            Days = 14
        } else if (Time_schedule == Constants.WEEKLY_ALARM) {
            Days = 7
        } else
            Days = 7

        // With a job already pending and no settings change, the existing schedule is left
        // untouched.
        if (JobsCount <= 0 || SettingChanged) {
            JobManager.instance().cancelAllForTag(SuggestionJob.TAG)
            SuggestionJob.schedulePeriodic(Days)
        }
    }
}
