/*
 * Shows a form for one feedback option, created through newInstance with the option's label and
 * icon index as arguments. Once the activity exists, the label becomes the summary hint and the
 * icon's transition name, and the index picks the icon from Fragment_feedback_home.Icons. Posting
 * first checks that the title and summary are not empty, then puts the button in its in-progress
 * value. It then writes a new record under the feedbacks reference in one updateChildren call; a
 * successful write marks the button done and goes back after two seconds.
 */
package com.veltaria.cutsongs.Fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.ImageView
import android.widget.Toast

import com.google.firebase.database.ServerValue
import com.veltaria.cutsongs.Listeners.OnFeedbackOptionListener
import com.veltaria.cutsongs.R
import com.veltaria.cutsongs.Utils.Constants
import com.veltaria.cutsongs.Utils.FirebaseUtil
import com.veltaria.cutsongs.Views.CustomEditText
import com.veltaria.cutsongs.Views.SubmitButton.CircularProgressButton

import java.util.HashMap

class Fragment_feedback_options : Fragment(), View.OnClickListener {
    internal var mCallback: OnFeedbackOptionListener? = null


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_feedback_options, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Throws if the fragment was not made with newInstance, since arguments are then null.
        val args = arguments!!
        val text = args.getString(ARG_OPTION_TEXT)
        val IconIndex = args.getString(ARG_ICON_INDEX)

        this.view!!.findViewById<CustomEditText>(R.id.editTextSummery).hint = text

        this.view!!.findViewById<CircularProgressButton>(R.id.feedback_buttonPost).setOnClickListener(this)
        this.view!!.findViewById<CircularProgressButton>(R.id.feedback_buttonPost).setIndeterminateProgressMode(true)

        // IconIndex must be a decimal index into Icons, 0 to 3. Any other text throws
        // NumberFormatException here, and any other number throws an index error.
        this.view!!.findViewById<ImageView>(R.id.feedback_option_icon).setImageResource(Fragment_feedback_home.Icons[Integer.parseInt(IconIndex)])
        // This matches the name Fragment_feedback_home gives the tapped icon, which is the option
        // label.
        ViewCompat.setTransitionName(this.view!!.findViewById<ImageView>(R.id.feedback_option_icon), text)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fadeIn = AlphaAnimation(0f, 1f)
        // Unlike the home screen, this fade plays every time the view is created.
        fadeIn.duration = 1500
        val animation = AnimationSet(true)
        animation.addAnimation(fadeIn)
        view!!.findViewById<View>(R.id.layout).animation = animation
    }



    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            mCallback = context as OnFeedbackOptionListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(context!!.toString() + " must implement OnFeedbackOptionListener")
        }

    }

    override fun onClick(view: View) {

        val checkedValue = this.view!!.findViewById<CustomEditText>(R.id.editTextTitle).text.toString()
        // matches("") is true only for an empty string, so a title made only of spaces passes.
        if (checkedValue.matches("".toRegex())) {
            Toast.makeText(activity, R.string.feedback_options_title_nodata_toast, Toast.LENGTH_SHORT).show()

        } else {
            // Reached only with a non-empty title; the summary gets the same empty-string check.
            val checkedValue = this.view!!.findViewById<CustomEditText>(R.id.editTextSummery).text.toString()
            if (checkedValue.matches("".toRegex())) {

                Toast.makeText(activity,R.string.feedback_options_summery_nodata_toast, Toast.LENGTH_SHORT).show()

            }  else {
                // 50 marks the post as in progress until the write callback sets 100 or 0.
                this.view!!.findViewById<CircularProgressButton>(R.id.feedback_buttonPost).progress = 50
                val postsRef = FirebaseUtil.getFeedbacksRef()
                // push() makes a new unique child key on the client; nothing is written yet.
                val newPostKey = postsRef.push().key

                // Keys are paths below the feedbacks reference; for example, key K and node N give
                // "K/N". That way all four fields of one record go out in a single update.
                val ReportData = HashMap<String, Any>()

                // A placeholder that the database replaces with its own time when the write is
                // applied.
                ReportData[newPostKey + "/" + Constants.FIREBASE_MUISC_FEEDBACK_TIMESTAMP_NODE] = ServerValue.TIMESTAMP
                // The record also stores its own key.
                ReportData[newPostKey + "/" + Constants.FIREBASE_MUISC_FEEDBACK_FEEDBACK_ID_NODE] = newPostKey
                ReportData[newPostKey + "/" + Constants.FIREBASE_MUISC_FEEDBACK_DESCRIPTION_NODE] = this.view!!.findViewById<CustomEditText>(R.id.editTextSummery).text.toString()
                ReportData[newPostKey + "/" + Constants.FIREBASE_MUISC_FEEDBACK_TITLE_NODE] = this.view!!.findViewById<CustomEditText>(R.id.editTextTitle).text.toString()

                // Called once the write ends, maybe after the user has left the form and its view is
                // gone. A failed write sets the button back to idle and keeps the form for a retry.
                FirebaseUtil.getFeedbacksRef().updateChildren(ReportData) { error, _ ->

                    this.view?.findViewById<CircularProgressButton>(R.id.feedback_buttonPost)?.progress = if (error == null) 100 else 0
                    // After the 2000 ms wait, this goes back only if the fragment still has an
                    // activity; onBackPressed then leaves this form.
                    if (error == null) this.view?.findViewById<CircularProgressButton>(R.id.feedback_buttonPost)?.postDelayed({ if(this.activity != null) this.activity!!.runOnUiThread({ this.activity!!.onBackPressed() }) }, 2000)
                }


            }
        }
    }
    companion object {

        /**
         * These keys are private, so the arguments can only be filled through newInstance.
         */
        private val ARG_OPTION_TEXT = "argKittenNumber"
        private val ARG_ICON_INDEX = "argKittenNumber2"
        /**
         * Both values travel as strings in the arguments bundle, which the framework keeps when it
         * recreates the fragment.
         */
        fun newInstance(text: String, IconIndex: String): Fragment_feedback_options {

            val args = Bundle()
            args.putString(ARG_OPTION_TEXT, text)
            args.putString(ARG_ICON_INDEX, IconIndex)
            val fragment = Fragment_feedback_options()
            fragment.arguments = args
            return fragment
        }
    }
}
