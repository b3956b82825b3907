/*
 * Checks Activity_Settings: the user name, the suggestion job schedule, the library scan, the
 * ringtone picker and clearing the cache. Before each test, TestMedia is installed and every
 * evernote job is cancelled so job counts start at zero. The system ringtone is then pointed at a
 * ringtone row, and the activity is built. Its listeners react to writes on the default shared
 * preferences. click calls a preference's click listener directly, then drains the main looper.
 */
package com.veltaria.cutsongs

import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.media.RingtoneManager
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import com.evernote.android.job.JobManager
import com.veltaria.cutsongs.Activties.Activity_Settings
import com.veltaria.cutsongs.Activties.Activity_Settings.Companion.KEY_PREF_CLEAR_CACHE
import com.veltaria.cutsongs.Activties.Activity_Settings.Companion.KEY_PREF_PUSH_LIBRARY
import com.veltaria.cutsongs.Activties.Activity_Settings.Companion.KEY_PREF_PUSH_NOTIFICATION_SCHEDULE
import com.veltaria.cutsongs.Activties.Activity_Settings.Companion.KEY_PREF_PUSH_RINGTONE
import com.veltaria.cutsongs.Activties.Activity_Settings.Companion.KEY_PREF_RINGTONE
import com.veltaria.cutsongs.Activties.Activity_Settings.Companion.KEY_PREF_User_Name
import com.veltaria.cutsongs.Entities.SuggestionJob
import com.veltaria.cutsongs.Entities.SuggestionJobScheduler
import com.veltaria.cutsongs.Utils.SharedPref
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var activity: Activity_Settings
    private lateinit var prefs: SharedPreferences

    @Before
    fun start() {
        TestMedia.install()
        JobManager.instance().cancelAll()
        // Every data source reports default media info, so a MediaPlayer given any source can
        // proceed.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // Set before the activity is built, so the screen starts with a system ringtone that
        // points at a real ringtone row.
        Settings.System.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.System.RINGTONE, ringtone("/system/ring.ogg", "Classic").toString())
        activity = Robolectric.buildActivity(Activity_Settings::class.java).setup().get()
        prefs = PreferenceManager.getDefaultSharedPreferences(activity)
    }

    /**
     * Adds a song, marks it as an audio/mpeg ringtone in the media provider, and returns its
     * content URI.
     */
    private fun ringtone(path: String, title: String): Uri {
        val uri = TestMedia.addSong(path, title, "", "", 30000, 0)
        RuntimeEnvironment.getApplication().contentResolver.update(uri, ContentValues().apply { put("is_ringtone", 1); put("mime_type", "audio/mpeg") }, null, null)
        return uri
    }

    /**
     * All job requests carrying the suggestion job's tag.
     */
    private fun jobs() = JobManager.instance().getAllJobRequestsForTag(SuggestionJob.TAG)

    private fun click(key: String) {
        val pref = activity.findPreference(key)
        pref.onPreferenceClickListener.onPreferenceClick(pref)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun nameUpdatesSummaryAndSharedPref() {
        // commit notifies the listeners before it returns, so the summary and the SharedPref copy
        // are already updated when they are read.
        prefs.edit().putString(KEY_PREF_User_Name, "Ann").commit()
        assertEquals("Ann", activity.findPreference(KEY_PREF_User_Name).summary)
        assertEquals("Ann", SharedPref(activity).LoadString(KEY_PREF_User_Name, ""))
    }

    @Test
    fun pushToggleCancelsAndSchedules() {
        // Scheduling first gives the switch a job to cancel; switching on again must leave exactly
        // one job.
        SuggestionJobScheduler(activity, false)
        prefs.edit().putBoolean(KEY_PREF_PUSH_RINGTONE, false).commit()
        assertTrue(jobs().isEmpty())
        prefs.edit().putBoolean(KEY_PREF_PUSH_RINGTONE, true).commit()
        assertEquals(1, jobs().size)
    }

    @Test
    fun monthlyReschedulesEvery28Days() {
        prefs.edit().putString(KEY_PREF_PUSH_NOTIFICATION_SCHEDULE, "Monthly").commit()
        // Choosing Monthly leaves a single job with a 28-day interval.
        assertEquals(TimeUnit.DAYS.toMillis(28), jobs().single().intervalMs)
    }

    @Test
    fun startSchedulesOnlyWhenNoneExists() {
        // The second call finds the job from the first and keeps its 7-day interval, even though
        // SharedPref now says Monthly.
        SuggestionJobScheduler(activity, false)
        SharedPref(activity).SaveString(KEY_PREF_PUSH_NOTIFICATION_SCHEDULE, "Monthly")
        SuggestionJobScheduler(activity, false)
        assertEquals(TimeUnit.DAYS.toMillis(7), jobs().single().intervalMs)
    }

    @Test
    fun scanBroadcastsAndToasts() {
        click(KEY_PREF_PUSH_LIBRARY)
        // The scan goes out as a media scanner broadcast, and it is the last broadcast sent.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(activity.application).broadcastIntents.last().action)
        assertEquals(activity.getString(R.string.settings_Refreshing_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickedRingtoneBecomesDefaultAndSummary() {
        val song = ringtone("/music/tune.mp3", "Tune")
        // After the pick, the default ringtone is a different URI whose row has the same path and
        // is marked as a ringtone.
        prefs.edit().putString(KEY_PREF_RINGTONE, song.toString()).commit()
        shadowOf(Looper.getMainLooper()).idle()
        val default = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE)
        activity.contentResolver.query(default, arrayOf("_data", "is_ringtone"), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("/music/tune.mp3", it.getString(0))
            assertEquals(1, it.getInt(1))
        }
        assertNotEquals(song, default)
        // The summary shows the picked tone's title.
        assertEquals("Tune", activity.findPreference(KEY_PREF_RINGTONE).summary)
    }

    @Test
    fun clearCacheDeletesFolderAndToasts() {
        val dir = File(UILapplication.musicCache)
        // A nested file checks that the whole folder tree is removed, not only its direct files.
        File(dir, "sub/wave").apply { parentFile!!.mkdirs() }.writeText("x")
        click(KEY_PREF_CLEAR_CACHE)
        assertFalse(dir.exists())
        assertEquals(activity.getString(R.string.settings_Cache_clear_toast), ShadowToast.getTextOfLatestToast())
    }
}
