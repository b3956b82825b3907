/*
 * Scans an MP3 file once and records each audio frame's byte offset, length and gain; sample rate
 * and samples per frame come from the first accepted header. read skips an ID3v2 tag at the start
 * and an ID3v1 tag at the end. Where bytes do not parse as a header matching the first frame's
 * version, layer and rate, it moves on one byte at a time until it finds one. WriteFile then
 * copies the chosen frames' bytes unchanged, so a cut needs no decoding.
 */
package com.veltaria.cutsongs.SoundEditor

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile

/**
 * MPEG-1/2/2.5 Layer III. A frame's gain is the largest global_gain of its granules' side info
 * (0 for a granule with no coded bits). A leading Xing/Info/VBRI frame holds no audio and is skipped.
 */
class CheapMP3 : CheapSoundFile() {
    private lateinit var mFile: File
    /**
     * mOffsets and mLens are parallel arrays indexed by frame number, the same length as
     * mFrameGains once read succeeds.
     */
    private var mOffsets = LongArray(0)
    private var mLens = IntArray(0)

    override fun read(file: File, listener: ProgressListener?) {
        mFile = file
        // The scan stops at end, which drops by 128 when an ID3v1 tag fills the last 128 bytes.
        var end = file.length()
        // readInt reads four bytes big-endian; ushr 8 keeps the first three for comparison with
        // the tag marker.
        RandomAccessFile(file, "r").use { if (end >= 128) { it.seek(end - 128); if (it.readInt() ushr 8 == 0x544147) end -= 128 } } // ID3v1 "TAG"
        val offsets = ArrayList<Long>()
        val lens = ArrayList<Int>()
        val gains = ArrayList<Int>()
        // Big enough for any Layer III frame: MPEG-1 at 320 kbps and 32000 Hz gives
        // 144*320000/32000+1 = 1441 bytes.
        val buf = ByteArray(2048)
        // Zero means no frame has been accepted yet; otherwise it holds a header masked with
        // 0xFE0C.
        var first = 0 // version, layer and sample-rate bits of the first frame
        DataInputStream(BufferedInputStream(FileInputStream(file), 1 shl 16)).use { ins ->
            var pos = 0L
            ins.mark(10)
            ins.readFully(buf, 0, 10)
            if (String(buf, 0, 3, Charsets.ISO_8859_1) == "ID3") {
                // The ID3v2 size is four syncsafe 7-bit bytes: 00 00 02 01 gives 2*128+1 = 257, so
                // audio starts at 10+257 = 267, plus 10 more when flag bit 4 marks a footer.
                pos = 10L + (0..3).fold(0) { a, i -> (a shl 7) or (buf[6 + i].toInt() and 127) } + (if (buf[5].toInt() and 16 != 0) 10 else 0)
                ins.reset()
                var left = pos
                // skip may move less than asked, so it loops; a skip of 0 or less returns from
                // read with no frames, and create then yields null.
                while (left > 0) left -= ins.skip(left).also { if (it <= 0) return }
            } else ins.reset()
            while (pos + 4 <= end) {
                ins.mark(4)
                ins.readFully(buf, 0, 4)
                // h holds header bytes 1 and 2, with version in 0x1800, layer in 0x0600, the
                // protection bit in 0x0100 and the sample-rate index in 0x000C.
                val h = ((buf[1].toInt() and 255) shl 8) or (buf[2].toInt() and 255)
                val len = frameLength(buf)
                // side is the offset just past the side info; a cleared protection bit means a
                // 2-byte CRC follows the header and pushes it back by 2.
                val side = 4 + (if (h and 0x100 == 0) 2 else 0) + sideInfoLength(buf)
                // Covers a non-header (length 0), a frame too short to hold its side info plus a
                // 4-byte tag, and a header whose masked bits disagree with the first frame; each
                // moves the scan forward by one byte.
                if (len < side + 4 || (first != 0 && first != h and 0xFE0C)) {
                    ins.reset(); ins.skipBytes(1); pos++; continue
                }
                // A truncated final frame is dropped and the scan ends.
                if (pos + len > end) break
                ins.readFully(buf, 4, len - 4)
                val tag = String(buf, side, 4, Charsets.ISO_8859_1)
                // Only the first valid frame can be a VBR info frame: its tag sits right after the
                // side info, or at fixed byte 36 for VBRI. It fixes first but adds no frame.
                if (first == 0 && (tag == "Xing" || tag == "Info" || String(buf, 36, 4, Charsets.ISO_8859_1) == "VBRI")) {
                    first = h and 0xFE0C; pos += len; continue
                }
                first = h and 0xFE0C
                offsets.add(pos); lens.add(len); gains.add(globalGain(buf, side))
                pos += len
                // Progress is the fraction of bytes scanned; a false reply returns with no frames
                // stored, and create returns null.
                if (listener?.reportProgress(pos.toDouble() / end) == false) return
            }
        }
        if (offsets.isEmpty()) return
        val mpeg1 = first and 0x1800 == 0x1800
        // The rate index comes from bits 3-2; MPEG-2 halves the rate and MPEG-2.5 quarters it, so
        // index 0 in MPEG-2 gives 44100 shr 1 = 22050.
        mSampleRate = intArrayOf(44100, 48000, 32000)[(first shr 2) and 3] shr (if (mpeg1) 0 else if (first and 0x1800 == 0x1000) 1 else 2)
        mSamplesPerFrame = if (mpeg1) 1152 else 576
        mOffsets = offsets.toLongArray(); mLens = lens.toIntArray(); mFrameGains = gains.toIntArray()
        mNumFrames = offsets.size
    }

