/*
 * Opens a referenced document for the viewer along one of three paths: a stamp-only open for
 * oversized text or Office files, a resized editable copy for source-only photos, or a full read
 * capped at the format's byte limit. Store calls run on the io dispatcher, and the copy size comes
 * from the panels picker. Read failures are returned as refusal statuses instead of thrown, and
 * content is checked with CabinFormats.contentMatches before bytes are handed back.
 */
package com.syritor.core

import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class FileBroker(
    private val formats: CabinFormats,
    private val panels: FilePanels,
    private val store: DocumentStore,
    private val io: CoroutineDispatcher,
) {
    /** A photo copy's origin, captured at open with the original's stamp unchanged. */
    class OriginalPhoto(
        /** Stamp of the original, kept only while it stayed unchanged during the copy read. */
        val stamp: Pair<Long, Long>,
        val width: Int,
        val height: Int,
        /** The original's format name. */
        val format: String,
    )

    /**
     * Returns either an Opened result or a status from refuse or Companion.status, which is why
     * the type is Any.
     */
    private suspend fun read(ref: String, name: String, format: CabinFormat): Any
    {
        val bytes = try
        {
            // Text and Office documents are stamped first, so an oversized one
            // is opened without loading its bytes.
            val before = if (format.kind == "text"
                || format.name in setOf("xlsx", "docx", "pptx")
            ) {
                withContext(io) { store.stamp(ref) }
            } else null
            // The stamp's first element is compared against maxBytes as a byte size; smaller files
            // fall through to the photo or full-read paths.
            if (before != null && before.first > format.maxBytes)
            {
                if (before.first > 536_870_912L)
                {
                    if (format.kind != "text") return refuse(format, "too-large")

                    // Refuse large text up front when its per-64-byte index
                    // would not fit the text memory budget.
                    if ((before.first - 1) / 64L
                    >= store.textMemoryBudgetBytes()) return refuse(format, "low-memory")
                }
                if (format.kind != "text")
                {
                    // Only four leading bytes are loaded here, enough for the content check
                    // without reading the oversized file.
                    val head = withContext(io) { store.readAt(ref, 0, 4) }
                    if (!CabinFormats.contentMatches(format, head))
                        return refuse(format, CabinFormats.wrongContentStatus(format))
                }
                // No bytes are carried and editing is off; the stamp lets later reads be checked
                // against this open.
                return Opened(ref, name, format, ByteArray(0), false, stamp = before)
            }
            // A source-only photo is opened as an editable copy at a size the
            // viewer picks.
            val large = if (format.kind == "photo" && format.sourceOnly)
                withContext(io) { store.largePhoto(ref, format.name) } else null

            if (large != null)
            {
                val chosenSize = panels.viewLargePhoto(ref, large)
                // Any index outside copySizes yields the cancelled status instead of an error.
                val copy = large.copySizes.getOrNull(chosenSize)
                    ?: return Companion.status("cancelled")
                var versionBefore: Pair<Long, Long>? = null
                val copyBytes = try
                {
                    withContext(io) {
                        val b = store.stamp(ref)
                        val bytes = large.readEditingCopy(chosenSize)
                        // Revalidation token = the original's stamp unchanged; if
                        // it moved, edit the copy but never claim a stable version.
                        if (b != null && b == store.stamp(ref)) versionBefore = b
                        bytes
                    }
                }
                catch (e: OutOfMemoryError)
                {
                    return refuse(format, "read-failed")
                }
                // An unknown copy format is refused.
                val copyFormat = formats.named(large.copyFormat)
                    ?: return refuse(format, "read-failed")
                if (copyBytes.size > copyFormat.maxBytes) return refuse(format, "too-large")
                // Example: "beach.raw" with copy 2000x1500 and copy format "png" becomes "beach
                // (2000x1500 copy).png".
                val copyName = (store.name(ref) ?: name)
                    .substringBeforeLast('.') +
                    " (${copy.first}x${copy.second} copy).${copyFormat.name}"
                val (ow, oh) = large.upright
                // Origin stays null whenever the original's stamp changed or was missing during
                // the copy read.
                val origin = versionBefore?.let { OriginalPhoto(it, ow, oh, format.name) }
                return Opened(ref, copyName, copyFormat, copyBytes, false, origin)
            }
            // The store caps the read at maxBytes; exceeding it is mapped to too-large below.
            withContext(io) { store.read(ref, format.maxBytes) }
        }
        catch (e: TooLargeException)
        {
            return refuse(format, "too-large")
        }
        catch (e: IOException)
        {
            return refuse(format, "read-failed")
        }
        catch (e: SecurityException)
        {
            return refuse(format, "read-failed")
        }
        if (!CabinFormats.contentMatches(format, bytes))
            return refuse(format, CabinFormats.wrongContentStatus(format))
        // Only the full-read path asks the store for writability; the other paths always open
        // read-only.
        val editable = withContext(io) { store.isWritable(ref) }
        return Opened(ref, name, format, bytes, editable)
    }
}
