/*
 * Picks a ringtone-type track from the local database, decodes it, cuts a clip from it, and
 * broadcasts where the clip was saved. All of this runs on the IntentService worker thread.
 * onHandleIntent chooses the track, loadfile decodes it, and CheckRecRemoteConfigs either runs
 * audio recognition in a joined RecThread or goes straight to CheckFireBase with the stored tags.
 * CheckFireBase and SetCutStartTime read the Realtime Database "cuts" entries, and
 * ManualOffineSelection picks a clip from the audio when there are none. SaveRingTone writes the
 * clip and sends the broadcast, using state (musicFile, mSoundFile, outPath, ToneDuration) that
 * the earlier steps fill in, so the steps must run in this order.
 */
package com.veltaria.cutsongs.Services

import android.app.IntentService
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.util.Log
import com.acrcloud.utils.ACRCloudRecognizer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.veltaria.cutsongs.DataBase.DBHelper
import com.veltaria.cutsongs.Entities.ToneChangeTracker
import com.veltaria.cutsongs.Models.MusicFile
import com.veltaria.cutsongs.Models.MusicType
import com.veltaria.cutsongs.Models.SelectionPoint
import com.veltaria.cutsongs.R
import com.veltaria.cutsongs.SoundEditor.CheapSoundFile
import com.veltaria.cutsongs.UILapplication
import com.veltaria.cutsongs.Utils.Constants
import com.veltaria.cutsongs.Utils.FirebaseUtil
import com.veltaria.cutsongs.Utils.SharedPref
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.RandomAccessFile
import java.io.StringWriter
import java.util.concurrent.LinkedBlockingQueue

/**
 * IntentService calls onHandleIntent on one background worker thread, and every field below is
 * filled in again for each handled intent.
 */
class SuggestionsService : IntentService("SuggestionsService") {
    private lateinit var mHandler: Handler
    private lateinit var mFile: File
    /**
     * The track being cut; its duration is compared with end positions and stored cut keys as
     * milliseconds.
     */
    var musicFile: MusicFile? = null
    private var mSaveHandler: Handler? = null
    private var mSoundFile: CheapSoundFile? = null
    private var outPath: String? = null
    private var outputFile: File? = null
    private lateinit var parentdir: String
    /**
     * Requested clip length in ms. It is taken before the end is clamped to the track duration, so
     * it can be longer than what is saved.
     */
    private var ToneDuration = 0
    private lateinit var mSharedPref: SharedPref
    override fun onHandleIntent(intent: Intent?) {
        // The Handlers bind to the looper of IntentService's worker thread; mHandler is used only
        // to post a log when no wav name is free.
        mHandler = Handler()
        mSaveHandler = Handler()
        mSharedPref = SharedPref(this)
        ToneChangeTracker(this)
        val dbHelper = DBHelper.getInstance(this)
        // music from the last 30 days
        musicFile = dbHelper.FilterMusicByDate(System.currentTimeMillis() / 1000 - 2592000, Constants.RINGTONE_KEY)
        // Nothing matched in the 30-day window, so retry with a fixed cutoff. If this also returns
        // null, the service ends here.
        if (musicFile == null) musicFile = dbHelper.FilterMusicByDate(322344281, Constants.RINGTONE_KEY)
        musicFile?.type = MusicType.RINGTONE.toString()
        // With no track or no path the method returns before any decoding, so nothing is
        // broadcast.
        mFile = File(musicFile?.musicPath ?: return)
        // cheking remote configs
        UILapplication.CheckFireBaseRemoteConfigs(this)
        loadfile()
    }

    fun loadfile() {
        try {
            // A null decode ends the run with no clip. Exceptions from decoding and from the whole
            // chain after it land in this catch and are only logged, because the database answers
            // also run back on this thread.
            mSoundFile = CheapSoundFile.create(mFile.absolutePath, null)
            if (mSoundFile == null) return
            mSoundFile!!.computeDoublesForAllZoomLevels()
            CheckRecRemoteConfigs()
        } catch (e: Exception) {
            Log.e("SuggestionsService", "Error while loading sound file" + e)
            sendErrorReport()
        }
    }

