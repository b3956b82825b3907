/*
 * Shows the app name followed by its installed version name, centred in a single text view built
 * in code instead of loaded from a layout.
 */
package com.veltaria.cutsongs.Activties

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.widget.TextView
import com.veltaria.cutsongs.R

class Activity_About : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val about = TextView(this)
        about.gravity = Gravity.CENTER
        about.text = getString(R.string.app_name) + " " + packageManager.getPackageInfo(packageName, 0).versionName
        setContentView(about)
    }
}
