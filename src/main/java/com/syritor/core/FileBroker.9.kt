/*
 * Gates file import and inspection requests behind three checks shared by the entry points: an
 * active host tab in front, a busy flag that allows one picker at a time, and the current grant,
 * whose format kind limits which imports are offered. Each entry point answers with a map whose
 * "status" key names the outcome, and hands the actual picking to pickOnce or to the tab.
 * inspectMacros reads the chosen file itself on the io dispatcher. It returns the bytes as Base64
 * only when their leading bytes match the type the extension claims.
 */
package com.syritor.core

import java.io.IOException
import java.util.Base64
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

// This file shows part of the FileBroker class. This part holds the import and inspection
// entry points, and the helpers that build status maps and read whole numbers.
// The members used here that other parts declare are:
//   suspend fun pickOnce(title: String, formats: List<CabinFormat>, limit: Long? = null, active: Boolean): Map<String, Any?>
//   class Grant
class FileBroker(
    private val formats: CabinFormats,
    private val panels: FilePanels,
    private val store: DocumentStore,
    private val io: CoroutineDispatcher,
) {
    private var tab: HostTabActions? = null
    /**
     * Set before a picker opens and cleared in a finally block, so any return or exception inside
     * the try releases it; a second call in the meantime gets "busy".
     */
    private var busy = false
    private var grant: Grant? = null

    companion object {
        fun status(value: String): Map<String, Any?> = mapOf("status" to value)

        private fun finalExtension(name: String): String {
            val dot = name.lastIndexOf('.')
            return if (dot <= 0) "" else name.substring(dot)
        }

        /**
         * Accepts only a Number whose double value is finite, integral and no larger in magnitude
         * than maxAbsolute; for example 3.0 gives 3, 2.5 gives null, and 2e9 gives null under the
         * default bound, as does any non-number.
         */
        fun wholeNumber(value: Any?, maxAbsolute: Double = 1e9): Long? {
            val number = value as? Number ?: return null
            val decimal = number.toDouble()
            if (decimal.isNaN() || decimal.isInfinite() || decimal != floor(decimal)) return null
            if (abs(decimal) > maxAbsolute) return null
            return decimal.toLong()
        }
    }

    suspend fun inspectMacros(active: Boolean): Map<String, Any?> {
        // Without a tab this reports "needs-user-action", while importWeb reports "unavailable" in
        // the same case.
        val activeTab = tab ?: return status("needs-user-action")
        if (!active || !activeTab.isInFront()) return status("needs-user-action")
        if (busy) return status("busy")
        busy = true
        return try {
            val extensions = listOf(".docm", ".dotm", ".xlsm", ".xltm", ".xlam", ".xlsb", ".xls")
            val ref = panels.pickFile("Inspect VBA source", extensions) ?: return status("cancelled")
            // Lower-cases the text after the last dot and puts the dot back, so "Plan.XLSM" gives
            // ".xlsm"; a missing name or a name with no dot gives ".", which matches no listed
            // extension.
            val ext = "." + (store.name(ref) ?: "").substringAfterLast('.', "").lowercase(Locale.ROOT)
            if (!extensions.any { it == ext }) return status("unsupported-type")
            val bytes = withContext(io) {
                store.read(ref, 33_554_432L)
            }
            // Legacy .xls files are OLE compound files; the other types are ZIP packages.
            val expected = if (ext == ".xls") {
                listOf(0xd0, 0xcf, 0x11, 0xe0, 0xa1, 0xb1, 0x1a, 0xe1)
            } else {
                listOf(0x50, 0x4b, 0x03, 0x04)
            }
            // Each file byte is masked to 0..255 before the comparison because Kotlin bytes are
            // signed; a file shorter than the expected signature fails.
            val magicMatches = bytes.size >= expected.size &&
                expected.indices.all { bytes[it].toInt() and 0xff == expected[it] }
            if (!magicMatches) return status("wrong-content")
            mapOf(
                "status" to "ok",
                "data" to Base64.getEncoder().encodeToString(bytes),
            )
        } catch (e: IOException) {
            status("read-failed")
        } catch (e: SecurityException) {
            status("read-failed")
        } finally {
            busy = false
        }
    }

    suspend fun importWeb(
        url: String?,
        sheet: String?,
        range: String?,
        refresh: Boolean,
        active: Boolean,
    ): Map<String, Any?> {
        val activeTab = tab ?: return status("unavailable")
        if (!active || !activeTab.isInFront()) return status("needs-user-action")
        if (busy) return status("busy")
        // With no grant the workbook check is skipped and the tab receives "Unsaved workbook" as
        // the name.
        grant?.let {
            if (it.format.name != "xlsx") return status("not-a-workbook")
        }
        busy = true
        return try {
            activeTab.worksheetWeb(url, sheet, range, refresh, grant?.name ?: "Unsaved workbook")
        } finally {
            busy = false
        }
    }

    suspend fun officeSource(name: String?, active: Boolean): Map<String, Any?> {
        if (!active) return status("needs-user-action")
        if (tab?.isInFront() != true) return status("needs-user-action")
        if (busy) return status("busy")
        return when (name) {
            "dbf" -> {
                // A dBASE table is offered when there is no grant or the grant holds a workbook
                // kind; its picker format is built here instead of being looked up in formats.
                val current = grant
                if (current != null && current.format.kind != "xlsx") {
                    status("unsupported-type")
                } else {
                    pickOnce(
                        "Import dBASE table",
                        listOf(
                            CabinFormat(
                                "dbf",
                                "xlsx",
                                listOf(".dbf"),
                                8_388_608L,
                                "dBASE table",
                                true,
                            ),
                        ),
                        active = active,
                    )
                }
            }
            "xlsx", "docx" -> {
                // A name that formats does not know ends the call with "unsupported-type", and so
                // does a grant whose kind differs from the requested format's kind.
                val format = formats.named(name)
                    ?: return status("unsupported-type")
                val current = grant
                if (current != null && current.format.kind != format.kind) {
                    status("unsupported-type")
                } else {
                    pickOnce(
                        if (name == "docx") "Compare with document" else "Import workbook values",
                        listOf(format),
                        active = active,
                    )
                }
            }
            else -> status("unsupported-type")
        }
    }

    suspend fun pickCsv(active: Boolean): Map<String, Any?> {
        if (busy) return status("busy")
        // CSV import is refused only when a grant exists with a kind other than xlsx or docx.
        grant?.let {
            if (it.format.kind !in setOf("xlsx", "docx")) return status("unsupported-type")
        }
        return pickOnce("Import CSV", formats.formats.filter(CabinFormat::isCsv), active = active)
    }

    suspend fun pickPdf(active: Boolean): Map<String, Any?> {
        if (busy) return status("busy")
        // Also refuses when no grant exists, since a null kind differs from "pdf".
        if (grant?.format?.kind != "pdf") return status("not-a-pdf")
        return pickOnce("Insert Pages", formats.formats.filter { it.name == "pdf" }, active = active)
    }

}
