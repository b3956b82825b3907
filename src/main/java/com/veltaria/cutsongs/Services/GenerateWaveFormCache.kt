package com.veltaria.cutsongs.Services

import android.app.IntentService
import android.content.Intent
import com.veltaria.cutsongs.DataBase.DBHelper
import com.veltaria.cutsongs.Entities.WaveFormJob
import com.veltaria.cutsongs.UILapplication

/** Queues one waveform job per song; each job skips a song whose cache already exists. */
class GenerateWaveFormCache : IntentService("GenerateWaveFormCache") {
    override fun onHandleIntent(intent: Intent?) {
        for (music in DBHelper.getInstance(this).GetAllMusic()) UILapplication.jobQueue.addJobInBackground(WaveFormJob(music.musicPath))
    }
}
