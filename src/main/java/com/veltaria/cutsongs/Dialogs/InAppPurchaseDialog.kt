/*
 * Shows a titleless dialog with a transparent window background over Activity_Main, and sends its
 * button's click back to the activity's onPurchase so that purchase handling stays in the
 * activity.
 */
package com.veltaria.cutsongs.Dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window

import com.veltaria.cutsongs.Activties.Activity_Main
import com.veltaria.cutsongs.R
import com.veltaria.cutsongs.Utils.ViewUtil
import com.veltaria.cutsongs.Views.CustomButton

class InAppPurchaseDialog(_context: Activity_Main) : Dialog(_context) {
    internal var baseActivity: Activity_Main = _context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // This must come before setContentView, because a window rejects feature requests once its
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_inapp_purchase)


        val Button_Login = findViewById<View>(R.id.Button_Login) as CustomButton
        ViewUtil.SetOntouchListener(Button_Login)

        (findViewById<View>(R.id.Button_Login) as CustomButton).setOnClickListener({
            baseActivity.onPurchase()
        })
    }
}