    private fun CheckRecRemoteConfigs() {
        // Defaults to true, so recognition runs unless the preference was saved as false.
        val mRecToggle = mSharedPref.LoadBoolean(Constants.KEY_REC_CHECK, true)
        if (mRecToggle) {
            // join keeps the worker thread in this call until recognition, selection and saving
            // have finished.
            RecThread().apply { start() }.join()
        } else {
            // The tags are cleaned here and again inside CheckFireBase; cleaning only deletes
            // characters, so doing it twice changes nothing.
            CheckFireBase(UpdateTextChars(musicFile?.artist), UpdateTextChars(musicFile?.album), UpdateTextChars(musicFile?.musicTitle))
        }
    }

    /**
     * Example: points at 0, 1000, 2000, 10000 and 11000 ms form the runs 0–2000 and 10000–11000.
     * If the first wins, its 2000 ms span is stretched to end at 30000 and its start is raised to
     * 1000, giving a cut of 1000–30000 ms.
     */
    fun ManualOffineSelection() {
        val timedifference = 30000.0 // at least give 30 second as a length for selection
        val maxPointsGap = 2500.0
        mSoundFile!!.FilterData()
        var j = -1
        val segments = ArrayList<SelectionPoint>()
        /*
         1-group data points that are at most 2.5 seconds apart into segments
         2-select the segment with the most points
      */
        var x = 0
        val i = mSoundFile!!.dataPointsArrayList.size - 1
        while (x < i) {
            // A gap of at most 2500 ms between neighbouring points extends the current run, and j
            // counts its extra points.
            if (mSoundFile!!.dataPointsArrayList[x + 1].startMillisecs - mSoundFile!!.dataPointsArrayList[x].startMillisecs <= maxPointsGap) {
                j++
                if (mSoundFile!!.dataPointsArrayList.size == (x + 2)) segments.add(SelectionPoint(x + 1, j, mSoundFile!!.dataPointsArrayList[x - j].startMillisecs, mSoundFile!!.dataPointsArrayList[x + 1].startMillisecs))
            } else {
                // A larger gap closes the run that ended at point x; j then restarts.
                segments.add(SelectionPoint(x + 1, j, mSoundFile!!.dataPointsArrayList[x - j - 1].startMillisecs, mSoundFile!!.dataPointsArrayList[x].startMillisecs))
                j = -1
            }
            x++
        }
        var startpoint = 0.0
        var endpoint = 0.0
        // Starting at zero means only segments whose yposition is above zero can win. If none
        // does, start and end stay 0.
        var Maxprobability = 0

        for (i in segments.indices) {
            if (segments[i].yposition > Maxprobability) {
                Maxprobability = segments[i].yposition
                startpoint = segments[i].startMillisecs
                endpoint = segments[i].endMillisecs
            }
        }
        if (endpoint - startpoint < timedifference) {
            val temp = endpoint + (timedifference - (endpoint - startpoint))
            // The end is moved only when the longer clip still ends before the time of the last
            // pixel at the current zoom level. Otherwise the short segment is kept.
            if (temp < mSoundFile!!.pixelsToMillisecs(mSoundFile!!.mLenByZoomLevel[mSoundFile!!.mZoomLevel] - 1)) endpoint = temp

        }
        // Any start under one second is moved to 1000 ms.
        if (startpoint / 1000 < 1) startpoint = 1000.0
        SaveRingTone(startpoint.toInt(), endpoint.toInt())
    }

