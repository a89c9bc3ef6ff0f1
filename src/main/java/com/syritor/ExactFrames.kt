/*
 * Serves frame-accurate stills from one video. A caller takes a number from turn() and passes it
 * to draw, which seeks, decodes and renders the frame nearest a time to a Surface. The extractor,
 * track format and codec are guarded by the instance lock. The turn counter is not, so letGo or a
 * newer turn() can stop a decode that holds the lock.
 */
package com.syritor

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import android.view.Surface

import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

import kotlin.io.use

/**
 * Decodes single frames of a video and renders them to a surface.
 *
 * One extractor and one codec are opened on first use and reused between draws.
 * When [hide] is not empty, the file is read through a [BaseLayerSource].
 */
class ExactFrames(
    private val context: Context,
    private val ref: String,
    private val hide: List<Long>
) {
    /**
     * Cached by opened() and reused. Every method re-seeks it before reading, so its position
     * between calls does not matter.
     */
    private var extractor: MediaExtractor? = null
    private var source: BaseLayerSource? = null
    private var format: MediaFormat? = null
    private var codec: MediaCodec? = null
    private var codecSurface: Surface? = null
    /**
     * Latch: once true, opened() returns null without trying again, and nothing resets it.
     */
    private var unreadable = false

    /**
     * Each request takes a turn; a decode for an older turn gives up as soon as a
     * newer turn has been taken.
     */
    private val asked = AtomicInteger()

    fun turn(): Int = asked.incrementAndGet()

    private fun opened(): MediaExtractor? {
        extractor?.let { return it }
        if (unreadable) return null
        val opened = MediaExtractor()
        return try {
            // With an empty hide list the content URI is opened directly, and its descriptor is
            // closed by use as soon as setDataSource returns.
            if (hide.isNotEmpty()) {
                val layers = BaseLayerSource(context, ref, hide)
                source = layers
                opened.setDataSource(layers)
            } else {
                (context.contentResolver.openFileDescriptor(Uri.parse(ref), "r")
                    ?: throw IOException("The file could not be opened."))
                    .use { opened.setDataSource(it.fileDescriptor) }
            }
            // Picks the first track whose MIME type starts with video/ and keeps its format for
            // creating the decoder.
            val track = (0 until opened.trackCount)
                .firstOrNull { opened.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
                ?: throw IOException("The file has no picture.")
            opened.selectTrack(track)
            format = opened.getTrackFormat(track)
            extractor = opened
            opened
        } catch (_: IOException) {
            // Either failure releases the half-opened extractor and any source, then latches
            // unreadable.
            unreadable = true
            opened.release()
            closeSource()
            null
        } catch (_: RuntimeException) {
            unreadable = true
            opened.release()
            closeSource()
            null
        }
    }

    private fun closeSource() {
        try {
            source?.close()
        } catch (_: IOException) {
        }
        source = null
    }

    /**
     * Probes the sync frames around [us]: true when the sync frame found for [us]
     * lies at least 1 ms after it, or when the next sync frame after [us] differs
     * from the one following the previous sync frame. False when the file can't
     * be read or the probe fails.
     */
    @Synchronized
    fun leads(us: Long): Boolean {
        val opened = opened() ?: return false
        return try {
            opened.seekTo(us, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val kept = opened.sampleTime
            if (kept < 0L) return false
            // When the previous-sync seek lands after us, only the gap decides: 500 µs later gives
            // false, and 1_000 µs or more gives true.
            if (kept > us) return kept - us >= 1_000L
            opened.seekTo(us, MediaExtractor.SEEK_TO_NEXT_SYNC)
            val closest = opened.sampleTime
            if (closest != kept) {
                opened.seekTo(kept + 1L, MediaExtractor.SEEK_TO_NEXT_SYNC)
                closest != opened.sampleTime
            } else {
                false
            }
        } catch (_: RuntimeException) {
            false
        }
    }

    /**
     * Renders the frame nearest [us] to [surface] and returns its time, or null
     * when the file can't be decoded, no frame is found, or a newer turn has
     * started.
     */
    @Synchronized
    fun draw(us: Long, surface: Surface, turn: Int): Long? {
        val opened = opened() ?: return null
        val format = format ?: return null
        return try {
            opened.seekTo(us, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            // Step further back, doubling the step, until the seek lands at or before [us] or at 0.
            var back = us
            // Back-off trace for us = 1_000_000 when every seek lands after us: back goes to
            // 900_000, 700_000, 300_000, then 0, where the seek stands on the first frame, the
            // nearest one. A step further than FURTHEST_BACK_US from us returns null.
            var step = 100_000L
            while (opened.sampleTime > us) {
                if (back == 0L) break
                if (us - back > FURTHEST_BACK_US) return null
                back = (back - step).coerceAtLeast(0L)
                step *= 2
                opened.seekTo(back, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            }
            val drawn = opened.sampleTime
            // A negative sampleTime means there is no sample to read. A newer turn or an invalid
            // surface also stops here, before the codec is touched.
            if (drawn < 0 || asked.get() != turn || !surface.isValid) return null
            decode(us, surface, format, opened, turn)
        } catch (_: IOException) {
            releaseCodec()
            null
        } catch (_: RuntimeException) {
            releaseCodec()
            null
        }
    }

    private fun decode(us: Long, surface: Surface, format: MediaFormat, opened: MediaExtractor, turn: Int): Long? {
        // The codec is reused between draws but renders to a single surface, so a
        // different surface needs a new codec.
        var codec = codec
        if (codec != null && codecSurface !== surface) {
            releaseCodec()
            codec = null
        }
        if (codec == null) {
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME).orEmpty())
            this.codec = codec
            codecSurface = surface
            codec.configure(format, surface, null, 0)
            codec.start()
        } else {
            // flush drops input and output left over from an earlier draw, so only samples from
            // the new seek position come out.
            codec.flush()
        }

        val info = MediaCodec.BufferInfo()
        // Runs until the turn changes or LONGEST_MS of wall time passes. Each pass feeds at most
        // one sample and waits up to WAIT_US for each buffer.
        val deadline = SystemClock.elapsedRealtime() + LONGEST_MS
        var inEnded = false
        var shown: Int = -1
        var shownUs = 0L
        while (asked.get() == turn && SystemClock.elapsedRealtime() <= deadline) {
            if (!inEnded) {
                val into = codec.dequeueInputBuffer(WAIT_US)
                if (into >= 0) {
                    val buffer = codec.getInputBuffer(into) ?: return null
                    val size = opened.readSampleData(buffer, 0)
                    if (size < 0) {
                        codec.queueInputBuffer(into, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inEnded = true
                    } else {
                        codec.queueInputBuffer(into, 0, size, opened.sampleTime, 0)
                        opened.advance()
                    }
                }
            }
            val out = codec.dequeueOutputBuffer(info, WAIT_US)
            when {
                out >= 0 -> {
                    val end = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    // An empty end-of-stream buffer means every frame is out, so the held earlier
                    // frame is shown if there is one.
                    if (end && info.size == 0) {
                        codec.releaseOutputBuffer(out, false)
                        if (shown < 0) return null
                        codec.releaseOutputBuffer(shown, true)
                        return shownUs
                    }
                    // A frame before [us] is held back as the nearest earlier one.
                    if (info.presentationTimeUs < us && !end) {
                        if (shown >= 0) codec.releaseOutputBuffer(shown, false)
                        shown = out
                        shownUs = info.presentationTimeUs
                        continue
                    }
                    // Render whichever of the held frame and this one is nearer to [us].
                    if (shown >= 0 && info.presentationTimeUs >= us && us - shownUs < info.presentationTimeUs - us) {
                        codec.releaseOutputBuffer(out, false)
                        codec.releaseOutputBuffer(shown, true)
                        return shownUs
                    }
                    // This also covers an end-of-stream buffer with data before us, which is shown
                    // because no later frame will follow.
                    if (shown >= 0) codec.releaseOutputBuffer(shown, false)
                    codec.releaseOutputBuffer(out, true)
                    return info.presentationTimeUs
                }
            }
        }
        if (shown >= 0) codec.releaseOutputBuffer(shown, false)
        return null
    }

    /** Ends the current turn and releases the codec. */
    fun letGo() {
        // Bumped before taking the lock, so a decode holding the lock sees the new turn, leaves
        // its loop and lets the release go ahead.
        asked.incrementAndGet()
        synchronized(this) { releaseCodec() }
    }

    /** Ends the current turn, releases the codec and the extractor, and makes
     *  every later request return nothing. */
    fun close() {
        letGo()
        synchronized(this) {
            extractor?.release()
            extractor = null
            closeSource()
            unreadable = true
        }
    }

    private fun releaseCodec() {
        // The fields are cleared first and a RuntimeException from stop is ignored, so release
        // still runs and the next decode builds a new codec.
        val coded = codec ?: return
        codec = null
        codecSurface = null
        try {
            coded.stop()
        } catch (_: RuntimeException) {
        }
        coded.release()
    }

    private companion object {
        /**
         * WAIT_US bounds each buffer wait, LONGEST_MS bounds one decode, and FURTHEST_BACK_US
         * bounds how far draw steps back from us.
         */
        const val WAIT_US = 5_000L
        const val LONGEST_MS = 15_000L
        const val FURTHEST_BACK_US = 20_000_000L
    }
}
