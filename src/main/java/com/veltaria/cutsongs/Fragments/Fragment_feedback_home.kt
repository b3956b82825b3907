/*
 * Shows a menu of four feedback options, each a row whose icon comes from the shared Icons array.
 * Tapping the first row opens the running app's store page. Tapping any other row gives its icon a
 * transition name equal to the row's label, then passes the label, the icon view and the icon's
 * tag to the host activity through OnFeedbackOptionListener. onAttach checks that the host
 * implements that listener. A fade-in plays only when this same instance builds its view again.
 */
package com.veltaria.cutsongs.Fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.veltaria.cutsongs.Listeners.OnFeedbackOptionListener
import com.veltaria.cutsongs.R

class Fragment_feedback_home : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach to the host activity; onClick uses it without a null check.
     */
    internal var mCallback: OnFeedbackOptionListener? = null
    /**
     * Kept on the fragment instance rather than the view, so it stays true when the view is
     * destroyed and rebuilt while the object lives.
     */
    internal var ShownBefore: Boolean = false

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_feedback_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Row n gets Icons[n-1]; a missing id in the layout makes findViewById return null and the
        // call throw.
        this.view!!.findViewById<ImageView>(R.id.feedback_option1_icon).setImageResource(Icons[0])
        this.view!!.findViewById<ImageView>(R.id.feedback_option2_icon).setImageResource(Icons[1])
        this.view!!.findViewById<ImageView>(R.id.feedback_option3_icon).setImageResource(Icons[2])
        this.view!!.findViewById<ImageView>(R.id.feedback_option4_icon).setImageResource(Icons[3])


        this.view!!.findViewById<LinearLayout>(R.id.feedback_option1).setOnClickListener(this)
        this.view!!.findViewById<LinearLayout>(R.id.feedback_option2).setOnClickListener(this)
        this.view!!.findViewById<LinearLayout>(R.id.feedback_option3).setOnClickListener(this)
        this.view!!.findViewById<LinearLayout>(R.id.feedback_option4).setOnClickListener(this)

    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fade in only when the view is shown again, not on the first creation
        if (ShownBefore) {
            val fadeIn = AlphaAnimation(0f, 1f)
            fadeIn.duration = 1000
            val animation = AnimationSet(true)
            animation.addAnimation(fadeIn)
            this.view!!.findViewById<RelativeLayout>(R.id.Container_view).animation = animation
        } else {
            ShownBefore = true
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // A null context casts to null without error; a context of any other type throws, and
            // that is rethrown with a clearer message.
            mCallback = context as OnFeedbackOptionListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(context!!.toString() + " must implement OnFeedbackOptionListener")
        }

    }

    override fun onClick(view: View) {

        // Only the first row is matched by id; any other clicked view is assumed to be a row whose
        // child 0 is the icon and child 1 the label TextView.
        if (view.id == this.view!!.findViewById<LinearLayout>(R.id.feedback_option1).id ) {

            launchMarket(activity!!)

        }else {
            val _Layout = view as LinearLayout
            val _ICON = _Layout.getChildAt(0)
            val _Text = _Layout.getChildAt(1) as TextView
            // Fragment_feedback_options gives its icon this same name, the option label.
            ViewCompat.setTransitionName(_ICON, _Text.text.toString())
            mCallback!!.OnOptionSelected(_Text.text.toString(), _Layout.getChildAt(0), _Layout.getChildAt(0).tag.toString())
        }
    }

        fun launchMarket(activity: Activity) {
            val uri = Uri.parse("market://details?id=" + activity.applicationContext.packageName)
            val myAppLinkToMarket = Intent(Intent.ACTION_VIEW, uri)
            try {
                activity.startActivity(myAppLinkToMarket)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, " unable to find market app", Toast.LENGTH_LONG).show()
            }

        }

    companion object {

        /**
         * Fragment_feedback_options indexes this array by its parsed IconIndex, so the order is
         * shared between both screens.
         */
        var Icons : IntArray = intArrayOf(R.drawable.feedback_ic1, R.drawable.feedback_ic2, R.drawable.feedback_ic3, R.drawable.feedback_ic4)

    }
}
