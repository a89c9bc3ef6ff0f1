/*
 * Manages one export file inside its own scratch directory. begin makes the directory and opens
 * the file. write appends chunks at the running length and patch rewrites bytes inside that
 * length. finish syncs, checks the leading bytes against the format and freezes the size, and
 * cancel or clear delete the directory. Every mutator is synchronized and reports a status string
 * instead of throwing. Any I/O error is sticky: later writes and patches answer write-failed and
 * finish returns null.
 */
package com.syritor.core

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

/**
 * A writable, overwritable scratch target for an export: written in chunks,
 * PATCH-able in place, and finished only after [finish] proves the bytes carry
 * the promised [format]'s header. [cancel] removes the scratch directory for
 * anything that is not delivered.
 */
class ExportSink private constructor(
    val name: String,
    val format: String,
    private val folder: File,
    val file: File,
    private var handle: RandomAccessFile?,
) {
    /** Usable space on the scratch folder's volume when the sink opened; `0` when it cannot be told. */
    val freeBytes: Long = folder.usableSpace

    /**
     * Bytes appended so far: the offset the next write seeks to, the bound for patch, and the size
     * finish reports.
     */
    private var written = 0L
    private var failed = false

    /** The finished size, frozen on the first success; later calls answer the same. */
    private var whole: Long? = null

    @Synchronized
    fun write(data: ByteArray): String {
        val handle = handle
        if (handle == null || failed) return "write-failed"
        if (written + data.size > MediaFiles.MAX_FILE_BYTES) return "too-large"
        return try {
            // Seeking every time is needed because patch leaves the file pointer wherever its own
            // write stopped.
            handle.seek(written)
            handle.write(data)
            written += data.size
            "ok"
        } catch (_: IOException) {
            failed = true
            "write-failed"
        }
    }

    /** Overwrite [data] at [offset]; only bytes already written can be patched. */
    @Synchronized
    fun patch(offset: Long, data: ByteArray): String {
        val handle = handle
        if (handle == null || failed) return "write-failed"
        // With 100 bytes written, 4 bytes at offset 96 end exactly at 100 and are accepted; 5
        // bytes would reach 101 and are refused.
        if (offset + data.size > written) return "invalid-data"
        return try {
            handle.seek(offset)
            handle.write(data)
            "ok"
        } catch (_: IOException) {
            failed = true
            "write-failed"
        }
    }

    /**
     * Flush, close and prove the file starts as the promised [format]. Returns the
     * same length however often it is asked once it succeeded; null means the
     * promised bytes never arrived and the scratch file must be cancelled.
     */
    @Synchronized
    fun finish(): Long? {
        whole?.let { return it }
        val handle = handle
        if (handle == null || failed) return null
        // Dropping the handle before the checks means even a failed finish ends the sink. Later
        // writes and patches answer write-failed, and another finish returns null.
        this.handle = null
        return try {
            handle.fd.sync()
            // The header is at most 16 bytes, fewer when less was written; with 10 bytes written,
            // all 10 are read.
            val head = ByteArray(minOf(16, written).toInt())
            handle.seek(0)
            handle.readFully(head)
            handle.close()
            if (MediaFiles.startsAsExport(format, head)) written.also { whole = it } else null
        } catch (_: IOException) {
            // cancel no longer holds the handle, so it is closed here.
            try {
                handle.close()
            } catch (_: IOException) {
            }
            null
        }
    }

    /** Close and delete the scratch directory. */
    @Synchronized
    fun cancel() {
        try {
            handle?.close()
        } catch (_: IOException) {
        }
        handle = null
        folder.deleteRecursively()
    }

    companion object {
        /** Prefix of scratch directories, so [clear] only sweeps directories made here. */
        const val FOLDER_PREFIX = "Export-"

        /**
         * Create the scratch directory and open the file. Two exports saving the
         * same suggested name must never share one (a second write would glue onto
         * the first's bytes), so each gets its own directory and the slash cannot
         * turn the name into a path. Null when the directory cannot be made or no
         * file can be opened; a failed directory is removed on the way out.
         */
        fun begin(parent: File, name: String, format: String): ExportSink? {
            val folder = File(parent, FOLDER_PREFIX + UUID.randomUUID().toString())
            val safe = name.replace('/', '_')
            return try {
                if (!folder.mkdirs()) return null
                val file = File(folder, safe)
                ExportSink(safe, format, folder, file, RandomAccessFile(file, "rw"))
            } catch (_: IOException) {
                // Reached when the file cannot be opened; the directory just made is removed so no
                // empty scratch stays behind.
                folder.deleteRecursively()
                null
            } catch (_: SecurityException) {
                null
            }
        }

        /** Delete scratch directories left behind under [parent]. */
        fun clear(parent: File) {
            // listFiles gives null when parent cannot be listed, and then nothing is swept. Every
            // prefixed directory is removed, whether or not an open sink still uses it.
            parent.listFiles { entry -> entry.isDirectory && entry.name.startsWith(FOLDER_PREFIX) }?.forEach { scratch ->
                scratch.deleteRecursively()
            }
        }
    }
}
