/*
 * Hosts the feedback screens in a single container. The home fragment is added on first creation,
 * and each chosen option replaces it with an options fragment, carrying the tapped icon across as
 * a shared element. Because the replacement goes on the back stack, back returns to home.
 */
package com.veltaria.cutsongs.Activties

import android.os.Build
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.transition.TransitionInflater
import android.view.View
import com.veltaria.cutsongs.Fragments.Fragment_feedback_home
import com.veltaria.cutsongs.Fragments.Fragment_feedback_options
import com.veltaria.cutsongs.Listeners.OnFeedbackOptionListener
import com.veltaria.cutsongs.R

class Activity_Feedback : AppCompatActivity(), OnFeedbackOptionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and adding again would stack a second copy.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().add(R.id.feedback_container, Fragment_feedback_home()).commit()
    }

    override fun OnOptionSelected(text: String, iconView: View, tag: String) {
        val fragment = Fragment_feedback_options.newInstance(text, tag)
        // The move transition needs API 21, so below it the options fragment is swapped in without
        // this enter animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            fragment.sharedElementEnterTransition = TransitionInflater.from(this).inflateTransition(android.R.transition.move)
        supportFragmentManager.beginTransaction()
                .addSharedElement(iconView, ViewCompat.getTransitionName(iconView))
                .replace(R.id.feedback_container, fragment)
                .addToBackStack(null)
                .commit()
    }
}
