/*
 * Posts the app's ringtone notification from the broadcast's extras: cached tone path, title,
 * original path and tone duration. The same extras are copied into a broadcast with the action
 * "DialogReceiver", which fires when the notification is tapped. The title greets the user name
 * stored in SharedPref. The expanded text keeps the full track title, while the collapsed text and
 * ticker use a shortened one.
 */
package com.veltaria.cutsongs.Receivers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.veltaria.cutsongs.Activties.Activity_Settings
import com.veltaria.cutsongs.DataBase.DBHelper
import com.veltaria.cutsongs.R
import com.veltaria.cutsongs.Utils.Constants
import com.veltaria.cutsongs.Utils.SharedPref

class NotificationReciever : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        val Cachepath = intent.getStringExtra(Constants.KEY_SAVED_RINGTONE_PATH)
        var title = intent.getStringExtra(DBHelper.MUSIC_COLUMN_title)
        val orignalpath = intent.getStringExtra(DBHelper.MUSIC_COLUMN_path)
        val toneduration = intent.getIntExtra(Constants.KEY_TONE_DURATION,0)

        val alertintent = Intent("DialogReceiver")
        val icon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher)
        val Msgtype = context.getString(R.string.settings_RingTone_Title)
        val lengthlimit = 16

        alertintent.putExtra(DBHelper.MUSIC_COLUMN_title, title)
        alertintent.putExtra(DBHelper.MUSIC_COLUMN_path, orignalpath)
        alertintent.putExtra(Constants.KEY_SAVED_RINGTONE_PATH, Cachepath)
        alertintent.putExtra(Constants.KEY_TONE_DURATION, toneduration)

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each new
            // notification overwrites the extras that a tap delivers.
            val pendingalertintent = PendingIntent.getBroadcast(context,0,alertintent,PendingIntent.FLAG_UPDATE_CURRENT)


            // When no name is stored this is empty, and the title ends directly with the
            // exclamation mark.
            val username = SharedPref(context).LoadString(Activity_Settings.KEY_PREF_User_Name,"")

            val strtitle = context.getString(R.string.notification_alert_title1) + username + "!"
            val Bigmessage = context.getString(R.string.notification_alert_title2) +
                    " " + title + " " +context.getString(R.string.notification_alert_title3) +
                    " " + Msgtype

        // Shortens only the collapsed text, since Bigmessage was built first: a 20-character title
        // becomes its first 16 characters plus "..", 18 in all, while 16 or fewer stays whole.
        if (title.length >lengthlimit)title = title.substring(0,lengthlimit) + ".."

        val message = context.getString(R.string.notification_alert_title2) +
                " " + title + " " +context.getString(R.string.notification_alert_title3) +
                " " + Msgtype

            val builder = android.support.v7.app.NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(icon)
                    .setTicker(message)
                    .setContentTitle(strtitle)
                    .setContentText(message)
                    .setStyle(NotificationCompat.BigTextStyle()
                            .bigText(Bigmessage))
                    .setContentIntent(pendingalertintent)
            // From M on, tapping leaves the notification up; DialogReceiver cancels it by
            // Constants.NOTIFICATION_ID once both permissions are held.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M) {
                builder.setAutoCancel(false)
                builder.setOngoing(false)
            }
            else builder.setAutoCancel(true)


            val notificationmanager = context
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Build the notification and issues it with notification manager.
            val notiNotification = builder.build()
            // The fixed ID replaces any earlier notification posted under it instead of adding
            // another.
            notificationmanager.notify(Constants.NOTIFICATION_ID, notiNotification)


    }
}
