/*
 * Runs SuggestionsService end to end under Robolectric and checks the one "Notification_intent"
 * broadcast it sends and the ringtone file it writes. Songs are generated with sox and lame into
 * the cache directory and registered either in the app database or in the TestMedia provider. Cut
 * points come from values saved in SharedPref, from the FirebaseRemoteConfig.SERVER map, or from
 * MusicInfoUploader, depending on the test. The server map is cleared after each test so that
 * values set by one test do not leak into the next.
 */
package com.veltaria.cutsongs

import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import com.evernote.android.job.v21.PlatformJobService
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.veltaria.cutsongs.DataBase.DBHelper
import com.veltaria.cutsongs.Entities.MusicInfoJob
import com.veltaria.cutsongs.Entities.MusicInfoUploader
import com.veltaria.cutsongs.Models.MusicFile
import com.veltaria.cutsongs.Services.SuggestionsService
import com.veltaria.cutsongs.SoundEditor.CheapSoundFile
import com.veltaria.cutsongs.Utils.Constants
import com.veltaria.cutsongs.Utils.MediaStoreFetcher
import com.veltaria.cutsongs.Utils.SharedPref
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SuggestionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sp = SharedPref(app)
    /**
     * Seconds, matching the date-added values given to InsertMusic and addSong.
     */
    private val now = System.currentTimeMillis() / 1000

    // 60 s of mono pink noise, loud from 20 s to 32 s; lame's MP3 of it when lame options are given
    private fun song(name: String, vararg lame: String): File {
        val wav = File(app.cacheDir, "$name.wav")
        // 16 kHz mono: quiet for 20 s, loud from 20 s to 32 s, then quiet for 28 s.
        run("sox", "-n", "-b", "16", "-r", "16000", "-c", "1", wav.path, "synth", "20", "pinknoise", "vol", "0.05",
                ":", "synth", "12", "pinknoise", "vol", "0.8", ":", "synth", "28", "pinknoise", "vol", "0.05")
        // With no lame options the WAV itself is returned; otherwise an MP3 encoded with those
        // options.
        return if (lame.isEmpty()) wav else File(app.cacheDir, "$name.mp3").also { run("lame", "--quiet", *lame, wav.path, it.path) }
    }

    private fun run(vararg cmd: String) = assertEquals(0, ProcessBuilder(*cmd).inheritIO().start().waitFor())

    private fun tone(name: String) = File(Environment.getExternalStorageDirectory(), "CutSongs/RingTone/$name").path

    // Started as the app starts it: the service works on its own thread, database answers come on the main thread
    private fun suggest(): Intent {
        val service = Robolectric.buildService(SuggestionsService::class.java).create().startCommand(0, 1).get()
        val end = System.currentTimeMillis() + 60000
        // Idling the main looper runs the database callbacks the service posts there. The loop
        // ends when the service stops itself or after 60 s, and the 5 ms sleep keeps it from
        // spinning.
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // single() fails unless exactly one such broadcast was sent.
        return shadowOf(app).broadcastIntents.single { it.action == "Notification_intent" }
    }

    @After
    fun server() = FirebaseRemoteConfig.SERVER.clear()

    @Test
    fun mostPlayedRecentSongIsRecognisedAndCutFromTheStartUploadedByMusicInfoJob() {
        val mp3 = song("track", "--tt", "Song", "--ta", "Band", "--tl", "Disc", "--id3v1-only")
        val db = DBHelper.getInstance(app)
        // Play counts below give the tagged MP3 2, /new.mp3 1 and /old.mp3 3. /old.mp3 is the most
        // played but was added at second 1, so among the recent songs the MP3 leads.
        for ((path, date) in listOf(mp3.path to now, "/new.mp3" to now, "/old.mp3" to 1L)) db.InsertMusic(MusicFile(path, "track 01", "Band", "Disc", 60000), date)
        for (path in listOf(mp3.path, mp3.path, "/new.mp3", "/old.mp3", "/old.mp3", "/old.mp3")) db.IncreasePlayCount(path)
        // stored under the title the recogniser reads from the tag, not the library's
        for ((key, value) in listOf(Constants.FIREBASE_MUISC_TITLE_NODE to "Song", Constants.FIREBASE_MUISC_PATH_NODE to mp3.path,
                        Constants.FIREBASE_MUISC_START_POINT_NODE to "5000", Constants.FIREBASE_MUISC_END_POINT_NODE to "35000")) sp.SaveString(key, value)
        sp.SaveInt(Constants.FIREBASE_MUISC_DURATION_NODE, 60000)
        MusicInfoJob.scheduleTask()
        val common = JobProxy.Common(Robolectric.setupService(PlatformJobService::class.java), JobCat("test"),
                JobManager.instance().getAllJobRequestsForTag(MusicInfoJob.TAG).single().jobId)
        // Runs the scheduled job's pending request directly through JobProxy.Common instead of
        // waiting for the scheduler, and expects SUCCESS.
        assertEquals(Job.Result.SUCCESS, common.executeJobRequest(common.getPendingRequest(true, true)))

        val sent = suggest()
        // The expected tone name is the library title "track 01" without its space, plus the
        // source's extension.
        assertEquals(listOf(tone("track01.mp3"), mp3.path, "track 01", "RINGTONE"), listOf(Constants.KEY_SAVED_RINGTONE_PATH,
                DBHelper.MUSIC_COLUMN_path, DBHelper.MUSIC_COLUMN_title, DBHelper.MUSIC_COLUMN_Type).map { sent.getStringExtra(it) })
        // 35000 − 5000 = 30000 ms, from the saved start and end points.
        assertEquals(30000, sent.getIntExtra(Constants.KEY_TONE_DURATION, 0))
        val sound = CheapSoundFile.create(mp3.path, null)!!
        val (from, to) = listOf(5.0, 35.0).map { sound.secondsToFrames(it) }
        // Builds the expected tone by cutting the same MP3 from 5 s to 35 s with the same writer
        // arguments, so the saved ringtone must match it byte for byte.
        val expected = File(app.cacheDir, "5to35.mp3").also { sound.WriteFile(it, from, to - from, false, false, 0) }
        assertArrayEquals(expected.readBytes(), File(tone("track01.mp3")).readBytes())
    }

    @Test
    fun withRecognitionOffAndNoCrowdCutAWavSongIsCutAtItsLoudPart() {
        sp.SaveBoolean(Constants.KEY_REC_CHECK, false)
        // Recognition is turned off both in local preferences and in the remote config.
        FirebaseRemoteConfig.SERVER[Constants.KEY_REC_CHECK] = false
        TestMedia.install()
        TestMedia.addSong(song("loud").path, "Loud", "Nobody", "Nothing", 60000, now)
        MediaStoreFetcher(app)

        val sent = suggest()
        assertEquals(tone("Loud.wav"), sent.getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH))
        // Allows 1 ms of difference from 30000.
        assertEquals(30000.0, sent.getIntExtra(Constants.KEY_TONE_DURATION, 0).toDouble(), 1.0)
        val cut = CheapSoundFile.create(tone("Loud.wav"), null)!!
        // 1152 samples per frame at 16 kHz: about 417 frames gives 30.02 s, inside the 0.2 s
        // tolerance.
        assertEquals(30.0, cut.mNumFrames * 1152 / 16000.0, 0.2)
        // The loud part lasts only 12 s, so a 30 s cut that starts in it must end in quiet audio,
        // and its first frame gain must be over five times its last.
        assertTrue(cut.mFrameGains.first() > 5 * cut.mFrameGains.last())
    }

    @Test
    fun anUnrecognisedSongWithPunctuatedTagsIsCutWhereItsCrowdCutStarts() {
        TestMedia.install()
        val wav = song("tagless")
        // The WAV has no ID3v1 tag, so the recogniser stub finds nothing. The artist and album
        // carry a slash and a period.
        TestMedia.addSong(wav.path, "Loud", "AC/DC", "Vol. 1", 60000, now)
        MediaStoreFetcher(app)
        MusicInfoUploader(app, "Loud", wav.path, 60000, 40000.0, 70000.0, "RINGTONE")
        suggest()
        // From 40 s, only 20 s of the 60 s song remain, although the end given is 70 s.
        assertEquals(20.0, CheapSoundFile.create(tone("Loud.wav"), null)!!.mNumFrames * 1152 / 16000.0, 0.2)
    }

    @Test
    fun anEmptyLibraryEndsQuietly() {
        // handleIntent runs on the test thread, and with nothing in the database or media store no
        // broadcast may follow.
        Robolectric.buildIntentService(SuggestionsService::class.java, Intent()).create().handleIntent()
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == "Notification_intent" })
    }
}
