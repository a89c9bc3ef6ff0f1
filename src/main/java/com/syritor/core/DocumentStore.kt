/*
 * Declares the storage operations the rest of the code uses to reach files, each named by a string
 * reference. Only naming, existence, writability, whole-file reads and writes must be implemented.
 * The other abilities have defaults that say they are missing, by returning null or throwing
 * IOException. Callers therefore treat a null size or stamp as unknown, not empty. A thrown
 * IOException from readAt or gallery export means the store lacks that ability.
 */
package com.syritor.core

import java.io.File
import java.io.IOException

/**
 * Storage-access primitives: naming, stat, bounded reads, writes and gallery export.
 */
interface DocumentStore {
    /** Half of the heap this process can still claim, never negative. */
    fun textMemoryBudgetBytes(): Long {
        val runtime = Runtime.getRuntime()
        val used = runtime.totalMemory() - runtime.freeMemory()
        // Used memory is the committed heap minus its free part. The headroom left under maxMemory
        // is clamped at zero, then halved. With max 512 MiB, total 200 and free 50, used is 150,
        // headroom is 362 and the budget is 181 MiB.
        return (runtime.maxMemory() - used).coerceAtLeast(0L) / 2
    }

    fun name(ref: String): String?

    /** The file length in bytes, or null when this store cannot measure it. */
    fun size(ref: String): Long? = null

    /** A pair of stamps identifying the file's current state, or null when this store cannot measure it. */
    fun stamp(ref: String): Pair<Long, Long>? = null

    fun exists(ref: String): Boolean

    /** The full readable contents, capped at [limit] bytes. */
    @Throws(IOException::class)
    fun read(ref: String, limit: Long): ByteArray

    /** Up to [length] bytes at [offset]. */
    @Throws(IOException::class)
    fun readAt(ref: String, offset: Long, length: Int): ByteArray =
        throw IOException("This store reads whole files only.")

    fun isWritable(ref: String): Boolean

    /** Create or replace file contents. Throws IOException when unsupported or denied. */
    @Throws(IOException::class)
    fun write(ref: String, data: ByteArray)

    /** Save new photo bytes to the user's media library, returning a readable destination. */
    @Throws(IOException::class)
    suspend fun savePhotoToGallery(name: String, mimeType: String, data: ByteArray): String =
        throw IOException("Gallery export is unavailable.")

    /** Add an existing encoded video from app storage to the user's media library. */
    suspend fun saveMovieToGallery(name: String, mimeType: String, file: File): String =
        throw IOException("Gallery export is unavailable.")

    /** The large-photo view of [ref] in [format], or null when this store offers none. */
    fun largePhoto(ref: String, format: String): LargePhoto? = null

    /**
     * Convert a HEIC/HEIF byte buffer for decoders that cannot read it natively.
     * Null when the store has no converter.
     */
    @Throws(IOException::class)
    fun decodeHeic(bytes: ByteArray): ByteArray? = null
}
