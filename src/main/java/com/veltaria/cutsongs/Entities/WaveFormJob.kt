/*
 * Queued job that builds waveform data for an audio file in the background and posts a
 * WaveFormCompletionEvent on EventBus when done. It is persisted and delayed 5 seconds. It skips
 * the work when a cache file keyed by the path's hashCode already exists, and retries with
 * exponential backoff on throwables that escape onRun.
 */
package com.veltaria.cutsongs.Entities

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.veltaria.cutsongs.SoundEditor.CheapSoundFile
import com.veltaria.cutsongs.UILapplication

import java.io.File

import org.greenrobot.eventbus.EventBus

class WaveFormJob(private val FilePath: String) : Job(Params(PRIORITY).setDelayMs(5000).persist()) {
    override fun onAdded() {}

    @Throws(Throwable::class)
    override fun onRun() {
        val mFile = File(FilePath)
        // For example, a path whose hashCode is -12345 maps to musicCache followed by "-12345",
        // and paths with equal hashCodes share one cache file.
        val cachePath = UILapplication.musicCache + FilePath.hashCode()
        val file = File(cachePath)
        if (!file.exists() && file.length() <= 0) {
            try {
                val mSoundFile = CheapSoundFile.create(mFile.absolutePath, null)
                if (mSoundFile != null) {
                    mSoundFile.computeDoublesForAllZoomLevels()
                    mSoundFile.SaveCache(FilePath)
                    EventBus.getDefault().post(WaveFormCompletionEvent(FilePath))
                }
            } catch (ignore: Exception) {
            }
        }
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint? {
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }

    companion object {
        var PRIORITY = 1
            private set
    }

}
