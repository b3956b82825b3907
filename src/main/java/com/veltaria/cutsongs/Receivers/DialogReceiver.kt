/*
 * Shows SuggestionAlertDialog for an incoming broadcast, but on Android M and later only once the
 * app may both draw overlays and write system settings. Each missing permission sends the user to
 * its system settings screen instead, with the overlay permission checked first. When that
 * happens, this call returns without a dialog, so the dialog can only appear on a later broadcast.
 * Before M, the dialog opens at once.
 */
package com.veltaria.cutsongs.Receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.veltaria.cutsongs.Dialogs.SuggestionAlertDialog
import com.veltaria.cutsongs.Utils.Constants

class DialogReceiver : BroadcastReceiver() {
     /**
      * Set at the start of onReceive so that openAndroidPermissionsMenu, which takes no
      * parameters, can start its activity; it must be assigned before that method runs.
      */
     internal lateinit var context: Context
    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                val permissionintent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.packageName))

                // The receiver's context is not an Activity, so starting a settings screen from it
                // needs FLAG_ACTIVITY_NEW_TASK.
                permissionintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(permissionintent)
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (android.provider.Settings.System.canWrite(context)) {
                    val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    mNotificationManager.cancel(Constants.NOTIFICATION_ID)
                    SuggestionAlertDialog(context).InitAlertDialog(context,intent)
                } else {
                    openAndroidPermissionsMenu()

                }
            }
        }else{
            SuggestionAlertDialog(context).InitAlertDialog(context,intent)
        }
    }

    private fun openAndroidPermissionsMenu() {
        val intent = Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS)
        intent.data = Uri.parse("package:" + context.getPackageName())
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

}
