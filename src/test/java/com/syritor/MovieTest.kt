/*
 * Checks that launching a movie file from the new-tab page either opens the player or reports why
 * it cannot. Robolectric's shadow extractor, media player and codec list stand in for the device.
 * Before each test, file descriptors are mapped back to paths and two hardware decoders are
 * registered, one AVC and one AAC. launch then writes a file through Phone, gives the extractor
 * its tracks and the media player a duration, and answers the system picker with that file. The
 * tests check the returned status, the activity's movie, the player's summary view and the latest
 * toast, and one test swaps in LateFrames to check which frame is drawn.
 */
package com.syritor

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import android.view.View
import android.widget.TextView
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Paths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** Robolectric's extractor and codec list stand in for the device's container reader and decoders. */
@RunWith(RobolectricTestRunner::class)
class MovieTest {
    /**
     * A fresh Phone per test instance, so the activity, its selected tab and the temp folder are
     * new for every test method.
     */
    private val phone = Phone()

    /**
     * JUnit runs this before each test. No HEVC decoder is registered here, and the no-decoder
     * test relies on that.
     */
    @Before
    fun filesAreKnownByTheirPath() {
        // The extractor reads a descriptor; the file it names is found through /proc.
        DataSource.setFileDescriptorTransform { descriptor, _ ->
            Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField<Int>(descriptor, "fd"))).toString()
        }
        // The test tracks themselves use 1280 × 720 AVC video and this same 48000 Hz stereo AAC
        // format.
        ShadowMediaCodecList.addCodec(decoder("avc", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)))
        ShadowMediaCodecList.addCodec(decoder("aac", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)))
    }

    /**
     * Builds a hardware codec named after name with a single profile/level pair. Only a format
     * carrying a width key, which here means the video one, gets a color format list, so the audio
     * decoder has none.
     */
    private fun decoder(name: String, format: MediaFormat) = MediaCodecInfoBuilder.newBuilder()
        .setName("c2.test.$name.decoder")
        .setIsHardwareAccelerated(true)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = 8; level = 65536 }))
            .apply { if (format.containsKey(MediaFormat.KEY_WIDTH)) setColorFormats(intArrayOf(0x7F420888)) }.build())
        .build()

    /** A movie file with the tracks the extractor finds in it, launched from the new-tab page. */
    private fun launch(name: String, vararg tracks: MediaFormat): String {
        // The 64 bytes are arbitrary filler. What the extractor reports comes from the tracks
        // added below, not from this content.
        val ref = phone.file(name, ByteArray(64))
        // Tracks are keyed by the file's path, which is what the descriptor transform in the
        // before step yields, so an extractor opened from a descriptor finds them. Each track gets
        // 16 bytes of sample data.
        tracks.forEach { ShadowMediaExtractor.addTrack(DataSource.toDataSource(Uri.parse(ref).path!!), it, ByteArray(16)) }
        // Registers a 5000 ms duration with no preparation delay for the content reference that
        // the app's media player opens.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(phone.activity, Uri.parse(ref)), ShadowMediaPlayer.MediaInfo(5000, 0))
        // The call opens the picker and Phone answers it with ref; only the status of the reply is
        // returned.
        return phone.callPicking(ref, "cabinFile.launch", "").getString("status")
    }

    /**
     * The duration key is in microseconds, so 90_000_000 is 90 s.
     */
    private fun video(mime: String) = MediaFormat.createVideoFormat(mime, 1280, 720).apply { setLong(MediaFormat.KEY_DURATION, 90_000_000) }
    private val sound = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)

    @Test
    fun aPlayableFileOpensThePlayerWithItsSummary() {
        // The expected summary is built from the two tracks: the codec names, the 1280 × 720 size
        // and 2 channels shown as stereo.
        assertEquals("ok", launch("trip.mkv", video(MediaFormat.MIMETYPE_VIDEO_AVC), sound))
        val player = phone.activity.movie!!
        // The player records the tab that launched it.
        assertEquals(phone.tab, player.tab)
        val summary = player.view.findViewWithTag<TextView>("movieSummary").text.toString()
        assertEquals("H.264 · 1280 × 720 · AAC stereo", summary)
        // Closing has to take the player's view, tagged moviePlayer, out of the window.
        phone.activity.closeMovie()
        assertNull(phone.activity.window.decorView.findViewWithTag<View>("moviePlayer"))
    }

    @Test
    fun aFileWithNoDecoderGetsItsProblemAndNoPlayer() {
        // HEVC has no registered decoder, so the launch ends as cancelled. The toast names the
        // codec and says nothing was changed.
        assertEquals("cancelled", launch("hdr.mkv", video(MediaFormat.MIMETYPE_VIDEO_HEVC), sound))
        assertNull(phone.activity.movie)
        assertEquals(
            "Its picture is HEVC (H.265), and this device has no decoder for it. Nothing was changed. " +
                "The file can still be played on a device that decodes HEVC (H.265).",
            ShadowToast.getTextOfLatestToast(),
        )
    }

    @Test
    fun aRefusedFilesStatusPassesThrough() {
        // With a single AVC track in a .mp4 file the app answers unsupported-type, and that status
        // reaches the page as is.
        assertEquals("unsupported-type", launch("clip.mp4", video(MediaFormat.MIMETYPE_VIDEO_AVC)))
        assertNull(phone.activity.movie)
    }

    @Test
    @Config(shadows = [LateFrames::class])
    fun aTimeBeforeTheFirstFrameShowsTheFirstFrame() {
        // Here the extractor gets its track directly and the launch flow is skipped.
        val ref = phone.file("late.mkv", ByteArray(64))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(Uri.parse(ref).path!!), video(MediaFormat.MIMETYPE_VIDEO_AVC), ByteArray(16))
        // ExactFrames is built over the file with an empty list.
        val frames = ExactFrames(phone.activity, ref, emptyList())
        // Time 0 lies before the first frame. LateFrames.seekTo turns 0 into (0 − 33_000) / 40_000
        // = 0 after truncation, so the frame at 33_000 µs is drawn and its time returned.
        assertEquals(33_000L, frames.draw(0, Surface(SurfaceTexture(0)), frames.turn()))
    }
}

/** Robolectric's extractor with the times of three frames, each a sync frame: 33, 73 and 113 ms. */
@Implements(MediaExtractor::class)
class LateFrames : ShadowMediaExtractor() {
    /**
     * Index of the current frame. A value of 3 or more means the end of the stream.
     */
    private var frame = 0

    @Implementation
    protected fun getSampleTime(): Long = if (frame < 3) 33_000L + frame * 40_000L else -1L

    @Implementation
    protected fun seekTo(us: Long, mode: Int) {
        // Picks the frame at or before us, ignoring mode. For example, 80_000 gives 47_000 /
        // 40_000 = 1, the frame at 73 ms. Earlier times clamp to 0 and later ones to 2.
        frame = ((us - 33_000L) / 40_000L).toInt().coerceIn(0, 2)
    }

    @Implementation
    override fun advance(): Boolean = ++frame < 3

    @Implementation
    override fun readSampleData(buffer: ByteBuffer, offset: Int): Int = if (frame < 3) 16 else -1
}
