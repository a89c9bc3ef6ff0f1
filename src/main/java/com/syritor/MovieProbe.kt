/*
 * Opens a document by its content reference, lets MediaExtractor list its tracks and builds a
 * MovieDetails from the first usable picture and the first sound. Each video track goes through
 * picture, which reads size, rotation, transfer, rate and profile from the MediaFormat and asks
 * decoderFor which decoder MediaCodecList would pick. When the chosen picture is Dolby Vision with
 * no decoder, underDolbyVision consults MovieIndex through the optional DocumentStore for an HEVC
 * base layer. When the extractor yields no picture, the same index can supply just its coding. The
 * extractor is released and the descriptor closed on every path, and a file with neither picture
 * nor sound raises Unreadable.
 */
package com.syritor

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import com.syritor.core.DocumentStore
import com.syritor.core.MovieIndex
import java.io.IOException

/**
 * Facts about a movie read from its bytes by the platform's MediaExtractor,
 * together with the decoder MediaCodecList would pick for each track.
 *
 * A fact the device does not report is left null (or zero for sizes and
 * counts) rather than guessed.
 */
object MovieProbe {

    /** The system's extractor could not read the file, or found no audio or video track in it. */
    class Unreadable : IOException("The file has no index the system can read.")

    /**
     * Reads an integer key as null when it is absent or stored with another type, so callers can
     * fall back with ?: instead of catching.
     */
    private fun MediaFormat.int(key: String): Int? =
        if (containsKey(key)) {
            try {
                getInteger(key)
            } catch (e: RuntimeException) {
                null
            }
        } else null

    /**
     * The HEVC general_profile_idc from the parameter sets in csd-0: taken from
     * the profile_tier_level of the first VPS or SPS NAL unit found.
     */
    internal fun hevcProfile(format: MediaFormat): Int? {
        // duplicate() gives a separate position, so reading the bytes out leaves the format's own
        // buffer untouched; with no csd-0 there is nothing to scan.
        val buffer = format.getByteBuffer("csd-0")?.duplicate() ?: return null
        val remaining = buffer.remaining()
        val bytes = ByteArray(remaining)
        buffer.get(bytes)
        var i = 0
        // Scans for the start code 00 00 01, and the bound keeps bytes[i + 6] inside the array for
        // the SPS read. For example a header byte 0x42 gives (0x42 shr 1) and 0x3f = 33, an SPS,
        // and a profile byte 0x02 masked with 0x1f gives 2.
        while (i + 6 < remaining) {
            if (bytes[i] == 0.toByte() && bytes[i + 1] == 0.toByte() && bytes[i + 2] == 1.toByte()) {
                val type = (bytes[i + 3].toInt() shr 1) and 0x3f
                // VPS: profile_tier_level starts after the two-byte header and four bytes of fields.
                if (type == 32 && i + 9 < remaining) return bytes[i + 9].toInt() and 0x1f
                // SPS: profile_tier_level starts after the two-byte header and one byte of fields.
                if (type == 33) return bytes[i + 6].toInt() and 0x1f
                // Skipping the start code resumes the scan at the header byte; if no VPS or SPS
                // turns up anywhere, the result is null.
                i += 3
            } else {
                i++
            }
        }
        return null
    }

    /** The decoder the system would choose for this format, ignoring the frame rate. */
    private fun decoderFor(codecs: MediaCodecList, format: MediaFormat): MediaCodecInfo? {
        // The format is copied, so removing the frame rate leaves the caller's track format
        // unchanged and the decoder is chosen without regard to frame rate.
        val query = MediaFormat(format)
        query.removeKey(MediaFormat.KEY_FRAME_RATE)
        val name = try {
            codecs.findDecoderForFormat(query)
        } catch (e: RuntimeException) {
            null
        } ?: return null
        // The name is mapped back to its MediaCodecInfo so callers can read isHardwareAccelerated;
        // a name missing from the list gives null.
        return codecs.codecInfos.firstOrNull { it.name == name }
    }