    /**
     * Reads n bits most-significant first from bit offset from: with b[0] = 0xA0, bits(b, 0, 3) is
     * binary 101 = 5.
     */
    private fun bits(b: ByteArray, from: Int, n: Int) = (from until from + n).fold(0) { a, i -> (a shl 1) or ((b[i shr 3].toInt() shr (7 - (i and 7))) and 1) }

    private fun mono(b: ByteArray) = (b[3].toInt() and 0xC0) == 0xC0

    private fun isMpeg1(b: ByteArray) = (b[1].toInt() and 0x18) == 0x18

    /**
     * Side info size in bytes: MPEG-1 uses 17 for mono and 32 otherwise, MPEG-2/2.5 uses 9 and 17;
     * channel mode 3 in byte 3 means mono.
     */
    private fun sideInfoLength(b: ByteArray) = if (isMpeg1(b)) (if (mono(b)) 17 else 32) else (if (mono(b)) 9 else 17)

    private fun globalGain(b: ByteArray, side: Int): Int {
        val nch = if (mono(b)) 1 else 2
        val mpeg1 = isMpeg1(b)
        // start skips the header and CRC, then main_data_begin (9 bits in MPEG-1, 8 otherwise),
        // the private bits and, in MPEG-1, 4 scfsi bits per channel: for MPEG-1 stereo, 32+9+3+8 =
        // 52.
        val start = 8 * (side - sideInfoLength(b)) + if (mpeg1) 9 + (if (nch == 1) 5 else 3) + 4 * nch else 8 + nch
        var gain = 0
        for (gc in 0 until (if (mpeg1) 2 else 1) * nch) {
            // Each granule-channel entry takes 59 bits in MPEG-1 and 63 in MPEG-2/2.5, whose
            // scalefac_compress is 9 bits instead of 4.
            val at = start + gc * (if (mpeg1) 59 else 63)
            // global_gain follows part2_3_length (12 bits) and big_values (9 bits); in the stereo
            // example the first gain is bits 73 to 80.
            if (bits(b, at, 12) > 0) gain = maxOf(gain, bits(b, at + 21, 8))
        }
        return gain
    }

    /** Frame length in bytes from a Layer III header, or 0 if the bytes are no such header. */
    private fun frameLength(b: ByteArray): Int {
        val b1 = b[1].toInt() and 255
        val b2 = b[2].toInt() and 255
        val version = (b1 shr 3) and 3
        // The sync bits, reserved version 1, and a layer other than III are rejected.
        if (b[0].toInt() and 255 != 0xFF || b1 and 0xE0 != 0xE0 || version == 1 || (b1 shr 1) and 3 != 1) return 0
        val bi = b2 shr 4
        val si = (b2 shr 2) and 3
        // Bitrate index 0 (free format) and 15, and sample-rate index 3, have no fixed length and
        // are rejected.
        if (bi == 0 || bi == 15 || si == 3) return 0
        val mpeg1 = version == 3
        // The tables hold indices 1 to 14, hence bi - 1.
        val kbps = (if (mpeg1) MPEG1_KBPS else MPEG2_KBPS)[bi - 1]
        val rate = intArrayOf(44100, 48000, 32000)[si] shr (if (mpeg1) 0 else if (version == 2) 1 else 2)
        // At 128 kbps and 44100 Hz in MPEG-1, 144*128000/44100 truncates to 417, plus 1 when the
        // padding bit is set.
        return (if (mpeg1) 144 else 72) * kbps * 1000 / rate + ((b2 shr 1) and 1)
    }

    override fun WriteFile(outputFile: File?, startFrame: Int, numFrames: Int, fadeIn: Boolean, fadeOut: Boolean, fadeTime: Int) {
        checkExtension(outputFile!!, "mp3")
        if (fadeIn || fadeOut) throw UnsupportedOperationException("MP3 frames are copied as they are; a fade needs re-encoding")
        val buf = ByteArray(2048)
        RandomAccessFile(mFile, "r").use { src ->
            BufferedOutputStream(FileOutputStream(outputFile)).use { out ->
                for (i in firstFrame(startFrame) until endFrame(startFrame, numFrames)) {
                    // Every stored length is at most 1441 bytes, so buf always holds a whole
                    // frame.
                    src.seek(mOffsets[i]); src.readFully(buf, 0, mLens[i]); out.write(buf, 0, mLens[i])
                }
            }
        }
    }

    /** Writing PCM from MP3 frames needs an MP3 decoder, which this reader does not have. */
    override fun writewavfile(outputFile: File?, startFrame: Int, numFrames: Int, fadeIn: Boolean, fadeOut: Boolean, fadeTime: Int) {
        throw UnsupportedOperationException("No MP3 decoder: MP3 frames can only be written as MP3")
    }

    companion object {
        /**
         * Kilobits per second for bitrate indices 1 to 14.
         */
        private val MPEG1_KBPS = intArrayOf(32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        private val MPEG2_KBPS = intArrayOf(8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
    }
}