    /**
     * Milliseconds become seconds and then frames, and a 5 s fade length is passed to the writer.
     * Example: start 1000, end 31000, duration 20000 gives ToneDuration 30000, clamps the end to
     * 20000, and writes the frames from 1.0 s to 20.0 s.
     */
    fun SaveRingTone(mStartPosMilliS: Int, mEndPosMilliS: Int) {
        var mEndPosMilliS = mEndPosMilliS

        ToneDuration = mEndPosMilliS - mStartPosMilliS
        if (musicFile!!.duration!! < mEndPosMilliS) mEndPosMilliS = musicFile!!.duration!!

        val startFrame = mSoundFile!!.secondsToFrames(mStartPosMilliS * 0.001)
        val endFrame = mSoundFile!!.secondsToFrames(mEndPosMilliS * 0.001)
        val numFrames = endFrame - startFrame
        val fadeTime = mSoundFile!!.secondsToFrames(5.0)
        outPath = makeRingtoneFilename(musicFile?.musicTitle!!, ".mp3")
        // Null means all 100 candidate names were taken.
        if (outPath == null) { // no unique path available
            Log.e("Erorr", "No Unique FileName")
        } else {
            outputFile = File(outPath)
            var fallbackToWAV = false
            try {
                // Write the new file
                mSoundFile!!.WriteFile(outputFile, startFrame, numFrames, false, false, fadeTime)
            } catch (e: Exception) {
                // Log the error and try to create a .wav file instead
                if (outputFile!!.exists()) {
                    // The partial mp3 is removed before the wav attempt.
                    outputFile!!.delete()
                }
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                Log.e("error", "Error: Failed to create " + outPath)
                Log.e("error", sw.toString())
                fallbackToWAV = true
            }

            // Try to create a .wav file if creating a .mp3 file failed.
            if (fallbackToWAV) {
                outPath = makeRingtoneFilename(musicFile?.musicTitle!!, ".wav")
                if (outPath == null) {
                    val runnable = Runnable {
                        Log.e("error", "no_unique_filename")
                    }
                    // The log is posted to the worker's handler, and the method returns without a
                    // broadcast.
                    mHandler.post(runnable)
                    return
                }
                outputFile = File(outPath!!)
                try {
                    mSoundFile!!.writewavfile(outputFile, startFrame, numFrames, false, false, fadeTime)
                } catch (e: Exception) {
                    // Creating the .wav file also failed.
                    if (outputFile!!.exists()) outputFile!!.delete()
                    // The message must match this text exactly to be logged as a space error.
                    if (e.message != null && e.message == "No space left on device") {
                        Log.e("Error", "no_space_error")
                    } else {
                        Log.e("Error", "write_error")
                    }
                    return
                }

            }
            try {

                // The written file is decoded again as a check. A null result or an exception
                // skips the broadcast.
                if (CheapSoundFile.create(outPath, null) == null) return

            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
            PrepareNotificationBroadCast()
        }
    }

    private fun sendErrorReport() {
    }

    /**
     * Sends action "Notification_intent" with the saved path, source path, title, requested
     * duration and type, for receivers registered for that action.
     */
    private fun PrepareNotificationBroadCast() {
        val broadcastIntent = Intent()
        broadcastIntent.action = "Notification_intent"
        broadcastIntent.putExtra(
                Constants.KEY_SAVED_RINGTONE_PATH,
                outPath
        )
        broadcastIntent.putExtra(
                DBHelper.MUSIC_COLUMN_path,
                musicFile?.musicPath
        )

        broadcastIntent.putExtra(
                DBHelper.MUSIC_COLUMN_title,
                musicFile?.musicTitle
        )
        broadcastIntent.putExtra(
                Constants.KEY_TONE_DURATION,
                ToneDuration
        )
        broadcastIntent.putExtra(
                DBHelper.MUSIC_COLUMN_Type,
                MusicType.RINGTONE.toString()
        )

        sendBroadcast(broadcastIntent)

    }

    /**
     * Builds external storage/<app_name>/RingTone/ and keeps only the letters and digits of the
     * title. Example: "Hey, Jude!" becomes HeyJude, and the candidates are HeyJude.mp3,
     * HeyJude1.mp3 … HeyJude99.mp3.
     */
    private fun makeRingtoneFilename(title: CharSequence, extension: String): String? {
        var parendir: String
        var subdir: String
        parendir = Environment.getExternalStorageDirectory().toString() + "/"
        subdir = getString(R.string.app_name)
        subdir = "$subdir/RingTone/"
        parendir += subdir
        if (!parendir.endsWith("/")) {
            parendir += "/"
        }
        // The parentdir field is what the candidate paths below are built from.
        parentdir = parendir
        // create parent directory
        val parentDirFile = File(parendir)
        parentDirFile.mkdirs()

        if (!parentDirFile.isDirectory) {
            parentdir = parendir
        }

        // Remove all disallowed characters from filename
        var filename = ""
        for (i in title.indices) {
            if (Character.isLetterOrDigit(title[i])) {
                filename += title[i]
            }
        }
        // Try to make the filename unique
        var path: String? = null

        var temppath = "$parentdir$filename$extension"
        val file = File(temppath)
        // The plain name is deleted first, so a clip with the same title is normally overwritten,
        // and the loop's first candidate is free.
        if (file.exists()) file.delete()

        for (i in 0..99) {
            temppath = if (i > 0) {
                "$parentdir$filename$i$extension"
            } else {
                "$parentdir$filename$extension"
            }


            var f: RandomAccessFile? = null
            try {

                val file2 = File(temppath)
                // Opening for read throws when the file is absent, which marks the name as free. A
                // file that opens is closed in finally, and the loop tries the next number.
                f = RandomAccessFile(file2, "r")

            } catch (e: Exception) {
                // Good, the file didn't exist
                path = temppath
                break
            } finally {
                if (f != null) {
                    try {
                        f.close()
                    } catch (ignored: IOException) {
                    }

                }
            }
        }
        // Null only when all 100 names exist.
        return path
    }

    /**
     * Reads music/<artist>/<album>/<title>/cuts, where each child key is a stored track length
     * that is parsed as a Long.
     */
    fun CheckFireBase(ARTIST: String?, ALBUM: String?, MusicTitle: String?) {
        // Single handoff slot: whichever callback fires puts its work here for this thread to run.
        val answer = LinkedBlockingQueue<Runnable>()
        FirebaseUtil.GetMusicDataRef().child(UpdateTextChars(ARTIST.toString())).child(UpdateTextChars(ALBUM.toString())).child(UpdateTextChars(MusicTitle.toString())).child("cuts").addListenerForSingleValueEvent(object : ValueEventListener {
            // Realtime Database listeners fire on the main thread, so they hand the selection and
            // file writing that follow back to this thread, which waits for them.
            override fun onDataChange(dataSnapshot: DataSnapshot) = answer.put(Runnable {
                val valuesList = ArrayList<Long>()
                if (dataSnapshot.exists()) {
                    for (snapshot in dataSnapshot.children) {
                        // A key that is not a number throws NumberFormatException. Because the
                        // runnable runs on this thread, the exception reaches the caller's catch.
                        val durationvalue = snapshot.key!!.toLong()
                        valuesList.add(durationvalue)
                    }
                    DurationSelection(valuesList, UpdateTextChars(ARTIST.toString()), UpdateTextChars(ALBUM.toString()), UpdateTextChars(MusicTitle.toString()))
                } else {
                    ManualOffineSelection()
                }
            })

            // A cancelled read that carries a message falls back to picking from the audio.
            override fun onCancelled(databaseError: DatabaseError) = answer.put(Runnable {
                if (databaseError.message != null) {
                    ManualOffineSelection()
                }
            })
        })
        // Blocks until a callback has queued its work, then runs it here, so saving happens inside
        // onHandleIntent.
        answer.take().run()
    }

    /**
     * Picks the stored length nearest the track's duration, and an exact match returns at once.
     * Example: duration 200000 with keys 180000 and 210000 gives differences of 20000 and 10000,
     * so 210000 is chosen.
     */
    private fun DurationSelection(valuesList: ArrayList<Long>, Artist: String?, Album: String?, title: String?) {

        var SelectValue = valuesList[0]
        var minimumvalue = musicFile!!.duration!! - valuesList[0]
        if (minimumvalue < -1) minimumvalue *= -1
        for (i in valuesList.indices) {
            if (valuesList[i] == musicFile!!.duration!!.toLong()) {
                SetCutStartTime(valuesList[i], Artist, Album, title)
                return
            }
            var CurrentDifference = musicFile!!.duration!!.toLong() - valuesList[i]
            if (CurrentDifference < -1) CurrentDifference *= -1
            if (CurrentDifference < minimumvalue) {
                minimumvalue = CurrentDifference
                SelectValue = valuesList[i]
            }
        }
        SetCutStartTime(SelectValue, Artist, Album, title)
    }

    fun SetCutStartTime(Duration: Long?, Artist: String?, Album: String?, title: String?) {
        val timedifference = 30000.0 // at least give 30 second as a length for selection
        // Children come back in ascending order of value. The first child's key is used as the
        // start in ms, and the clip is 30 s from there. A cancelled read produces no ringtone.
        // As in CheckFireBase, the answer's work runs back on this thread.
        val answer = LinkedBlockingQueue<Runnable>()
        // The chosen length is one more key level under cuts, and its children are sorted by
        // value.
        FirebaseUtil.GetMusicDataRef().child(Artist!!).child(Album!!).child(title!!).child("cuts").child(Duration.toString()).orderByValue().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) = answer.put(Runnable {
            })

            override fun onDataChange(dataSnapshot: DataSnapshot) = answer.put(Runnable {
                for (value in dataSnapshot.children) {
                    val CutValue = value.key!!.toLong()
                    // Only the first child is used, because of the break after saving.
                    SaveRingTone(CutValue.toInt(), (CutValue + timedifference).toInt())
                    break
                }
            })
        })
        answer.take().run()
    }

    /**
     * Deletes runs of the listed punctuation, which include the characters Realtime Database keys
     * disallow (. # $ [ ] /); null passes through. Example: "AC/DC (Live)" becomes "ACDC Live".
     */
    fun UpdateTextChars(text: String?): String? {
        return when {
            text != null -> {
                val regex = "[-\\[\\]^/,'*:.!><~@#\$%+=?|\"\\\\()]+".toRegex()
                text.replace(regex, "")
            }
            else -> text
        }
    }

    inner class RecThread : Thread() {

        override fun run() {
            // onHandleIntent waits for this thread, so recognition and everything after it run
            // while the service still handles the intent.
            val recognizer = ACRCloudRecognizer(UILapplication.GetAcrcloudConfigurations(this@SuggestionsService))

            // Returns the recognizer's JSON result as text.
            val result = recognizer.recognizeByFile(mFile.absolutePath, 80)
            try {
                // A result containing "No result" means no match, so the stored tags are looked up
                // instead.
                if (result.toString().contains("No result", false)) {
                    CheckFireBase(musicFile?.artist, musicFile?.album, musicFile?.musicTitle)
                    return
                }
                Log.e("RECTHREAD ", result.toString())
                val mapper = ObjectMapper()
                try {
                    val mJsonNode = mapper.readTree(result)
                    // The first entry of metadata.music supplies the title, album.name and the
                    // first artist's name.
                    val iterator = mJsonNode.path("metadata").path("music").elements()
                    var music: JsonNode? = null
                    if (iterator != null) {
                        music = iterator.next()
                    }
                    val titleNode = music?.path("title")
                    var albumNode = music?.path("album")
                    if (albumNode != null) {
                        albumNode = albumNode.path("name")
                    }
                    var artistsNode = music?.path("artists")
                    var artistsIterator: Iterator<JsonNode>? = null
                    if (artistsNode != null) {
                        artistsIterator = artistsNode.elements()
                    }
                    val title: String? = UpdateTextChars(titleNode?.textValue())
                    val album: String? = UpdateTextChars(albumNode?.textValue())
                    artistsNode = null
                    if (artistsIterator != null) {
                        artistsNode = artistsIterator.next()
                    }
                    var Artist : String? = artistsNode?.path("name").toString()
                    Artist = UpdateTextChars(Artist)
                    // Any exception thrown from here on is caught below, including exceptions from
                    // within this CheckFireBase pass. In that case CheckFireBase runs again with
                    // the stored tags.
                    CheckFireBase(Artist, album!!, title)

                } catch (e: IOException) {
                    e.printStackTrace()
                    // A JSON parse failure also falls back to the stored tags.
                    CheckFireBase(musicFile?.artist, musicFile?.album, musicFile?.musicTitle)
                }
            } catch (e1: Exception) {
                e1.printStackTrace()
                CheckFireBase(musicFile?.artist, musicFile?.album, musicFile?.musicTitle)
            }

        }
    }
}
