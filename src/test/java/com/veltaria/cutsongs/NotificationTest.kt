/*
 * Covers three ways the app is reached outside its screens: the suggestion notification built from
 * the Notification_intent broadcast and what tapping it does, play counting from a music player's
 * metachanged broadcast, and Firebase push messages. Broadcasts and pending intents are delivered
 * when the main looper is drained, so each send is followed by idle before anything is checked.
 * notifications lists what the NotificationManager currently has posted.
 */
package com.veltaria.cutsongs

import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.RingtoneManager
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import com.veltaria.cutsongs.Activties.Activity_Settings
import com.veltaria.cutsongs.DataBase.DBHelper
import com.veltaria.cutsongs.ServerSide.FirebaseInstanceIDService
import com.veltaria.cutsongs.ServerSide.FirebaseMessagingService
import com.veltaria.cutsongs.Utils.Constants
import com.veltaria.cutsongs.Utils.MediaStoreFetcher
import com.veltaria.cutsongs.Utils.SharedPref
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun suggestionNotificationTapChecksPermissionsThenDialogSetsTheRingtone() {
        TestMedia.install()
        // The name shown in the notification title comes from this SharedPref value.
        SharedPref(app).SaveString(Activity_Settings.KEY_PREF_User_Name, "Ann")
        val tone = Environment.getExternalStorageDirectory().path + "/CutSongs/RingTone/Song.mp3"
        app.sendBroadcast(Intent("Notification_intent").putExtra(Constants.KEY_SAVED_RINGTONE_PATH, tone)
                .putExtra(DBHelper.MUSIC_COLUMN_title, "A Very Long Song Title"))
        idle()
        val n = notifications.allNotifications.single()
        assertEquals("Hey Ann!", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The short text cuts the title to A Very Long Song.. while the big text keeps it whole.
        for ((key, part) in listOf(Notification.EXTRA_TEXT to " A Very Long Song.. ",
                        Notification.EXTRA_BIG_TEXT to " A Very Long Song Title ")) assertTrue(n.extras.getCharSequence(key)!!.contains(part))

        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Sets the WRITE_SETTINGS app-op for this app's uid; MODE_ERRORED denies it and
        // MODE_ALLOWED grants it.
        val writeSettings = { mode: Int -> appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, mode) }
        // Taps are checked in order. Without overlay permission, a tap opens the overlay settings
        // page. With overlay but without write-settings, it opens the write-settings page. With
        // both, the notification is removed and a dialog naming the song appears.
        ShadowSettings.setCanDrawOverlays(false)
        n.contentIntent.send(); idle()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        writeSettings(AppOpsManager.MODE_ERRORED)
        n.contentIntent.send(); idle()
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        writeSettings(AppOpsManager.MODE_ALLOWED)
        n.contentIntent.send(); idle()
        assertTrue(notifications.allNotifications.isEmpty())
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.contains("A Very Long Song Title"))
        // The positive button makes the tone the default ringtone; the default URI is then
        // resolved to its file path and compared with tone.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        val uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)
        app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use { assertTrue(it.moveToFirst() && it.getString(0) == tone) }
    }

    @Test
    fun playerBroadcastCountsAPlayOnlyForATitleNamingOneSong() {
        TestMedia.install()
        // Two songs share the title Twin.
        for ((path, title) in listOf("/m/a.mp3" to "Don't Stop", "/m/b.mp3" to "Twin", "/m/c.mp3" to "Twin"))
            TestMedia.addSong(path, title, "X", "Y", 60000, 1)
        // Fills the music table from TestMedia so that the broadcasts below have rows to count.
        MediaStoreFetcher(app)
        // The unique title gets one play and the shared title gets none; rows are read in path
        // order, so the counts are for a, b and c.
        for (track in listOf("Don't Stop", "Twin")) app.sendBroadcast(Intent("com.android.music.metachanged").putExtra("track", track))
        idle()
        DBHelper.getInstance(app).readableDatabase.rawQuery("SELECT play_count FROM music ORDER BY path", null).use {
            assertEquals(listOf(1, 0, 0), generateSequence { if (it.moveToNext()) it.getInt(0) else null }.toList())
        }
    }

    @Test
    fun pushMessagesPostANotificationEachAndTokenRefreshReadsTheToken() {
        // The messaging event must resolve to FirebaseMessagingService and to nothing else;
        // single() fails on zero or on several matches.
        assertEquals(FirebaseMessagingService::class.java.name, app.packageManager.queryIntentServices(
                Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single().serviceInfo.name)
        val service = Robolectric.setupService(FirebaseMessagingService::class.java)
        for (body in listOf("First", "Second")) service.onMessageReceived(RemoteMessage(RemoteMessage.Notification("News", body)))
        // A message without a notification still posts one, titled CutSongs, whose text renders as
        // null.
        service.onMessageReceived(RemoteMessage(null))
        // Compared as a set, so the order of posting does not matter.
        assertEquals(setOf("News: First", "News: Second", "CutSongs: null"), notifications.allNotifications.map {
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }.toSet())
        // Sending each content intent and refreshing the token must not throw; nothing more is
        // checked.
        notifications.allNotifications.forEach { it.contentIntent.send() }
        Robolectric.setupService(FirebaseInstanceIDService::class.java).onTokenRefresh()
    }
}
