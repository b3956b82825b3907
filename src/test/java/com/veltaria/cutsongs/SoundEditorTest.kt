/*
 * Makes a 60 s stereo WAV and an MP3 of it with the external sox and lame tools, once per class.
 * It then checks that CheapSoundFile reads both files, scales and filters them, and cuts them, and
 * that the GenerateWaveFormCache service writes caches for songs in the database. Each test reads
 * the lazy `made` first, so whichever test runs first builds the shared files, and clean() deletes
 * the temp directory after all tests. The cache test gets WaveFormCompletionEvents through
 * EventBus on this instance and waits on them through a blocking queue.
 */
package com.veltaria.cutsongs

import com.veltaria.cutsongs.DataBase.DBHelper
import com.veltaria.cutsongs.Entities.WaveFormCompletionEvent
import com.veltaria.cutsongs.Models.MusicFile
import com.veltaria.cutsongs.Services.GenerateWaveFormCache
import com.veltaria.cutsongs.SoundEditor.CheapSoundFile
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SoundEditorTest {
    companion object {
        private val dir = Files.createTempDirectory("sound").toFile()
        private val wav = File(dir, "song.wav")
        private val mp3 = File(dir, "song.mp3")

        // 60 s of stereo pink noise, loud from 20 s to 40 s; the MP3 (with ID3v2 and ID3v1 tags) is lame's encoding of it
        private val made by lazy {
            run("sox", "-n", "-b", "16", "-r", "44100", "-c", "2", wav.path, "synth", "20", "pinknoise", "vol", "0.05",
                    ":", "synth", "20", "pinknoise", "vol", "0.8", ":", "synth", "20", "pinknoise", "vol", "0.05")
            run("lame", "--quiet", "--tt", "Song", "--add-id3v2", wav.path, mp3.path)
        }

        /**
         * A tool that is not installed makes start() throw IOException, and a nonzero exit code
         * fails the assertion; inheritIO puts the tool's output in the test log.
         */
        private fun run(vararg cmd: String) = assertEquals(0, ProcessBuilder(*cmd).inheritIO().start().waitFor())

        @JvmStatic
        @AfterClass
        fun clean() {
            dir.deleteRecursively()
        }
    }

    private val events = LinkedBlockingQueue<String>()

    @Subscribe
    fun onWaveForm(event: WaveFormCompletionEvent) {
        events.add(event.path)
    }

    @Test
    fun opensCutsAndFindsTheLoudPart() {
        made
        // 2646000 samples: 2297 WAV frames; lame's Info frame counts 2298 audio frames
        for ((file, frames) in listOf(wav to 2297, mp3 to 2298)) {
            val sound = CheapSoundFile.create(file.path, null)!!
            assertEquals(frames, sound.mNumFrames)
            assertEquals(44100, sound.mSampleRate)
            // Frames times samples per frame must give 60 s within 0.06 s: for the WAV, 2297 ×
            // 1152 / 44100 ≈ 60.003 s; for the MP3, 2298 × 1152 / 44100 ≈ 60.029 s.
            assertEquals(60.0, sound.mNumFrames * sound.mSamplesPerFrame / 44100.0, 0.06)
            sound.computeDoublesForAllZoomLevels()
            sound.mZoomLevel = 0
            // At zoom level 0, the whole width in pixels must convert back to the 60 s length,
            // within 250 ms.
            assertEquals(60000.0, sound.pixelsToMillisecs(sound.mLenByZoomLevel[0]), 250.0)
            sound.FilterData()
            val points = sound.dataPointsArrayList.map { it.startMillisecs }
            // Filtered points must be more than 100, in ascending order, and all inside the loud
            // 20–40 s stretch, with 0.5 s of slack; the file name labels a failure.
            assertTrue(file.name, points.size > 100 && points == points.sorted() && points.all { it in 19500.0..40500.0 })

            val cut = File(dir, "cut." + file.extension)
            // Cuts 500 frames starting at frame 100; reopening the cut must give exactly 500
            // frames.
            sound.WriteFile(cut, 100, 500, false, false, 0)
            assertEquals(500, CheapSoundFile.create(cut.path, null)!!.mNumFrames)
        }

        val sound = CheapSoundFile.create(wav.path, null)!!
        // Writing this WAV source to a file named .mp3 is expected to throw IOException.
        assertThrows(IOException::class.java) { sound.WriteFile(File(dir, "x.mp3"), 100, 500, false, false, 0) }
        val out = File(dir, "x.wav")
        // With its other flags set and 50 as the last argument, the WAV writer must still produce
        // exactly 500 frames.
        sound.writewavfile(out, 100, 500, true, true, 50)
        assertEquals(500, CheapSoundFile.create(out.path, null)!!.mNumFrames)
        // A one-byte file with an .ogg name must give null rather than throw.
        assertEquals(null, CheapSoundFile.create(File(dir, "cut.ogg").apply { writeText("x") }.path, null))
    }

    @Test
    fun cacheServiceWritesOneCachePerSong() {
        made
        val db = DBHelper.getInstance(RuntimeEnvironment.getApplication())
        for (f in listOf(wav, mp3)) db.InsertMusic(MusicFile(f.path, f.name, null, null, 60000), 0)
        // Registers before the service starts so no event is missed; the finally block
        // unregisters, so a failure does not leave this instance subscribed to the process-wide
        // bus.
        EventBus.getDefault().register(this)
        try {
            Robolectric.buildService(GenerateWaveFormCache::class.java).create().startCommand(0, 1)
            // Each poll waits up to 60 s; a timeout gives null, which then fails the set
            // comparison.
            val posted = (1..2).map { events.poll(60, TimeUnit.SECONDS) }
            assertEquals(setOf(wav.path, mp3.path), posted.toSet())
            // The cache file for each song is named from the musicCache prefix plus the hash code
            // of its path.
            for (f in listOf(wav, mp3)) assertTrue(File(UILapplication.musicCache + f.path.hashCode()).length() > 0)
        } finally {
            EventBus.getDefault().unregister(this)
        }
    }
}
