/*
 * Runs the app from launch to a settled home screen without assertions. It fills TestMedia from
 * audio files, starts Activity_Main, and drains delayed main-thread work. It then runs the started
 * services by hand and waits until the cache folder holds one file per listed song. Finally it
 * prints the cache count, the toolbar title, the drawer rows and each song with its duration.
 */
package com.veltaria.cutsongs

import android.app.IntentService
import android.content.Intent
import android.os.Looper
import android.support.v4.view.GravityCompat
import android.widget.ListView
import android.widget.TextView
import com.veltaria.cutsongs.Activties.Activity_Main
import com.veltaria.cutsongs.Models.MusicFile
import com.veltaria.cutsongs.SoundEditor.CheapSoundFile
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Starts the app in its host as the launcher does and prints what the screen shows; the audio files
 * in the folder given as -Dmusic stand for the device's music library. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        TestMedia.install()
        // Uses the current directory if -Dmusic is not set. Sorting fixes the order in which songs
        // are added, and files that CheapSoundFile cannot read are skipped.
        File(System.getProperty("music") ?: ".").listFiles()?.sorted()?.forEach { file ->
            val sound = CheapSoundFile.create(file.path, null) ?: return@forEach
            // Duration in ms is frames × samples per frame × 1000 / sample rate; for example,
            // 10000 × 1152 × 1000 / 44100 gives 261224. The product is taken as a Long so it does
            // not overflow Int, and the date is given in seconds.
            TestMedia.addSong(file.path, file.nameWithoutExtension, "<unknown>", "<unknown>",
                    (sound.mNumFrames.toLong() * sound.mSamplesPerFrame * 1000 / sound.mSampleRate).toInt(), file.lastModified() / 1000)
        }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(Activity_Main::class.java, intent).setup().get()
        // Runs every task due within the next 11 seconds of looper time, so delayed start-up work
        // gets to post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        // The host runs the services the start-up work started (the waveform cache)
        generateSequence { shadowOf(activity.application).nextStartedService }.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildIntentService(Class.forName(it.component!!.className) as Class<IntentService>, it).create().handleIntent()
        }
        // Names ending in .tmp are not counted, and a missing folder counts as 0.
        val cached = { File(UILapplication.musicCache).list()?.count { !it.endsWith(".tmp") } ?: 0 }
        val deadline = System.currentTimeMillis() + 30000
        // Polls every 200 ms until there are as many cache files as listed songs or 30 seconds
        // have passed; the count is printed either way.
        while (cached() < list(activity).count && System.currentTimeMillis() < deadline) Thread.sleep(200)
        println("Waveform caches: " + cached())
        // Passing false skips the animation, so a single idle lays out the drawer rows.
        activity.drawer_layout.openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idle()
        println("Toolbar: " + activity.toolbar.title)
        val drawer = activity.nav_drawer_recycler_view
        println("Drawer: " + (0 until drawer.childCount).map { drawer.getChildAt(it).findViewById<TextView>(R.id.menu_title).text })
        val list = list(activity)
        (0 until list.count).map { list.getItem(it) as MusicFile }.forEach { println("Song: " + it.musicTitle + " (" + it.duration + " ms)") }
    }

    /**
     * The fragment and its view must both exist by now, or the !! ends the run.
     */
    private fun list(activity: Activity_Main) = activity.fragment!!.view!!.findViewById<ListView>(R.id.selection_list).adapter
}
