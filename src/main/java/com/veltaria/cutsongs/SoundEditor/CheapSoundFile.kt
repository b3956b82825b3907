package com.veltaria.cutsongs.SoundEditor

import com.veltaria.cutsongs.UILapplication
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt

/**
 * A sound file read frame by frame (MP3 frames, or WAV blocks of 1152 samples) with one gain per
 * frame. The waveform has ZOOM_LEVELS levels; the last has one pixel per frame, each level before
 * it half as many pixels.
 */
abstract class CheapSoundFile {
    /** Return false to cancel reading; create then returns null. */
    interface ProgressListener {
        fun reportProgress(fractionComplete: Double): Boolean
    }

    class DataPoint(val startMillisecs: Double)

    var mNumFrames = 0
        protected set
    var mSampleRate = 0
        protected set
    var mSamplesPerFrame = 0
        protected set
    var mFrameGains = IntArray(0)
        protected set
    val dataPointsArrayList = ArrayList<DataPoint>()
    lateinit var mLenByZoomLevel: IntArray
    private lateinit var mValuesByZoomLevel: Array<DoubleArray>
    var mZoomLevel = ZOOM_LEVELS - 1

    protected abstract fun read(file: File, listener: ProgressListener?)

    /** Writes the frames in the file's own format; throws if the output's extension is another format. */
    abstract fun WriteFile(outputFile: File?, startFrame: Int, numFrames: Int, fadeIn: Boolean, fadeOut: Boolean, fadeTime: Int)

    abstract fun writewavfile(outputFile: File?, startFrame: Int, numFrames: Int, fadeIn: Boolean, fadeOut: Boolean, fadeTime: Int)

    /** Gains smoothed over 3 frames, scaled to 0..1 between the 5th percentile and the maximum. */
    fun computeDoublesForAllZoomLevels() {
        val n = mNumFrames
        val g = mFrameGains
        val s = DoubleArray(n) { (g[maxOf(it - 1, 0)] + g[it] + g[minOf(it + 1, n - 1)]) / 3.0 }
        val sorted = s.sorted()
        val lo = sorted[n / 20]
        val hi = sorted[n - 1]
        val levels = Array(ZOOM_LEVELS) { DoubleArray(0) }
        levels[ZOOM_LEVELS - 1] = DoubleArray(n) { if (hi > lo) ((s[it] - lo) / (hi - lo)).coerceIn(0.0, 1.0) else 0.0 }
        for (z in ZOOM_LEVELS - 2 downTo 0) {
            val p = levels[z + 1]
            levels[z] = DoubleArray((p.size + 1) / 2) { if (2 * it + 1 < p.size) (p[2 * it] + p[2 * it + 1]) / 2 else p[2 * it] }
        }
        mValuesByZoomLevel = levels
        mLenByZoomLevel = IntArray(ZOOM_LEVELS) { levels[it].size }
    }

    fun pixelsToMillisecs(pixels: Int): Double =
            pixels.toDouble() * (1 shl (ZOOM_LEVELS - 1 - mZoomLevel)) * mSamplesPerFrame * 1000.0 / mSampleRate

    fun secondsToFrames(seconds: Double): Int = (seconds * mSampleRate / mSamplesPerFrame + 0.5).toInt()

    /** The loudest tenth of the frames (after computeDoublesForAllZoomLevels), in time order. */
    fun FilterData() {
        val h = mValuesByZoomLevel[ZOOM_LEVELS - 1]
        val cut = h.sorted()[h.size * 9 / 10]
        dataPointsArrayList.clear()
        for (i in h.indices) if (h[i] >= cut && h[i] > 0) dataPointsArrayList.add(DataPoint(i * mSamplesPerFrame * 1000.0 / mSampleRate))
    }

    /** Sample rate, samples per frame, frames, levels; then each level's length and its heights as bytes 0..255. */
    fun SaveCache(path: String) {
        File(UILapplication.musicCache).mkdirs()
        val out = File(UILapplication.musicCache + path.hashCode())
        val tmp = File(out.path + ".tmp")
        DataOutputStream(BufferedOutputStream(FileOutputStream(tmp))).use { d ->
            for (v in intArrayOf(mSampleRate, mSamplesPerFrame, mNumFrames, ZOOM_LEVELS)) d.writeInt(v)
            for (level in mValuesByZoomLevel) {
                d.writeInt(level.size)
                for (x in level) d.writeByte((x * 255).roundToInt())
            }
        }
        if (!tmp.renameTo(out)) throw IOException("Cannot write $out")
    }

    protected fun firstFrame(startFrame: Int) = startFrame.coerceIn(0, mNumFrames)

    protected fun endFrame(startFrame: Int, numFrames: Int) = (startFrame.toLong() + numFrames).coerceIn(firstFrame(startFrame).toLong(), mNumFrames.toLong()).toInt()

    protected fun checkExtension(file: File, ext: String) {
        if (!file.name.endsWith(".$ext", true)) throw IOException("Cannot write $ext frames into ${file.name}")
    }

    companion object {
        const val ZOOM_LEVELS = 4

        fun create(path: String?, listener: ProgressListener?): CheapSoundFile? {
            val file = File(path ?: return null)
            if (!file.isFile) return null
            val sound = when (file.extension.lowercase()) {
                "mp3" -> CheapMP3()
                "wav" -> CheapWAV()
                else -> return null
            }
            try {
                sound.read(file, listener)
            } catch (e: IOException) {
                return null
            }
            return if (sound.mNumFrames > 0) sound else null
        }
    }
}
