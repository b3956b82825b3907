/*
 * Drives Activity_Feedback: the store option, the form opened by an option, the checks on empty
 * fields, a full post read back from the feedbacks root, and leaving the form before the post
 * completes. The field initializer builds a fresh activity for each test. click drains the main
 * looper after each click so that posted work runs before the next assertion.
 */
package com.veltaria.cutsongs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.veltaria.cutsongs.Activties.Activity_Feedback
import com.veltaria.cutsongs.Utils.FirebaseUtil
import android.widget.Button
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val activity = Robolectric.buildActivity(Activity_Feedback::class.java).setup().get()

    private fun click(id: Int) {
        // performClick runs the handler synchronously; the idle that follows runs whatever the
        // handler posted.
        activity.findViewById(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun form(): Pair<EditText, EditText> {
        // These tests open the form through option 2, so its hint and icon are the ones expected.
        click(R.id.feedback_option2)
        return (activity.findViewById(R.id.editTextTitle) as EditText) to (activity.findViewById(R.id.editTextSummery) as EditText)
    }

    @Test
    fun storeOptionOpensStorePageOrToasts() {
        // The first click records the store intent as started. checkActivities(true) then makes
        // unresolvable intents throw, so the second click takes the path where no store app exists
        // and shows a toast.
        click(R.id.feedback_option1)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=com.veltaria.cutsongs", intent.dataString)
        shadowOf(activity.application).checkActivities(true)
        click(R.id.feedback_option1)
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun optionOpensFormWithItsIconAndText() {
        val summary = form().second
        assertEquals(activity.getString(R.string.feedback_option2), summary.hint)
        val icon = activity.findViewById(R.id.feedback_option_icon) as ImageView
        // createdFromResId tells which drawable resource the icon was set from.
        assertEquals(R.drawable.feedback_ic2, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun emptyFieldsToast() {
        val (title, _) = form()
        // With both fields empty, the missing title is reported; once a title is set, the missing
        // summary is reported. This shows that the title is checked first.
        click(R.id.feedback_buttonPost)
        assertEquals(activity.getString(R.string.feedback_options_title_nodata_toast), ShadowToast.getTextOfLatestToast())
        title.setText("Crash")
        click(R.id.feedback_buttonPost)
        assertEquals(activity.getString(R.string.feedback_options_summery_nodata_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun filledFormPostsShowsDoneAndGoesBack() {
        val (title, summary) = form()
        title.setText("Crash")
        summary.setText("It stops on open")
        // Taken before the post so that the stored millisecond timestamp can be checked as not
        // earlier.
        val start = System.currentTimeMillis()
        click(R.id.feedback_buttonPost)
        var records: Map<*, *>? = null
        // Reads the whole feedbacks root once; records is filled when the looper idles below.
        FirebaseUtil.getFeedbacksRef().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { records = snapshot.value as Map<*, *> }
            override fun onCancelled(error: DatabaseError) {}
        })
        shadowOf(Looper.getMainLooper()).idle()
        // single() also proves that exactly one record was written, and the record's key must
        // equal its id child.
        val (id, record) = records!!.entries.single()
        record as Map<*, *>
        assertEquals(mapOf("id" to id, "title" to "Crash", "description" to "It stops on open"), record - "timestamp")
        assertTrue(record["timestamp"] as Long >= start)
        assertEquals(activity.getString(R.string.feedback_button_done), (activity.findViewById(R.id.feedback_buttonPost) as Button).text)
        // At 1900 ms after the post the form is still showing, and by 2100 ms the options are
        // back; the return falls inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNotNull(activity.findViewById(R.id.editTextTitle))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertNull(activity.findViewById(R.id.editTextTitle))
        assertNotNull(activity.findViewById(R.id.feedback_option1))
    }

    @Test
    fun leavingTheFormBeforeTheWriteCompletesStaysOnTheOptions() {
        val (title, summary) = form()
        title.setText("Crash")
        summary.setText("It stops on open")
        // No idle follows the click, so the write has not completed when back is pressed; even
        // after the 2.1 s in which a finished post would return, the options must still be
        // showing.
        activity.findViewById(R.id.feedback_buttonPost).performClick()
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertNotNull(activity.findViewById(R.id.feedback_option1))
    }
}
