/*
 * Walks a RIFF/WAVE chunk list to find the PCM format and the data chunk, then streams the samples
 * once and computes one RMS gain per 1152-sample frame. Writing seeks straight to the chosen
 * frames in the data chunk, can ramp the volume at either end, and puts a fresh 44-byte header in
 * front. Output therefore keeps the input's sample rate and channel count. WriteFile checks the
 * extension and hands off to writewavfile.
 */
package com.veltaria.cutsongs.SoundEditor

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/** 16-bit PCM WAV, mono or stereo, in frames of 1152 samples; a frame's gain is the RMS of its samples. */
class CheapWAV : CheapSoundFile() {
    private lateinit var mFile: File
    /**
     * mDataOffset is the byte offset of the data chunk's payload in the file.
     */
    private var mDataOffset = 0L
    private var mChannels = 0
    /**
     * Counts multi-channel sample frames, so one stereo sample is 4 bytes.
     */
    private var mNumSamples = 0L

    override fun read(file: File, listener: ProgressListener?) {
        mFile = file
        RandomAccessFile(file, "r").use { raf ->
            val h = ByteArray(12)
            raf.readFully(h)
            // For anything else read returns with no samples, which leaves mNumFrames at 0 and
            // makes create return null.
            if (String(h, 0, 4, Charsets.ISO_8859_1) != "RIFF" || String(h, 8, 4, Charsets.ISO_8859_1) != "WAVE") return
            while (raf.filePointer + 8 <= raf.length()) {
                raf.readFully(h, 0, 8)
                val id = String(h, 0, 4, Charsets.ISO_8859_1)
                // The chunk size is little-endian and masked to its unsigned 32-bit value.
                val size = le(h, 4, 4).toLong() and 0xFFFFFFFFL
                val start = raf.filePointer
                if (id == "fmt ") {
                    // These 12 bytes are the format tag, channel count, sample rate and byte rate;
                    // the next 4 are block align and bits per sample.
                    raf.readFully(h, 0, 12)
                    val format = le(h, 0, 2)
                    mChannels = le(h, 2, 2)
                    mSampleRate = le(h, 4, 4)
                    raf.readFully(h, 0, 4)
                    // Only format tag 1 (PCM) or 0xFFFE (extensible) with 16-bit samples and 1 or
                    // 2 channels is accepted.
                    if ((format != 1 && format != 0xFFFE) || le(h, 2, 2) != 16 || mChannels !in 1..2) return
                } else if (id == "data" && mSampleRate > 0) {
                    mDataOffset = start
                    // The size is clamped to the bytes actually present: a stereo data size of
                    // 10000 gives 2500 samples.
                    mNumSamples = minOf(size, raf.length() - start) / (2 * mChannels)
                    break
                }
                // Chunks are padded to an even length, so a chunk of size 7 is followed by the
                // next at start + 8.
                raf.seek(start + size + (size and 1))
            }
        }
        if (mNumSamples == 0L) return
        mSamplesPerFrame = 1152
        // This rounds up, so a partial last frame counts: (2500+1151)/1152 = 3 frames.
        val frames = ((mNumSamples + mSamplesPerFrame - 1) / mSamplesPerFrame).toInt()
        val gains = IntArray(frames)
        val buf = ByteArray(mSamplesPerFrame * 2 * mChannels)
        DataInputStream(BufferedInputStream(FileInputStream(file), 1 shl 16)).use { ins ->
            ins.skipBytes(mDataOffset.toInt())
            for (f in 0 until frames) {
                // n counts 16-bit values, with channels interleaved; the last of 2500 stereo
                // samples' frames holds 2500-2304 = 196 samples, so n = 392.
                val n = (minOf(mSamplesPerFrame.toLong(), mNumSamples - f.toLong() * mSamplesPerFrame) * mChannels).toInt()
                ins.readFully(buf, 0, 2 * n)
                var sum = 0.0
                for (j in 0 until n) sum += sample(buf, j).let { it.toDouble() * it }
                // Both channels are pooled into one RMS, truncated to an int no larger than 32768.
                gains[f] = sqrt(sum / n).toInt()
                if (listener?.reportProgress((f + 1.0) / frames) == false) return
            }
        }
        mFrameGains = gains
        mNumFrames = frames
    }

    /**
     * le assembles little-endian bytes: 44 AC 00 00 gives 0xAC44 = 44100.
     */
    private fun le(b: ByteArray, at: Int, n: Int) = (n - 1 downTo 0).fold(0) { a, i -> (a shl 8) or (b[at + i].toInt() and 255) }

    /**
     * The high byte keeps its sign through toInt, so bytes 00 80 read as -32768.
     */
    private fun sample(b: ByteArray, j: Int) = (b[2 * j].toInt() and 255) or (b[2 * j + 1].toInt() shl 8)

    override fun WriteFile(outputFile: File?, startFrame: Int, numFrames: Int, fadeIn: Boolean, fadeOut: Boolean, fadeTime: Int) {
        checkExtension(outputFile!!, "wav")
        writewavfile(outputFile, startFrame, numFrames, fadeIn, fadeOut, fadeTime)
    }

    /** fadeTime is in frames; a fade ramps the volume linearly over it. */
    override fun writewavfile(outputFile: File?, startFrame: Int, numFrames: Int, fadeIn: Boolean, fadeOut: Boolean, fadeTime: Int) {
        val first = firstFrame(startFrame).toLong() * mSamplesPerFrame
        // count is clamped to mNumSamples, so a range ending in the short last frame stops at the
        // file's final sample.
        val count = (minOf(endFrame(startFrame, numFrames).toLong() * mSamplesPerFrame, mNumSamples) - first).coerceAtLeast(0).toInt()
        val data = ByteArray(count * 2 * mChannels)
        RandomAccessFile(mFile, "r").use { it.seek(mDataOffset + first * 2 * mChannels); it.readFully(data) }
        // fadeTime is in frames, so 10 gives a ramp of 11520 samples.
        val fade = fadeTime.toDouble() * mSamplesPerFrame
        if ((fadeIn || fadeOut) && fade > 0) for (k in 0 until count) {
            // The smaller of both ramps wins: with that ramp, fade-in scales sample 5760 by 0.5,
            // and fade-out brings the last sample to 0.
            val g = minOf(1.0, if (fadeIn) k / fade else 1.0, if (fadeOut) (count - 1 - k) / fade else 1.0)
            // Only samples below full gain are rewritten, and every channel of a sample gets the
            // same factor.
            if (g < 1) for (j in k * mChannels until (k + 1) * mChannels) {
                val s = (sample(data, j) * g).toInt()
                // Written back little-endian, low byte first.
                data[2 * j] = s.toByte(); data[2 * j + 1] = (s shr 8).toByte()
            }
        }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is 36 plus the data bytes, the byte rate is rate*2*channels and the block
        // align is 2*channels; the format is always plain PCM at 16 bits.
        header.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(mChannels.toShort()).putInt(mSampleRate).putInt(mSampleRate * 2 * mChannels)
                .putShort((2 * mChannels).toShort()).putShort(16).put("data".toByteArray()).putInt(data.size)
        FileOutputStream(outputFile!!).use { it.write(header.array()); it.write(data) }
    }
}
