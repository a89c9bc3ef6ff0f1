/*
 * Implements DocumentStore on Android by reaching documents named by URI strings through the
 * ContentResolver: reading, writing, measuring, stamping and deleting them, and saving photos and
 * movies into the shared media collections. Gallery saves insert a pending MediaStore row, stream
 * the bytes, then clear the pending flag, deleting the row on any failure. For large photos,
 * largePhoto reads bounds cheaply, rejects animated files, reads the EXIF orientation, and for
 * HEIC confirms the size through ImageDecoder. It returns a LargePhoto whose callback later
 * decodes and re-compresses one chosen size after checking the file still matches. Query helpers
 * mostly turn provider errors into null or false, while read and write paths rethrow
 * SecurityException as IOException.
 */
package com.syritor

import android.app.ActivityManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.Process
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants

import com.syritor.core.DocumentStore
import com.syritor.core.LargePhoto
import com.syritor.core.PhotoCopy
import com.syritor.core.SameFileException
import com.syritor.core.TooLargeException

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads and writes files through the content resolver by their URI references, and saves copies to
 * the gallery.
 */
class SystemFiles(private val context: Context) : DocumentStore {

    /**
     * A getter with no backing field, so every use asks the context for its resolver again.
     */
    private val resolver: ContentResolver get() = context.contentResolver

    // A quarter of the memory available above the low-memory threshold, capped at the default budget.
    override fun textMemoryBudgetBytes(): Long {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memory = ActivityManager.MemoryInfo().also { manager.getMemoryInfo(it) }
        // Example: availMem 2 GiB and threshold 512 MiB leave 1.5 GiB, a quarter is 384 MiB, then
        // the smaller of that and the default budget wins; when available memory is under the
        // threshold the difference clamps to 0, so the budget is 0.
        return kotlin.math.min(maxOf(memory.availMem - memory.threshold, 0L) / 4, super.textMemoryBudgetBytes())
    }

    /**
     * Runs on the IO dispatcher and returns the new content URI as a string; the row goes under
     * Pictures/Cabin on the primary external volume.
     */
    override suspend fun savePhotoToGallery(name: String, mimeType: String, data: ByteArray): String =
        withContext(Dispatchers.IO) {
            val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Cabin")
                // The pending flag keeps the row hidden from other apps until the bytes are
                // written and the flag is cleared below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(collection, values)
                ?: throw IOException("Cannot create a gallery photo.")
            try {
                // A null stream falls through the elvis to the throw; use closes the stream before
                // the row is published.
                resolver.openOutputStream(uri)?.use { it.write(data) }
                    ?: throw IOException("Cannot open the gallery photo.")
                // Clearing first makes the update send only the pending flag, not the name, type
                // and path again.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                // Exactly one updated row counts as published; any other count goes to the catch,
                // which deletes the row.
                if (resolver.update(uri, values, null, null) != 1) {
                    throw IOException("Cannot publish the gallery photo.")
                }
            } catch (error: Throwable) {
                // Remove the unfinished entry on any failure.
                resolver.delete(uri, null, null)
                // Because Throwable is caught, coroutine cancellation also removes the row before
                // being rethrown unchanged.
                throw error
            }
            uri.toString()
        }