    /** A descriptor because that is the only doorway a document gives out. */
    fun details(context: Context, ref: String, store: DocumentStore? = null): MovieDetails {
        // A refused permission, any other runtime failure and a null descriptor all surface as
        // IOException, so callers handle one exception type.
        val descriptor = try {
            context.contentResolver.openFileDescriptor(Uri.parse(ref), "r")
        } catch (e: SecurityException) {
            throw IOException(e)
        } catch (e: RuntimeException) {
            throw IOException(e)
        } ?: throw IOException("The file could not be opened.")
        // use closes the descriptor however the block exits, after the inner finally has released
        // the extractor.
        descriptor.use { fd ->
            val extractor = MediaExtractor()
            try {
                try {
                    // Any failure to parse the container becomes Unreadable, which separates a
                    // file the system cannot read from one that could not be opened.
                    extractor.setDataSource(fd.fileDescriptor)
                } catch (e: IOException) {
                    throw Unreadable()
                } catch (e: RuntimeException) {
                    throw Unreadable()
                }
                val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS)
                val pictures = mutableListOf<MovieDetails.Picture>()
                var sound: MovieDetails.Sound? = null
                var durationUs = 0L
                // Every video track is described, but only the first audio track becomes the
                // sound, and the duration kept is the longest any track reports.
                for (i in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(i)
                    // A track without a MIME type is skipped entirely, and its duration is skipped
                    // with it.
                    val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        durationUs = maxOf(durationUs, format.getLong(MediaFormat.KEY_DURATION))
                    }
                    when {
                        mime.startsWith("video/") ->
                            pictures.add(picture(codecs, format, mime))
                        mime.startsWith("audio/") && sound == null ->
                            sound = MovieDetails.Sound(
                                mime,
                                format.int(MediaFormat.KEY_CHANNEL_COUNT) ?: 0,
                                format.int(MediaFormat.KEY_SAMPLE_RATE) ?: 0,
                                decoderFor(codecs, format) != null,
                            )
                    }
                }
                // The track the system labels Dolby Vision is preferred as the picture.
                val primary = pictures.firstOrNull { it.dolbyVision != null }
                    ?: pictures.firstOrNull()
                // A Dolby Vision picture without a decoder may still play through its HEVC base layer.
                val upgraded = if (primary != null && primary.dolbyVision != null
                    && primary.decoder == null && store != null
                ) {
                    // The index is read only in this case, and only its first picture track is
                    // passed on.
                    underDolbyVision(
                        codecs, primary,
                        MovieIndex.tracks(store, ref)?.firstOrNull { it.picture },
                    )
                } else primary
                // Where the system found no picture, the index may still name its coding.
                val picture = upgraded ?: store?.let { documents ->
                    MovieIndex.tracks(documents, ref)?.firstOrNull { it.picture }?.let { track ->
                        MovieDetails.Picture(
                            "video/" + track.coding.trim(), 0, 0, 0, null, null,
                            null, null, null, null, false, false,
                        )
                    }
                }
                // Unreadable is raised only when neither a picture, from the extractor or the
                // index, nor a sound was found; a file with just one of them still returns.
                if (picture == null && sound == null) throw Unreadable()
                // Duration becomes seconds: a longest track of 5_400_000_000 microseconds gives
                // 5400.0, and a file reporting none gives 0.0.
                return MovieDetails(
                    picture,
                    sound,
                    durationUs / 1_000_000.0,
                )
            } finally {
                // Releasing in finally frees the extractor even when Unreadable is thrown above.
                extractor.release()
            }
        }
    }

    private fun picture(
        codecs: MediaCodecList,
        format: MediaFormat,
        mime: String,
    ): MovieDetails.Picture {
        // Missing sizes become 0 rather than null.
        val width = format.int(MediaFormat.KEY_WIDTH) ?: 0
        val height = format.int(MediaFormat.KEY_HEIGHT) ?: 0
        // Rotation is brought into 0 until 360, so -90 becomes ((-90 % 360) + 360) % 360 = 270 and
        // 450 becomes 90.
        val rotation = format.int(MediaFormat.KEY_ROTATION).let { ((it ?: 0) % 360 + 360) % 360 }
        // A transfer curve other than these two stays unreported.
        val range = when (format.int(MediaFormat.KEY_COLOR_TRANSFER)) {
            MediaFormat.COLOR_TRANSFER_ST2084 -> "PQ"
            MediaFormat.COLOR_TRANSFER_HLG -> "HLG"
            else -> null
        }
        // Rate stays null when the key is absent or can be read neither as an integer nor as a
        // float.
        val rate = if (!format.containsKey(MediaFormat.KEY_FRAME_RATE)) null
        else try {
            format.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
        } catch (e: RuntimeException) {
            // Frame rate is allowed to arrive as a float.
            try {
                format.getFloat(MediaFormat.KEY_FRAME_RATE).toDouble()
            } catch (e: RuntimeException) {
                null
            }
        }
        // The decoder is looked up for the track's own MIME, so a Dolby Vision track finds only a
        // decoder that accepts Dolby Vision itself.
        val info = decoderFor(codecs, format)
        val label: String?
        val profile: Int?
        if (mime == "video/dolby-vision") {
            // Dolby Vision profile flags, named by their profile number.
            label = when (format.int(MediaFormat.KEY_PROFILE)) {
                0x10 -> "4"
                0x20 -> "5"
                0x100 -> "8"
                0x200 -> "9"
                0x400 -> "10"
                else -> "profile not named"
            }
            // The base layer's own HEVC profile, read from the bitstream.
            profile = hevcProfile(format)
        } else if (mime == "video/hevc") {
            // Known profile constants map onto general_profile_idc values, 1 for Main and 2 for
            // the Main 10 family; any other or missing profile falls back to reading the
            // bitstream.
            profile = when (format.int(MediaFormat.KEY_PROFILE)) {
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain -> 1
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10,
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus -> HEVC_MAIN10
                else -> hevcProfile(format)
            }
            label = null
        } else {
            profile = null
            label = null
        }
        // Main is 8-bit, Main 10 is 10-bit.
        val bitDepth = when (profile) {
            HEVC_MAIN10 -> 10
            1 -> 8
            else -> null
        }
        // A missing decoder leaves its name null and the hardware flag false.
        return MovieDetails.Picture(
            mime,
            width,
            height,
            rotation,
            profile,
            bitDepth,
            range,
            label,
            rate,
            info?.name,
            info?.isHardwareAccelerated == true,
            false,
        )
    }

    /**
     * Matches the value picture assigns to the Main 10 family.
     */
    private const val HEVC_MAIN10 = 2

    /**
     * Where the index says a Dolby Vision picture is carried in HEVC, asks for
     * a plain HEVC decoder of the base layer instead.
     */
    private fun underDolbyVision(
        codecs: MediaCodecList,
        picture: MovieDetails.Picture,
        entry: MovieIndex.Track?,
    ): MovieDetails.Picture {
        // Only an index entry coded as hvc1 or hev1 that carries a dolbyVisionAt value qualifies;
        // otherwise the picture comes back unchanged, still without a decoder.
        val carriage = entry?.dolbyVisionAt?.takeIf {
            entry.coding in setOf("hvc1", "hev1")
        } ?: return picture
        // The base layer is requested as profile 2 when the bitstream read as Main 10, and as 1
        // otherwise, including when the profile is unknown.
        val layer = when (picture.profile) {
            HEVC_MAIN10 -> HEVC_MAIN10
            else -> 1
        }
        val inner = MediaFormat.createVideoFormat(
            "video/hevc", picture.storedWidth, picture.storedHeight,
        )
        inner.setInteger(MediaFormat.KEY_PROFILE, layer)
        // With no HEVC decoder for that size and profile the picture is returned as it was. A
        // match records the decoder, sets baseLayerOnly and keeps the index's carriage offset in
        // dolbyVisionAt.
        val codec = decoderFor(codecs, inner) ?: return picture
        return picture.copy(
            decoder = codec.name,
            hardware = codec.isHardwareAccelerated,
            baseLayerOnly = true,
            dolbyVisionAt = carriage,
        )
    }
}
