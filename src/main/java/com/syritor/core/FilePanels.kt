/*
 * Describes the suspending file dialogs: picking files to open, choosing where to save, and
 * showing photos. References pass as strings, and null means the user cancelled.
 */
package com.syritor.core

import java.io.File
import java.io.IOException

/**
 * Only pickFile and saveFile must be implemented. The defaults keep refusal apart from
 * cancellation: unsupported saves throw IOException instead of returning null, and viewLargePhoto
 * answers -1 instead of null. pickFiles turns a cancelled single pick into an empty list.
 */
interface FilePanels {
    /** The chosen reference, or null for cancel. */
    suspend fun pickFile(title: String, extensions: List<String>?): String?

    /**
     * The chosen references. The default lifts [pickFile] and so yields at most
     * one reference whatever [many] asks.
     */
    suspend fun pickFiles(title: String, extensions: List<String>?, many: Boolean): List<String> =
        listOfNotNull(pickFile(title, extensions))

    /**
     * Let the user choose where to save [data].
     * @return a reference on success, or null for cancellation
     */
    @Throws(IOException::class)
    suspend fun saveFile(title: String, suggestedName: String, data: ByteArray): String?

    /**
     * Save a finished file read from app-private storage without reading it
     * into memory as one buffer. The default refuses.
     */
    @Throws(IOException::class)
    suspend fun saveFileFrom(
        title: String,
        suggestedName: String,
        source: File,
        refuses: (String) -> Boolean,
    ): String? = throw IOException("This app cannot place a finished file.")

    /** Save [data] as a new workbook distinct from [original]. The default refuses. */
    @Throws(IOException::class)
    suspend fun saveNewWorkbook(name: String, data: ByteArray, original: String): String? =
        throw IOException("This picker cannot create a distinct workbook.")

    /** Show [photo] from [ref] in a viewer. The default declines with -1. */
    suspend fun viewLargePhoto(ref: String, photo: LargePhoto): Int? = -1

    /** A readable address for [ref]; the default is the reference itself. */
    fun sourceAddress(ref: String): String? = ref
}
