/*
 * Implements the app's file panels with the system document picker, document creator and photo
 * picker, hosted by one ComponentActivity. Every panel goes through show, which parks a resume
 * callback in waiting and suspends until the registered launcher delivers the result, so only one
 * panel can be open at a time. For media titles, the open methods first ask whether to use the
 * photo library. Photo-library items pass through album and albumSource, which keep the picker URI
 * or make a local copy and record the pair for sourceAddress. Save methods choose a destination
 * and then write through SystemFiles on the IO dispatcher.
 */
package com.syritor

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.LruCache
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.syritor.core.CabinFormats
import com.syritor.core.FilePanels
import com.syritor.core.LargePhoto
import com.syritor.core.PhotoCopy
import com.syritor.core.SameFileException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** File panels built on the system document picker and photo picker. */
class SystemPanels(
    private val activity: ComponentActivity,
    private val files: SystemFiles,
) : FilePanels {
    /**
     * Single slot for the pending panel's resume callback; non-null exactly while a launched panel
     * has not yet returned.
     */
    private var waiting: ((ActivityResult) -> Unit)? = null

    /**
     * Registered while the object is constructed, because AndroidX only accepts registrations
     * before the activity reaches the STARTED state.
     */
    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val callback = waiting
        // The slot is cleared before the callback runs, so code resumed by it can open the next
        // panel instead of being turned away by show.
        waiting = null
        callback?.invoke(result)
    }

    /** Local copies returned for picked photos, mapped back to their picker URIs. */
    private val albumSources = LruCache<String, String>(64)

    /**
     * A local copy made by albumSource maps back to its picker URI. Any other ref, including
     * copies evicted after 64 newer ones, comes back unchanged.
     */
    override fun sourceAddress(ref: String): String = albumSources.get(ref) ?: ref

    /** True while a panel is on screen; the caller must not present another one at the same time. */
    val isOpen: Boolean
        get() = waiting != null

    /**
     * Returns null when a panel is already open or the launch throws. Otherwise it returns the
     * result as delivered, including cancelled results whose resultCode is not RESULT_OK, which
     * every caller checks.
     */
    suspend fun show(intent: Intent): ActivityResult? {
        // Only one panel at a time: results arrive through a single callback slot.
        if (waiting != null) return null
        return suspendCancellableCoroutine { continuation ->
            waiting = { result -> if (continuation.isActive) continuation.resume(result) }
            try {
                launcher.launch(intent)
            } catch (error: RuntimeException) {
                // The panel could not be launched; report it as no result.
                waiting = null
                // The launch failed before any result could arrive, so the coroutine is resumed
                // here directly rather than through the launcher callback.
                continuation.resume(null)
            }
        }
    }

    /** Asks whether to open from the photo library (1) or files (2); 0 on cancel. */
    private suspend fun chooseSource(): Int = suspendCancellableCoroutine { continuation ->
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Open from")
            .setItems(arrayOf("Photo Library", "Files")) { _, which ->
                if (continuation.isActive) continuation.resume(which + 1)
            }
            .setNegativeButton("Cancel") { _, _ -> if (continuation.isActive) continuation.resume(0) }
            .setOnCancelListener { if (continuation.isActive) continuation.resume(0) }
            .show()
        // Cancellation handlers can run on any thread, so the dismissal is posted to the UI
        // thread.
        continuation.invokeOnCancellation { activity.runOnUiThread { dialog.dismiss() } }
    }

    /** Full-screen display for a large photo. */
    override suspend fun viewLargePhoto(ref: String, photo: LargePhoto): Int =
        LargePhotoViewer.show(activity, Uri.parse(ref), photo)

    /** Photo picker media type for a panel title, or null when the photo library is not offered. */
    private fun albumType(title: String, extensions: List<String>?): ActivityResultContracts.PickVisualMedia.VisualMediaType? =
        when {
            // The title picks the media type, and extensions only matter for "Open". For example,
            // "Open" with [".mov"] gives VideoOnly, "Open" with [".pdf"] gives null, and any
            // unlisted title gives null.
            title == "Insert Picture" -> ActivityResultContracts.PickVisualMedia.ImageOnly
            title == "Add Media" || title == "Locate Media" ->
                ActivityResultContracts.PickVisualMedia.ImageAndVideo
            title != "Open" -> null
            extensions == null -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
            ".jpg" in extensions -> ActivityResultContracts.PickVisualMedia.ImageOnly
            ".mov" in extensions || ".cabinvideo" in extensions ->
                ActivityResultContracts.PickVisualMedia.VideoOnly
            else -> null
        }

    /**
     * Returns an empty list when a panel is already open or the user cancels. Otherwise it returns
     * one string per readable item, either a picker URI or a file URI of a local copy.
     */
    private suspend fun album(
        type: ActivityResultContracts.PickVisualMedia.VisualMediaType,
        many: Boolean,
        projectMedia: Boolean,
        openOriginal: Boolean = false,
    ): List<String> {
        val request = PickVisualMediaRequest(type)
        val intent = if (many) {
            ActivityResultContracts.PickMultipleVisualMedia().createIntent(activity, request)
        } else {
            ActivityResultContracts.PickVisualMedia().createIntent(activity, request)
        }
        val result = show(intent) ?: return emptyList()
        if (result.resultCode != Activity.RESULT_OK) return emptyList()
        // The multiple picker reports items in clipData, and the single picker in data. distinct
        // keeps a URI reported twice from being copied twice.
        val uris = result.data?.let { data ->
            data.clipData?.let { clip -> (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri } }
                ?: listOfNotNull(data.data)
        }.orEmpty().distinct()
        val refs = withContext(Dispatchers.IO) {
            uris.mapNotNull { albumSource(it, projectMedia, openOriginal) }
        }
        // For example, three picked items with one unreadable give refs of size two and one toast.
        // Nothing is returned for the failed item.
        val skipped = uris.size - refs.size
        if (skipped > 0) {
            Toast.makeText(activity, "Some items could not be opened", Toast.LENGTH_LONG).show()
        }
        return refs
    }

    /**
     * Returns the picker URI itself when its extension is kept and read access is held,
     * otherwise a local copy. Null when the item cannot be read.
     * @param openOriginal keep HEIC, AVIF, GIF, and the other listed formats in their original encoding.
     */
    private fun albumSource(uri: Uri, projectMedia: Boolean, openOriginal: Boolean): String? {
        return try {
            val resolver = activity.contentResolver
            val contentType = resolver.getType(uri).orEmpty()
            val displayName = files.name(uri.toString()).orEmpty()
            // Lowercased extension of the display name, for example "IMG_1.HEIC" gives "heic". A
            // name without a dot gives an empty string, which matches neither set.
            val name = displayName.substringAfterLast('.', "").lowercase()
            val preserve = setOf(
                "heic", "heif", "avif", "gif", "bmp", "tif", "tiff", "ico", "jpe", "jfif",
            )
            val passthrough = setOf(
                "jpg", "jpeg", "png", "webp", "mov", "mp4", "m4v", "webm", "avi", "mkv",
            )
            // Maps content types to original encodings only when originals are wanted. With an
            // empty map, such images fall through to the JPEG path below.
            val sniffed = if (openOriginal) {
                mapOf(
                    "image/heic" to "heic", "image/heif" to "heif", "image/avif" to "avif",
                    "image/gif" to "gif", "image/bmp" to "bmp", "image/x-ms-bmp" to "bmp",
                    "image/tiff" to "tiff", "image/x-icon" to "ico", "image/vnd.microsoft.icon" to "ico",
                )
            } else {
                emptyMap()
            }
            // For example, "a.heic" is kept only with openOriginal, while "a.png" is always kept.
            // A kept name may still be copied if persistent access is refused.
            val keepName = (openOriginal && name in preserve) || name in passthrough
            val video = contentType.startsWith("video/")
            // Project media and videos need lasting read access; if the provider refuses it, a copy is made.
            val persisted = (!projectMedia && !video) || try {
                resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                true
            } catch (_: SecurityException) {
                false
            }
            if (keepName && persisted) return uri.toString()
            // For example, image/heic without openOriginal matches neither table and is not kept,
            // so it becomes "jpg" and is re-encoded below. A non-image type with no match and no
            // kept name is reported as unreadable.
            val extension = sniffed[contentType] ?: when (contentType) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                "image/webp" -> "webp"
                "video/mp4" -> "mp4"
                "video/quicktime" -> "mov"
                "video/webm" -> "webm"
                else -> when {
                    keepName -> name
                    contentType.startsWith("image/") -> "jpg"
                    else -> return null
                }
            }
            // Copies that must outlive the session, project media and videos, go under filesDir.
            // Other copies go under cacheDir, which the system may clear.
            val directory = File(
                if (projectMedia || video) activity.filesDir else activity.cacheDir,
                "Cabin Media",
            ).apply { mkdirs() }
            val destination = File.createTempFile("Album-", ".$extension", directory)
            try {
                // Only images whose type was mapped to "jpg" without being JPEG are decoded. Every
                // other case is a byte-for-byte copy.
                if (extension == "jpg" && contentType != "image/jpeg" && !keepName) {
                    // Re-encode other image types as JPEG, refusing photos above 40 megapixels.
                    val decoded = ImageDecoder.decodeBitmap(
                        ImageDecoder.createSource(resolver, uri),
                    ) { decoder, info, _ ->
                        val pixels = info.size.width.toLong() * info.size.height
                        // The product is taken as Long so large dimensions cannot overflow Int.
                        // For example, 8000×6000 is 48,000,000 pixels, which exceeds the limit, so
                        // decoding stops with an IOException before pixels are allocated.
                        if (pixels > PhotoCopy.EDITOR_PIXELS) throw IOException("Photo too large")
                        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    }
                    try {
                        destination.outputStream().use { stream ->
                            if (!decoded.compress(Bitmap.CompressFormat.JPEG, 96, stream)) {
                                throw IOException("Image conversion failed")
                            }
                        }
                    } finally {
                        // Frees the pixel memory whether or not compression succeeded.
                        decoded.recycle()
                    }
                } else {
                    val input = resolver.openInputStream(uri)
                        ?: throw FileNotFoundException()
                    input.use { source -> destination.outputStream().use { output -> source.copyTo(output) } }
                }
                // Recording the copy lets sourceAddress report where the item came from.
                Uri.fromFile(destination).toString().also {
                    albumSources.put(it, uri.toString())
                }
            } catch (error: Exception) {
                // Removes the partial or empty temp file. The null result makes album count the
                // item as skipped.
                destination.delete()
                null
            }
        } catch (error: Exception) {
            null
        }
    }

    /**
     * Choosing Files from the source dialog falls through to the document picker. Only the "Open"
     * title asks albumSource for original encodings.
     */
    override suspend fun pickFile(title: String, extensions: List<String>?): String? {
        albumType(title, extensions)?.let { type ->
            when (chooseSource()) {
                0 -> return null
                1 -> return album(type, false, false, openOriginal = title == "Open").firstOrNull()
            }
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        // The MIME filter is applied only when every extension maps to a specific type. An empty
        // list or one containing application/octet-stream leaves the picker showing all types.
        extensions?.let { CabinFormats.pickerMediaTypes(it) }
            ?.takeIf { it.isNotEmpty() && "application/octet-stream" !in it }
            ?.let { intent.putExtra(Intent.EXTRA_MIME_TYPES, it.toTypedArray()) }
        val result = show(intent) ?: return null
        if (result.resultCode != Activity.RESULT_OK) return null
        // The document URI is returned as is, with no copy and no persistable permission taken.
        return result.data?.data?.toString()
    }

    override suspend fun pickFiles(title: String, extensions: List<String>?, many: Boolean): List<String> {
        albumType(title, extensions)?.let { type ->
            when (chooseSource()) {
                0 -> return emptyList()
                // Project media mode requires lasting access or a copy under filesDir for each
                // item.
                1 -> return album(type, many, true)
            }
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, many)
        extensions?.let { CabinFormats.pickerMediaTypes(it) }
            ?.takeIf { it.isNotEmpty() && "application/octet-stream" !in it }
            ?.let { intent.putExtra(Intent.EXTRA_MIME_TYPES, it.toTypedArray()) }
        val result = show(intent) ?: return emptyList()
        if (result.resultCode != Activity.RESULT_OK) return emptyList()
        val data = result.data ?: return emptyList()
        return buildList {
            // Multiple selections arrive in clipData. A single pick, or a clip with no URIs, falls
            // back to data.
            data.clipData?.let { clip ->
                for (index in 0 until clip.itemCount) clip.getItemAt(index).uri?.let { add(it.toString()) }
            }
            if (isEmpty()) {
                data.data?.let { add(it.toString()) }
            }
        }
    }

    override suspend fun saveFileFrom(
        title: String,
        suggestedName: String,
        source: File,
        refuses: (String) -> Boolean,
    ): String? {
        // For example, "Report" gives an empty extension and mediaType(""), while "a.b.xlsx" gives
        // ".xlsx".
        val extension = suggestedName.substringAfterLast('.', "")
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(CabinFormats.mediaType(if (extension.isEmpty()) "" else ".$extension"))
            .putExtra(Intent.EXTRA_TITLE, suggestedName)
        val result = show(intent) ?: return null
        if (result.resultCode != Activity.RESULT_OK) return null
        val uri = result.data?.data?.toString() ?: return null
        // The check runs before anything is written. When refuses accepts the chosen URI,
        // SameFileException propagates to the caller.
        if (refuses(uri)) throw SameFileException()
        return try {
            withContext(Dispatchers.IO) { files.copy(source, uri) }
            uri
        } catch (error: IOException) {
            // On an I/O failure, the newly created document is discarded so no partial file
            // remains, and the error is rethrown. Other exception types skip this cleanup.
            withContext(Dispatchers.IO) { files.discard(uri) }
            throw error
        }
    }

    override suspend fun saveFile(title: String, suggestedName: String, data: ByteArray): String? =
        saveDocument(title, suggestedName, data, original = null)

    override suspend fun saveNewWorkbook(name: String, data: ByteArray, original: String): String? =
        saveDocument("Save As", name, data, original = original)

    /**
     * Shared by saveFile and saveNewWorkbook. Like saveFileFrom, it returns null when the panel is
     * busy, cancelled or returns no URI.
     */
    private suspend fun saveDocument(
        title: String,
        suggestedName: String,
        data: ByteArray,
        original: String?,
    ): String? {
        val extension = suggestedName.substringAfterLast('.', "")
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(CabinFormats.mediaType(if (extension.isEmpty()) "" else ".$extension"))
            .putExtra(Intent.EXTRA_TITLE, suggestedName)
        val result = show(intent) ?: return null
        if (result.resultCode != Activity.RESULT_OK) return null
        val uri = result.data?.data?.toString() ?: return null
        try {
            withContext(Dispatchers.IO) {
                // A non-null original selects the workbook writer, which receives the original
                // reference along with the data.
                if (original == null) files.write(uri, data) else files.writeNewWorkbook(uri, original, data)
            }
        } catch (error: IOException) {
            // A failed write discards the new document, as saveFileFrom does. The workbook writer
            // empties what it wrote itself and leaves a destination it refused, which may be the
            // original, alone.
            if (original == null) withContext(Dispatchers.IO) { files.discard(uri) }
            throw error
        }
        return uri
    }
}
