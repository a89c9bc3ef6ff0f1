/*
 * Describes one supported format by name, kind, extensions, size limit and description, and
 * derives every flag from fixed name or kind strings each time it is read.
 */
package com.syritor.core

data class CabinFormat(
    val name: String,
    val kind: String,
    val extensions: List<String>,
    val maxBytes: Long,
    val description: String,
    val sourceOnly: Boolean,
) {
    val isCsv: Boolean get() = name == "csv"
    val isLegacyXls: Boolean get() = name == "xls"
    val isAppleDocument: Boolean get() = name in setOf("pages", "numbers", "key")
    val isPhotoProject: Boolean get() = name == "cabinphoto"
    val isVideoProject: Boolean get() = name == "cabinvideo"
    /**
     * Any video kind counts as media except the cabinvideo project format.
     */
    val isMedia: Boolean get() = kind == "video" && !isVideoProject
    val isPlain: Boolean get() = name == "plain"
    /** Plain text and code keep their own name. */
    val keepsOwnName: Boolean get() = isPlain || name == "code"

    /** PNG and JPEG photos that can be inserted as pictures. */
    val isInsertablePicture: Boolean get() = kind == "photo" && (name == "png" || name == "jpg")
}
