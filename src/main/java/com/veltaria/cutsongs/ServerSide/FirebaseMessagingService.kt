/*
 * Turns each incoming Firebase message into an auto-cancelling notification that plays the default
 * notification sound and opens Activity_Main when tapped. The notification ID comes from a counter
 * in the companion object that rises by one per message, giving each notification its own ID until
 * the counter wraps. The same counter value also serves as the request code of the pending intent.
 */
package com.veltaria.cutsongs.ServerSide

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.support.v4.app.NotificationCompat

import com.google.firebase.messaging.RemoteMessage
import com.veltaria.cutsongs.Activties.Activity_Main
import com.veltaria.cutsongs.R

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {


    override fun onMessageReceived(remoteMessage: RemoteMessage?) {

        generateNotification(remoteMessage)
    }

    private fun generateNotification(remoteMessage : RemoteMessage? ) {
        val intent = Intent(this,Activity_Main::class.java)
        // Clears any activities above an existing Activity_Main in its task before it is shown.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Each notification gets its own one-shot intent, so tapping one leaves the others working.
        val pendingintent = PendingIntent.getActivity(this,NOTIFICATION_ID,intent,PendingIntent.FLAG_ONE_SHOT)
        // A data-only message has no notification part; it and an untitled one get the app's default title.
        val title = remoteMessage!!.notification?.title ?: resources.getString(R.string.Default_Notification_Title)

        val defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val mNotifyBuilder = NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
                .setContentText(remoteMessage.notification?.body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingintent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE)as NotificationManager
        // Once the counter passes 1073741824 it restarts at 0, and the increment after notify
        // continues from 1.
        if (NOTIFICATION_ID > 1073741824){
            NOTIFICATION_ID = 0
        }
        // Post-increment: a counter of 5 posts ID 5 and leaves 6 for the next message.
        notificationManager.notify(NOTIFICATION_ID++,mNotifyBuilder.build())
    }

    companion object {

        var NOTIFICATION_ID = 1
    }


}
