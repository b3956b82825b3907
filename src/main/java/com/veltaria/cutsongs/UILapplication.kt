/*
 * Sets up process-wide state when the app starts and keeps it in the companion for other code to
 * reach: the path of the WaveCache folder, a job creator for the evernote JobManager, and a birbit
 * job queue. The companion also copies a Firebase Remote Config switch into SharedPref and builds
 * the settings map used for acrcloud recognition. musicCache and jobQueue are lateinit, so reading
 * either one before onCreate has run throws.
 */
package com.veltaria.cutsongs

import android.app.Application
import android.content.Context
import com.birbit.android.jobqueue.config.Configuration
import com.evernote.android.job.JobManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.veltaria.cutsongs.Entities.AppJobCreator
import com.veltaria.cutsongs.Utils.Constants
import com.veltaria.cutsongs.Utils.SharedPref

class UILapplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The folder is only named here, not created, and the path has a trailing slash.
        musicCache = cacheDir.absolutePath + "/WaveCache/"
        // This must happen in onCreate so that the job library can rebuild scheduled jobs through
        // AppJobCreator.
        JobManager.create(this).addJobCreator(AppJobCreator())
        jobQueue = com.birbit.android.jobqueue.JobManager(Configuration.Builder(this).build())
    }

    companion object {
        lateinit var musicCache: String
        lateinit var jobQueue: com.birbit.android.jobqueue.JobManager

        // Saves the remote recognition switch for SuggestionsService
        fun CheckFireBaseRemoteConfigs(context: Context) {
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            remoteConfig.setDefaults(mapOf<String, Any>(Constants.KEY_REC_CHECK to true))
            // fetch(3600) accepts a cached config up to an hour old. The value is saved even when
            // the fetch fails, so the stored switch falls back to the last activated value or to
            // the default of true.
            remoteConfig.fetch(3600).addOnCompleteListener { task ->
                if (task.isSuccessful) remoteConfig.activateFetched()
                SharedPref(context).SaveBoolean(Constants.KEY_REC_CHECK, remoteConfig.getBoolean(Constants.KEY_REC_CHECK))
            }
        }

        /**
         * The host and keys are read from string resources on each call; debug is off and the
         * timeout is 10.
         */
        fun GetAcrcloudConfigurations(context: Context): Map<String, Any> = mapOf(
                "host" to context.getString(R.string.acrcloud_host),
                "access_key" to context.getString(R.string.acrcloud_access_key),
                "access_secret" to context.getString(R.string.acrcloud_access_secret),
                "debug" to false,
                "timeout" to 10)
    }
}
