/*
 * Holds what is known about a movie's picture and sound, and turns it into text for a person: a
 * one-line summary, the reason it cannot play, and notes on how it will play. Picture and Sound
 * carry raw facts such as mime type, sizes and whether a decoder was found, and derive readable
 * names from them. MovieDetails combines those names. Either part may be null, and the messages
 * check the picture before the sound. The word for the device in each message comes from the
 * caller and defaults to DEVICE.
 */
package com.syritor

import android.media.MediaCodecInfo

/**
 * What a movie *is*: its picture and its sound, reduced to what a person needs
 * to know before pressing play.
 */
data class MovieDetails(
    val picture: Picture?,
    val sound: Sound?,
    /** Length in seconds. */
    val seconds: Double,
) {
    /** What the movie looks like on the player's screen. */
    data class Picture(
        val mime: String,
        /** As stored: what the bytes describe. */
        val storedWidth: Int,
        val storedHeight: Int,
        /** Degrees to turn the stored pixels to be upright. */
        val rotation: Int,
        val profile: Int?,
        val bitDepth: Int?,
        /** The transfer function, or null when it is not known. */
        val transfer: String?,
        /** Description of the Dolby Vision carried alongside, when there is one. */
        val dolbyVision: String?,
        val frameRate: Double?,
        /** The decoder that will play it, or null when there is none. */
        val decoder: String?,
        val hardware: Boolean,
        /**
         * What [decoder] decodes is not what the picture *is*: the device plays
         * only the HEVC beneath its Dolby Vision, without the Dolby Vision grade.
         */
        val baseLayerOnly: Boolean,
        val dolbyVisionAt: Long? = null,
    ) {
        /**
         * A picture counts as decodable exactly when a decoder was named; there is no separate
         * flag.
         */
        val decodable: Boolean get() = decoder != null

        /** The size as it appears on screen: the stored size, turned. */
        val shownWidth: Int get() = if (rotation == 90 || rotation == 270) storedHeight else storedWidth
        /**
         * Only quarter turns of 90 or 270 swap the axes, so a stored 1920 × 1080 with rotation 90
         * shows as 1080 × 1920; any other value, including 180, keeps the stored size.
         */
        val shownHeight: Int get() = if (rotation == 90 || rotation == 270) storedWidth else storedHeight

        /** "HEVC (H.265)", "AV1", … — the codec, named as a person names it. */
        val codecName: String get() = when (mime) {
            "video/dolby-vision" -> "Dolby Vision HEVC"
            "video/av01" -> "AV1"
            "video/hevc" -> "HEVC (H.265)"
            "video/avc" -> "H.264"
            "video/x-vnd.on2.vp9" -> "VP9"
            "video/x-vnd.on2.vp8" -> "VP8"
            "video/mp4v-es" -> "MPEG-4 Part 2"
            else -> "“" + mime.substringAfter('/') + "”"
        }

        /** The HEVC profile, named: "Main" or "Main 10"; null otherwise. */
        val profileName: String? get() {
            // Profile numbers are read as HEVC profiles only for HEVC or Dolby Vision, because
            // other codecs use their own profile constants.
            if (mime != "video/hevc" && mime != "video/dolby-vision") return null
            // A null profile, or any HEVC profile besides these two, gives null, so the profile
            // word is simply left out of the name.
            return when (profile) {
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain -> "Main"
                MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 -> "Main 10"
                else -> null
            }
        }
    }

    /** What is heard, and whether this device can decode it. */
    data class Sound(
        val mime: String,
        val channels: Int,
        val sampleRate: Int,
        val decodable: Boolean,
    ) {
        /**
         * An unknown mime type falls back to the part after the slash, in quotes: "audio/x-foo"
         * gives “x-foo”.
         */
        val codecName: String get() = when (mime) {
            "audio/mp4a-latm" -> "AAC"
            "audio/ac3" -> "Dolby Digital"
            "audio/eac3" -> "Dolby Digital Plus"
            "audio/mpeg" -> "MP3"
            "audio/opus" -> "Opus"
            "audio/vorbis" -> "Vorbis"
            "audio/flac" -> "FLAC"
            "audio/raw" -> "uncompressed"
            else -> "“" + mime.substringAfter('/') + "”"
        }

        /**
         * Any other count, including 0, is spelled out as a number: 6 gives "6 channels".
         */
        val channelName: String get() = when (channels) {
            1 -> "mono"
            2 -> "stereo"
            else -> "$channels channels"
        }
    }

    /** "HEVC (H.265) Main 10 · 3840 × 2160 · 10-bit · AAC 6 channels". */
    val summary: String get() = buildList {
        // Picture parts come first, in a fixed order, and each is added only when known; all the
        // pieces are then joined with " · ".
        picture?.let { v ->
            add(listOfNotNull(v.codecName, v.profileName).joinToString(" "))
            // A stored width of 0 or less is taken as unknown, so the size is left out rather than
            // printed as 0 × 0.
            if (v.storedWidth > 0) add("${v.shownWidth} × ${v.shownHeight}")
            // Only depths above 8 are mentioned; an 8-bit or null depth adds nothing.
            if (v.bitDepth != null && v.bitDepth > 8) add("${v.bitDepth}-bit")
            v.transfer?.let(::add)
            v.dolbyVision?.let { add("Dolby Vision $it") }
            if (v.rotation != 0) add("turned ${v.rotation}°")
        }
        sound?.let { add("${it.codecName} ${it.channelName}") }
    }.joinToString(" · ")

    /**
     * Why this movie cannot be played here, or null when it can.
     *
     * [device] is the word used for this device in the message.
     */
    fun problem(device: String = DEVICE): String? {
        val v = picture
        // An undecodable picture makes the whole movie unplayable, even when its sound could be
        // decoded.
        if (v != null && !v.decodable) {
            val codec = listOfNotNull(v.codecName, v.profileName).joinToString(" ")
            return "Its picture is $codec, and this $device has no decoder for it. Nothing was changed. " +
                "The file can still be played on a device that decodes $codec."
        }
        // The sound decides only when there is no picture; with a decodable picture, undecodable
        // sound becomes a note instead.
        if (v == null && sound?.decodable == false) {
            return "Its sound is ${sound.codecName}, and this $device has no decoder for it. Nothing was changed."
        }
        if (v == null && sound == null) {
            return "It holds no picture or sound that this $device can play. Nothing was changed."
        }
        // A decodable picture, or no picture with decodable sound, means the movie can play.
        return null
    }

    /** How this movie plays here when it does not play as it was made: sound it cannot decode, Dolby Vision, software decoding. */
    fun notes(device: String = DEVICE): List<String> = buildList {
        // This is the counterpart to problem: the picture plays, so sound it cannot decode is only
        // worth a note.
        if (picture?.decodable == true && sound?.decodable == false) {
            add("The sound is ${sound.codecName}, which this $device cannot decode: the picture plays without it.")
        }
        // baseLayerOnly chooses between the two messages; when the transfer is unknown, the base
        // layer is described as standard range.
        picture?.takeIf { it.decodable && it.dolbyVision != null }?.let {
            add(
                if (it.baseLayerOnly) {
                    "This $device has no Dolby Vision decoder: the HEVC picture under it " +
                        "(${it.transfer ?: "standard range"}) is what plays, without the Dolby Vision grade."
                } else {
                    "Dolby Vision is shown as this display allows."
                },
            )
        }
        picture?.takeIf { it.decodable && !it.hardware }?.let {
            // When only the base layer plays, the software decoder is working on HEVC, so the
            // message names HEVC rather than Dolby Vision.
            val codec = if (it.baseLayerOnly) "HEVC (H.265)" else it.codecName
            add("This $device decodes $codec in software: a large picture may not play smoothly.")
        }
    }

    companion object {
        /** The default word for the device in messages. */
        const val DEVICE = "device"
    }
}