    /**
     * Same insert, write and publish sequence as savePhotoToGallery, but under Movies/Cabin and
     * streamed from a file instead of held in memory.
     */
    override suspend fun saveMovieToGallery(name: String, mimeType: String, file: File): String =
        withContext(Dispatchers.IO) {
            val collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.MIME_TYPE, mimeType)
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Cabin")
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(collection, values)
                ?: throw IOException("Cannot create a gallery movie.")
            try {
                // Copies in 1 MiB chunks; a null output stream skips the copy and throws.
                resolver.openOutputStream(uri)?.use { output ->
                    file.inputStream().use { it.copyTo(output, 1 shl 20) }
                } ?: throw IOException("Cannot open the gallery movie.")
                values.clear()
                values.put(MediaStore.Video.Media.IS_PENDING, 0)
                if (resolver.update(uri, values, null, null) != 1) {
                    throw IOException("Cannot publish the gallery movie.")
                }
            } catch (error: Throwable) {
                // Removes the pending row if copying or publishing fails, then rethrows.
                resolver.delete(uri, null, null)
                throw error
            }
            uri.toString()
        }

    /** Returns one row value without treating optional provider metadata as an error. */
    private fun <T> column(ref: String, name: String, read: (Cursor, Int) -> T): T? {
        // Reads the named column of the first row only; the result is null when no cursor comes
        // back, the column is absent (index -1), there are no rows, the value is SQL NULL, or the
        // query throws a RuntimeException.
        try {
            resolver.query(Uri.parse(ref), arrayOf(name), null, null, null).use { cursor ->
                val index = cursor?.getColumnIndex(name) ?: return null
                return if (cursor.moveToFirst() && index >= 0 && !cursor.isNull(index)) {
                    read(cursor, index)
                } else {
                    null
                }
            }
        } catch (_: RuntimeException) {
            return null
        }
    }

    /**
     * Falls back to the URI's decoded last path segment, cut after its last slash: a segment
     * "primary:Download/a.txt" gives "a.txt".
     */
    override fun name(ref: String): String? = column(ref, OpenableColumns.DISPLAY_NAME) { cursor, index ->
        cursor.getString(index)
    } ?: Uri.parse(ref).lastPathSegment?.substringAfterLast('/')

    /**
     * Reads the whole document into memory, failing with TooLargeException once the total would
     * exceed limit; a document of exactly limit bytes still succeeds.
     */
    @Throws(IOException::class)
    override fun read(ref: String, limit: Long): ByteArray {
        val stream = try {
            resolver.openInputStream(Uri.parse(ref)) ?: throw FileNotFoundException()
        } catch (error: SecurityException) {
            // Rewrapped so callers handle a single IOException type for permission failures.
            throw IOException(error)
        }
        return stream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Checked before writing, so the buffer never holds more than limit bytes; with
                // limit 100,000 and full 64 KiB reads, the second read (total 131,072) throws.
                if (output.size().toLong() + read > limit) throw TooLargeException()
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
    }

    /**
     * Decodes a bounded HEIC/HEIF image to PNG bytes, or returns null when the PNG cannot be made
     * within the size limit.
     */
    @Throws(IOException::class)
    override fun decodeHeic(bytes: ByteArray): ByteArray? {
        // ByteBuffer.wrap shares the array rather than copying it.
        val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
        val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val width = info.size.width
            val height = info.size.height
            // Accepts only still HEIC/HEIF images with positive sides, a longest side of at most
            // 16,384 and at most 40 million pixels; 8000x6000 is 48 million and is refused
            // although both sides pass. Throwing here stops the decode before pixels are
            // allocated.
            if (info.mimeType !in setOf("image/heic", "image/heif") || info.isAnimated ||
                width <= 0 || height <= 0 || maxOf(width, height) > PhotoCopy.EDITOR_SIDE ||
                width.toLong() * height > PhotoCopy.EDITOR_PIXELS
            ) {
                throw IOException("Unsupported HEIC dimensions or format.")
            }
            // Decode into ordinary memory, in sRGB.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
        }
        try {
            // Compression and the size check both happen before recycling; finally frees the
            // bitmap on success, null and exception alike.
            val png = ByteArrayOutputStream()
            // Refuse a PNG larger than 48 MiB.
            return if (
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png) &&
                png.size() <= 48 * 1024 * 1024
            ) {
                png.toByteArray()
            } else {
                null
            }
        } finally {
            bitmap.recycle()
        }
    }

    // Carries the header out of the decoder callback, which stops the decode before any pixels.
    private class PictureHeader(
        val width: Int,
        val height: Int,
        val mimeType: String,
        val animated: Boolean
    ) : RuntimeException()

    /**
     * The listener always throws, so a readable header always arrives through the first catch.
     * That catch must stay before the RuntimeException catch, since PictureHeader is itself a
     * RuntimeException and would otherwise become null. Unreadable or unopenable images give null.
     */
    private fun pictureHeader(uri: Uri): PictureHeader? = try {
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { _, info, _ ->
            throw PictureHeader(info.size.width, info.size.height, info.mimeType, info.isAnimated)
        }.recycle()
        null
    } catch (header: PictureHeader) {
        header
    } catch (_: IOException) {
        null
    } catch (_: RuntimeException) {
        null
    }

    /**
     * Returns null for an unknown format, unreadable or mismatched bounds, an animated PNG or
     * WebP, a size for which PhotoCopy.isMore is false, or an unreadable HEIC header.
     */
    override fun largePhoto(ref: String, format: String): LargePhoto? {
        val uri = Uri.parse(ref)
        val mimes = when (format) {
            "jpg" -> setOf("image/jpeg")
            "png" -> setOf("image/png")
            "heic" -> setOf("image/heif", "image/heic")
            "webp" -> setOf("image/webp")
            else -> return null
        }
        val requireHeic = format == "heic"
        var width: Int
        var height: Int
        // Bounds-only decoding fills outWidth, outHeight and outMimeType without allocating
        // pixels; on failure the sides are left non-positive and the type null.
        val headerOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        if (requireHeic) {
            // Read only the bounds; HEIC bounds that can't be read here are taken from ImageDecoder below.
            try {
                // Errors are ignored here for HEIC only, because pictureHeader checks the image
                // again below.
                resolver.openFileDescriptor(uri, "r")?.use {
                    BitmapFactory.decodeFileDescriptor(it.fileDescriptor, null, headerOptions)
                }
            } catch (_: IOException) {
            } catch (_: RuntimeException) {
            }
        } else {
            // For other formats, errors from opening propagate; a null stream leaves the bounds
            // unset, so the next checks return null.
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, headerOptions) }
        }
        width = headerOptions.outWidth
        height = headerOptions.outHeight
        val bounded = headerOptions.outMimeType in mimes && width > 0 && height > 0
        // Non-HEIC images without readable bounds stop here; HEIC continues, possibly with
        // non-positive sides that the decoder header replaces.
        if (!bounded && !requireHeic) return null
        val memory = ActivityManager.MemoryInfo()
            .also { (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it) }
        // Bounded images are checked against total memory now; unbounded HEIC is checked after the
        // decoder's size is known.
        if (bounded && !PhotoCopy.isMore(width, height, memory.totalMem)) return null
        // Animated PNG and WebP files are refused.
        if (format == "png" || format == "webp") {
            // A null stream returns null; an EOF or malformed chunk from animatedImageHeader
            // propagates as IOException.
            val animated = resolver.openInputStream(uri)?.use { animatedImageHeader(it, format) } ?: return null
            if (animated) return null
        }
        // Holds the EXIF orientation value (1 to 8); values 5 to 8 are the ones that swap width
        // and height.
        var orientation = try {
            resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (error: IOException) {
            // A failed EXIF read is fatal for other formats but falls back to the normal
            // orientation for HEIC.
            if (!requireHeic) throw error
            ExifInterface.ORIENTATION_NORMAL
        }
        // For HEIC a readable decoder header is required; without one the photo is refused.
        val headerEvidence = if (requireHeic) pictureHeader(uri) ?: return null else null
        if (headerEvidence != null) {
            if (headerEvidence.mimeType !in mimes || headerEvidence.animated) return null
            if (headerEvidence.width <= 0 || headerEvidence.height <= 0) return null
            // Compares sides regardless of order, so bounds of 4000x3000 agree with a header of
            // 3000x4000.
            val sameAspect = minOf(width, height) == minOf(headerEvidence.width, headerEvidence.height) &&
                maxOf(width, height) == maxOf(headerEvidence.width, headerEvidence.height)
            // When the bounds are missing or disagree, take the decoder's size and check it again.
            if (!bounded || !sameAspect) {
                // Example: missing bounds, a header of 4032x3024 and orientation 6 give width 3024
                // and height 4032.
                val rotated = orientation in 5..8
                width = if (rotated) headerEvidence.height else headerEvidence.width
                height = if (rotated) headerEvidence.width else headerEvidence.height
                if (!PhotoCopy.isMore(width, height, memory.totalMem)) return null
            }
        }
        // With a decoder header, a rotation tag that disagrees with the decoded sides is replaced by
        // one that matches them.
        val sidesSwapped = if (headerEvidence != null) width != height && headerEvidence.width == height
        else orientation in 5..8
        if (headerEvidence != null && sidesSwapped != orientation in 5..8) {
            // Any other tag value, such as a mirrored one, is replaced in that case.
            orientation = if (sidesSwapped) ExifInterface.ORIENTATION_ROTATE_90 else ExifInterface.ORIENTATION_NORMAL
        }
        // JPEG and HEIC copies are written as JPEG; PNG and WebP copies as PNG.
        val outputMime = if (format == "jpg" || requireHeic) "jpg" else "png"
        // With sidesSwapped set, the sizes are computed from the sides in swapped order.
        val sizes = PhotoCopy.sizes(if (sidesSwapped) height else width, if (sidesSwapped) width else height, memory.totalMem)
        // The callback runs later, once per requested index into sizes, and opens and decodes the
        // URI anew each time.
        return LargePhoto(width, height, orientation, outputMime, sizes, PhotoCopy.budget(memory.totalMem)) { index ->
            val required = sizes[index]
            var stable = true
            val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
                val sourceSize = info.size
                // Refuse a file that changed since it was measured.
                stable = info.mimeType in mimes && !info.isAnimated &&
                    minOf(sourceSize.width, sourceSize.height) == minOf(width, height) &&
                    maxOf(sourceSize.width, sourceSize.height) == maxOf(width, height)
                if (!stable) throw IOException("The selected photo changed.")
                // The target follows the source's landscape or portrait shape: required (1000,
                // 750) on a 3000x4000 source gives 750x1000.
                val long = maxOf(required.first, required.second)
                val short = minOf(required.first, required.second)
                if (sourceSize.width >= sourceSize.height) decoder.setTargetSize(long, short)
                else decoder.setTargetSize(short, long)
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
            }
            try {
                val output = ByteArrayOutputStream()
                // Quality 95 affects only JPEG; PNG compression is lossless and ignores it.
                val compressed = bitmap.compress(
                    if (outputMime == "jpg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG,
                    95,
                    output
                )
                // A false result from compress becomes an exception, so the callback never returns
                // partial bytes.
                if (!compressed) throw IOException("Could not create an editing copy.")
                output.toByteArray()
            } finally {
                bitmap.recycle()
            }
        }
    }

    @Throws(IOException::class)
    private fun animatedImageHeader(stream: InputStream, format: String): Boolean {
        // An existing BufferedInputStream is reused; otherwise an 8 KiB buffer is added.
        // DataInputStream reads ints big-endian.
        val input = DataInputStream(if (stream is BufferedInputStream) stream else BufferedInputStream(stream, 8192))
        if (format == "webp") {
            // True only when the four bytes at offset 12 read VP8X and bit 0x02 of byte 20 is set;
            // a stream shorter than 21 bytes throws EOFException.
            val header = ByteArray(21).also { input.readFully(it) }
            return String(header, 12, 4, Charsets.US_ASCII) == "VP8X" && (header[20].toInt() and 0x02) != 0
        }

        // Skips the first 8 bytes before the chunk sequence.
        input.readLong()
        while (true) {
            // Each chunk starts with a length and a type; scanning ends at the first IDAT or acTL,
            // so acTL counts only when it comes before image data.
            val length = input.readInt()
            when (input.readInt()) {
                0x49444154 -> return false // IDAT
                0x49454E44 -> throw IOException("Missing image data") // IEND
                0x6163544C -> return true // acTL
            }
            // A length whose high bit is set reads as negative here and is refused.
            if (length < 0) throw IOException("Invalid image chunk")
            // Skip the payload and CRC; read one byte when skip makes no progress.
            var remaining = length.toLong() + 4L
            while (remaining > 0L) {
                val skipped = input.skip(remaining)
                if (skipped == 0L) {
                    // readByte throws EOFException at the end of the stream, which ends the scan.
                    input.readByte()
                    remaining--
                } else {
                    remaining -= skipped
                }
            }
        }
    }

    /**
     * The string check catches only identical URIs; fstat below compares device and inode to catch
     * different URIs for the same file.
     */
    fun writeNewWorkbook(ref: String, original: String, data: ByteArray) {
        // Writes only into an empty regular file that is not the original.
        if (ref == original) throw SameFileException()
        // Mode "rw" does not truncate, so a non-empty destination is left intact and refused by
        // the size check.
        val output = resolver.openFileDescriptor(Uri.parse(ref), "rw")
            ?: throw FileNotFoundException()
        // AutoCloseOutputStream owns output and closes it together with the stream; the source
        // descriptor is closed before any data is written.
        ParcelFileDescriptor.AutoCloseOutputStream(output).use { stream ->
            (resolver.openFileDescriptor(Uri.parse(original), "r") ?: throw FileNotFoundException()).use { source ->
                try {
                    val sourceStat = Os.fstat(source.fileDescriptor)
                    val destinationStat = Os.fstat(output.fileDescriptor)
                    // Different URIs can name the same file; refuse it, as well as a destination
                    // that is not an empty regular file.
                    if (!OsConstants.S_ISREG(destinationStat.st_mode) ||
                        destinationStat.st_size != 0L ||
                        sourceStat.st_dev == destinationStat.st_dev &&
                        sourceStat.st_ino == destinationStat.st_ino
                    ) {
                        throw SameFileException()
                    }
                } catch (error: ErrnoException) {
                    // fstat failures are rewrapped so callers see only IOException.
                    throw IOException(error)
                }
            }
            try {
                stream.write(data)
                stream.flush()
            } catch (error: IOException) {
                // Truncating leaves the destination empty again; runCatching keeps a truncate
                // failure from hiding the write error.
                runCatching { stream.channel.truncate(0L) }
                throw error
            }
        }
    }

    /**
     * Mode "wt" truncates first, so longer old content cannot remain after shorter data.
     */
    override fun write(ref: String, data: ByteArray) {
        val stream = try {
            resolver.openOutputStream(Uri.parse(ref), "wt") ?: throw FileNotFoundException()
        } catch (error: SecurityException) {
            throw IOException(error)
        }
        stream.use { it.write(data) }
    }

    /**
     * True only when a descriptor opens; it is closed at once, and any error, including a
     * permission failure, reads as false.
     */
    override fun exists(ref: String): Boolean = try {
        resolver.openAssetFileDescriptor(Uri.parse(ref), "r")?.use { true } == true
    } catch (_: IOException) {
        false
    } catch (_: RuntimeException) {
        false
    }

    /**
     * Prefers the provider's SIZE column, then the descriptor's statSize; negative values from
     * either become null.
     */
    override fun size(ref: String): Long? =
        column(ref, OpenableColumns.SIZE) { cursor, index -> cursor.getLong(index) }
            ?.takeIf { it >= 0L }
            ?: try {
                resolver.openFileDescriptor(Uri.parse(ref), "r")?.use { it.statSize }?.takeIf { it >= 0L }
            } catch (_: IOException) {
                null
            } catch (_: RuntimeException) {
                null
            }

    /**
     * Pairs size with modification time in nanoseconds: tv_sec 12 and tv_nsec 500 give
     * 12,000,000,500. Non-regular files and any error give null.
     */
    override fun stamp(ref: String): Pair<Long, Long>? = try {
        resolver.openFileDescriptor(Uri.parse(ref), "r")?.use { descriptor ->
            val status = Os.fstat(descriptor.fileDescriptor)
            if (OsConstants.S_ISREG(status.st_mode)) {
                status.st_size to status.st_mtim.tv_sec * 1_000_000_000L + status.st_mtim.tv_nsec
            } else {
                null
            }
        }
    } catch (_: IOException) {
        null
    } catch (_: ErrnoException) {
        null
    } catch (_: RuntimeException) {
        null
    }

    @Throws(IOException::class)
    override fun readAt(ref: String, offset: Long, length: Int): ByteArray {
        // Negative arguments fail here; an offset past the end returns an empty array.
        if (offset < 0L || length < 0) throw IOException("The piece asked for is outside the file.")
        val source = try {
            resolver.openFileDescriptor(Uri.parse(ref), "r")
        } catch (error: SecurityException) {
            throw IOException(error)
        } catch (error: RuntimeException) {
            throw IOException(error)
        } ?: throw FileNotFoundException()
        return source.use { descriptor ->
            FileInputStream(descriptor.fileDescriptor).use { input ->
                val buffer = ByteBuffer.allocate(length)
                var position = offset
                try {
                    while (buffer.hasRemaining()) {
                        // Positional reads do not move the stream's own position; -1 at end of
                        // file or a 0 read ends the loop.
                        val read = input.channel.read(buffer, position)
                        if (read <= 0) break
                        position += read
                    }
                } catch (error: RuntimeException) {
                    throw IOException(error)
                }
                // Short reads are trimmed: length 100 at offset 950 of a 1000-byte file returns 50
                // bytes.
                if (buffer.hasRemaining()) buffer.array().copyOf(buffer.position()) else buffer.array()
            }
        }
    }

    /** Copies a local file over the document at [ref]. */
    @Throws(IOException::class)
    fun copy(source: File, ref: String) {
        // Mode "wt" truncates the document, so the result holds exactly the source's bytes.
        val destination = try {
            resolver.openOutputStream(Uri.parse(ref), "wt") ?: throw FileNotFoundException()
        } catch (error: SecurityException) {
            throw IOException(error)
        }
        destination.use { output ->
            FileInputStream(source).use { input ->
                val buffer = ByteArray(1 shl 20)
                while (true) {
                    // A negative read ends the loop through the elvis break.
                    val read = input.read(buffer).takeIf { it >= 0 } ?: break
                    output.write(buffer, 0, read)
                }
            }
        }
    }

    /**
     * Only URIs that DocumentsContract recognizes are deleted; any other URI is left untouched.
     */
    fun discard(ref: String) {
        // Deletes a document URI; failures are ignored.
        try {
            val uri = Uri.parse(ref)
            if (DocumentsContract.isDocumentUri(context, uri)) {
                DocumentsContract.deleteDocument(resolver, uri)
            }
        } catch (_: IOException) {
        } catch (_: RuntimeException) {
        }
    }

    // Whether this process holds write permission for the URI.
    private fun mayWrite(uri: Uri): Boolean = try {
        // Checks this process's own pid and uid; any RuntimeException counts as no permission.
        context.checkUriPermission(
            uri,
            Process.myPid(),
            Process.myUid(),
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        ) == PackageManager.PERMISSION_GRANTED
    } catch (_: RuntimeException) {
        false
    }

    /**
     * For document URIs the grant is required first, then the provider's flags decide when that
     * column is readable; if it is missing, the test falls through to opening the file.
     */
    override fun isWritable(ref: String): Boolean {
        val uri = Uri.parse(ref)
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if (!mayWrite(uri)) return false
            column(ref, DocumentsContract.Document.COLUMN_FLAGS) { cursor, flagsIndex ->
                cursor.getInt(flagsIndex)
            }?.let { return it and DocumentsContract.Document.FLAG_SUPPORTS_WRITE != 0 }
        }
        // Otherwise try opening the file for reading and writing.
        return try {
            // The descriptor is closed at once; only whether it opens matters, and any error gives
            // false.
            resolver.openFileDescriptor(uri, "rw")?.use { true } == true
        } catch (_: IOException) {
            false
        } catch (_: RuntimeException) {
            false
        }
    }
}
