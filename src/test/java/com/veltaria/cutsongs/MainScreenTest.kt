/*
 * Checks Activity_Main with three fixed songs: listing and search, the drawer, the History page,
 * the share, invite and About rows, pressing back twice to exit, and ad consent. Before each test,
 * TestMedia is installed and the songs are added. start builds the activity and gives the main
 * looper 300 ms. titles reads straight from the current fragment's list adapter, so it reflects
 * whichever page and filter are showing.
 */
package com.veltaria.cutsongs

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Animatable
import android.os.Environment
import android.os.Looper
import android.support.v4.view.GravityCompat
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.SearchView
import android.widget.ListView
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.consent.DebugGeography
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.InterstitialAd
import com.veltaria.cutsongs.Activties.Activity_About
import com.veltaria.cutsongs.Activties.Activity_Main
import com.veltaria.cutsongs.Models.MusicFile
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun songs() {
        TestMedia.install()
        TestMedia.addSong("/music/a.mp3", "Alpha Song", "Ann", "One", 180000, 1_600_000_000)
        TestMedia.addSong("/music/b.mp3", "Beta", "Bob", "Two", 200000, 1_600_000_000)
        TestMedia.addSong("/music/c.mp3", "Gamma", "Alphaville", "Three", 210000, 1_600_000_000)
    }

    private fun start(): Activity_Main {
        val activity = Robolectric.buildActivity(Activity_Main::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return activity
    }

    private fun titles(activity: Activity_Main): List<String?> {
        val adapter = activity.fragment!!.view!!.findViewById<ListView>(R.id.selection_list).adapter
        return (0 until adapter.count).map { (adapter.getItem(it) as MusicFile).musicTitle }
    }

    @Test
    fun homeListsSongsAndSearchNarrowsThenRestores() {
        val activity = start()
        assertEquals("Home", activity.toolbar.title)
        assertEquals(listOf("Alpha Song", "Beta", "Gamma"), titles(activity))
        val item = activity.toolbar.menu.findItem(R.id.menu_search)
        MenuItemCompat.expandActionView(item)
        (MenuItemCompat.getActionView(item) as SearchView).setQuery("alpha", false)
        // alpha matches Alpha Song by title and Gamma by its artist Alphaville, ignoring case;
        // Beta matches neither.
        assertEquals(listOf("Alpha Song", "Gamma"), titles(activity))
        MenuItemCompat.collapseActionView(item)
        // Collapsing the search view brings back all three songs.
        assertEquals(3, titles(activity).size)
    }

    @Test
    fun drawerShowsNineRowsAndStartsAWave() {
        val activity = start()
        activity.drawer_layout.openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idle()
        // The drawer has nine rows, and the wave container's background is an Animatable.
        assertEquals(9, activity.nav_drawer_recycler_view.adapter!!.itemCount)
        assertTrue(activity.WaveContainer.background is Animatable)
    }

    @Test
    fun historyListsTheCutTones() {
        // History shows the files in CutSongs/RingTone on external storage, named without their
        // extension; what the file contains does not matter.
        val dir = File(Environment.getExternalStorageDirectory(), "CutSongs/RingTone")
        dir.mkdirs()
        File(dir, "Beta.mp3").writeText("x")
        val activity = start()
        // Drawer rows are chosen by their text.
        activity.Item("History")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("History", activity.toolbar.title)
        assertEquals(listOf("Beta"), titles(activity))
    }

    @Test
    fun shareInviteAndAboutOpenTheirScreens() {
        val activity = start()
        activity.Item("Share app")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        activity.Item("Invite friends")
        val invite = shadowOf(activity).nextStartedActivity
        // The canceled invite result is handed back to the activity before About is chosen.
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.action)
        shadowOf(activity).receiveResult(invite, Activity.RESULT_CANCELED, null)
        activity.Item("About")
        assertEquals(Activity_About::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun backToastsThenFinishesOnASecondPress() {
        val activity = start()
        // The second press follows with no clock advance, so it lands right after the toast.
        activity.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun consentShowsTheFormInTheEeaAndToastsOutside() {
        // With the default geography, start makes no form and shows a toast. With the EEA
        // geography forced, start builds a form, and once consent is non-personalized, the next
        // start's interstitial request carries npa set to 1 in the AdMob extras.
        assertNull(start().form)
        assertTrue(ShadowToast.showedToast("Not In EEA"))
        ConsentInformation.getInstance(null).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA)
        // The finally block puts the geography back to disabled and the status back to unknown, so
        // the shared ConsentInformation does not carry the EEA setup into other tests.
        try {
            assertNotNull(start().form)
            ConsentInformation.getInstance(null).consentStatus = ConsentStatus.NON_PERSONALIZED
            start()
            // lastRequest is the latest interstitial request; npa is read from the extras bundle
            // for AdMobAdapter.
            assertEquals("1", InterstitialAd.lastRequest.getNetworkExtrasBundle(AdMobAdapter::class.java).getString("npa"))
        } finally {
            ConsentInformation.getInstance(null).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_DISABLED)
            ConsentInformation.getInstance(null).consentStatus = ConsentStatus.UNKNOWN
        }
    }
}
