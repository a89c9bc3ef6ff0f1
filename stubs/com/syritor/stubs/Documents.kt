/*
 * Stand-in for the system's document providers under Robolectric: each file of this machine is a
 * content reference content://com.syritor.stubs.documents/<its absolute path>, with the display
 * name and size a provider reports, opened for reading or writing as a provider opens it. Runs
 * register it with Robolectric.setupContentProvider.
 */
package com.syritor.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection

class Documents : ContentProvider() {
    private fun file(uri: Uri) = File(uri.path.orEmpty())

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, arguments: Array<String>?, order: String?): Cursor? {
        val file = file(uri).takeIf { it.isFile } ?: return null
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
        }
    }

    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(file(uri).name)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, arguments: Array<String>?) = if (file(uri).delete()) 1 else 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.syritor.stubs.documents"

        /** The content reference of [file]. */
        fun uri(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()
    }
}
