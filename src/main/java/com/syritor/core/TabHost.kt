/*
 * Routes gateway messages from the browser's internal new-tab and editor pages to file handling,
 * PDF previews, new-tab shortcuts and actions on the current tab. The receive method first drops
 * any message the sending page may not send. One-way messages then run at once through
 * handleOneWay. Every other message carries a call id and is answered from a coroutine in scope
 * with a status map built by answer. The tab setter keeps broker's tab in step with this class's
 * tab, and the export-tap timestamp is shared between handleOneWay, takeExportTap and pageEnded.
 * Most opening, printing and exporting actions require the active flag and otherwise answer
 * "needs-user-action".
 */
package com.syritor.core

import java.io.File
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Answers the gateway messages of the browser's internal pages: files through
 * [broker], PDF previews, new-tab shortcuts and actions on the [tab].
 */
class TabHost(
    formats: CabinFormats,
    panels: FilePanels,
    store: DocumentStore,
    private val shortcuts: ShortcutStore,
    drawer: PdfPageDrawer,
    private val scope: CoroutineScope,
    keys: KeyValues? = null,
    exportDir: File = File(System.getProperty("java.io.tmpdir") ?: "."),
) {

    /**
     * The initializer assigns the backing field directly, so the setter's use of broker, declared
     * below, is never reached during construction. Later assignments go through the setter, so
     * broker always acts on the same tab as this class.
     */
    var tab: HostTabActions? = null
        set(value) {
            field = value
            broker.tab = value
        }

    /**
     * Built once from the constructor values, so every file message in a page session shares one
     * broker and the document it holds open.
     */
    val broker = FileBroker(
        formats, panels, store, keys = keys, exportDir = exportDir,
    )
    /**
     * Shares formats.limits with the PDF-byte and new-tab input checks in answer and go.
     */
    private val pdf = PdfPreview(formats.limits, drawer)
    private val limits = formats.limits

    /** When the page last reported an export-image tap, in [clock] time. */
    private var exportTap: Long? = null
    /**
     * Measured in nanoseconds to match EXPORT_TAP_NANOS; it is a var so the time source can be
     * replaced.
     */
    var clock: () -> Long = System::nanoTime

    /** Consumes the pending export tap; true if it is recent and the tab is in front. */
    private fun takeExportTap(): Boolean {
        val tapped = exportTap ?: return false
        // Cleared before the checks, so each tap authorizes at most one export, even when it turns
        // out stale or the tab is in the background.
        exportTap = null
        val age = clock() - tapped
        // A negative age, from a clock that went backwards, is refused. Example: a tap at 1_000
        // checked at 180_000_001_000 gives an age of exactly EXPORT_TAP_NANOS, which the inclusive
        // range still accepts. A null tab also gives false.
        return age in 0L..EXPORT_TAP_NANOS && (tab?.isInFront ?: false)
    }

    /** The page is going away; forgets the export tap and releases the open document and PDF. */
    fun pageEnded(goingToEditorWithFile: Boolean) {
        exportTap = null
        broker.pageEnded(goingToEditorWithFile)
        // Unloading here as well means a preview does not outlive the page even if the page never
        // sent "cabinPdf.unload".
        pdf.unload()
    }

    /**
     * One gateway message.  Messages the [page] may not send are ignored;
     * one-way messages get no reply, the others carry a call id first and are
     * answered through [reply].
     */
    fun receive(
        message: String,
        args: List<Any?>,
        active: Boolean,
        page: InternalPage,
        reply: (String, Map<String, Any?>) -> Unit,
    ) {
        // Disallowed messages are dropped silently, with no reply even when a call id was sent.
        if (!allows(message, page)) return
        if (message in oneWay) {
            handleOneWay(message, active)
            return
        }
        // Without a string call id there is nothing to address a reply to, so the message is
        // dropped.
        val call = args.firstOrNull() as? String ?: return
        // The limit counts UTF-8 bytes, not characters. Example: 40 two-byte characters make 80
        // bytes and are refused.
        if (call.isEmpty() || call.toByteArray(Charsets.UTF_8).size > 64) return
        // The answer is computed in a coroutine because answer suspends. Replies can therefore
        // arrive in any order, and the page matches them to requests by call id.
        scope.launch {
            // The call id is stripped, so answer indexes the real arguments from 0.
            reply(call, answer(message, args.drop(1), active, page))
        }
    }

    private fun handleOneWay(message: String, active: Boolean) {
        // Names in oneWay that have no branch here fall through this when without effect.
        when (message) {
            "cabinPdf.unload" -> pdf.unload()
            "cabinFile.release" -> broker.release()
            "cabinMedia.exportCancel" -> broker.media.exportCancel()
            "cabinFile.exportImageTapped" -> exportTap = if (active) clock() else null
            "cabinFile.exportImageTapEnded" -> exportTap = null
            "cabinFile.showInViewer" -> {
                // The open document is released before the tab is told that the web PDF is not
                // shown.
                broker.release()
                tab?.webPdfNotShown()
            }
        }
    }

    private suspend fun answer(
        message: String,
        args: List<Any?>,
        active: Boolean,
        page: InternalPage,
    ): Map<String, Any?> {
        // Read once per message. In a private tab, shortcut edits answer "failed" without touching
        // the store, but the current list is still returned.
        val isPrivate = tab?.isPrivate == true
        fun arg(index: Int): Any? = args.getOrNull(index)
        // A missing or non-string argument becomes an empty string, so callees never see null
        // here.
        fun text(index: Int): String = arg(index) as? String ?: ""
        // Any Number is widened to Double. A missing or non-number argument gives null, which
        // callers replace with their own default.
        fun number(index: Int): Double? = (arg(index) as? Number)?.toDouble()

        return when (message) {
            "cabinFile.open" -> broker.open(arg(0) == true, text(1), active)
            "cabinFile.openLaunched" -> broker.openLaunched()
            "cabinFile.openOffered" -> broker.openOffered(page, active)
            "cabinFile.readPhotoChunk" -> broker.readPhotoChunk(
                text(0),
                FileBroker.wholeNumber(arg(1))?.toInt() ?: -1,
            )
            "cabinFile.inspectMacros" -> broker.inspectMacros(active)
            "cabinFile.read" -> broker.readLinked(arg(0), arg(1))
            "cabinFile.save" -> broker.save(arg(0))
            "cabinFile.saveAs" -> broker.saveAs(
                arg(0), arg(1), active, arg(2) == true,
            )
            "cabinFile.toNewTab" -> if (!active) {
                mapOf("status" to "needs-user-action")
            } else {
                // Answers "ok" even when no tab is set and nothing is shown.
                tab?.showInternalPage(InternalPage.NEWTAB, null); mapOf("status" to "ok")
            }
            "cabinFile.reload" -> broker.reload()
            "cabinFile.pickPdf" -> broker.pickPdf(active)
            "cabinFile.pickCsv" -> broker.pickCsv(active)
            "cabinFile.exportPdf" -> mapOf("status" to "print-failed")
            "cabinFile.exportCsv" -> broker.exportCsv(arg(0), active)
            "cabinFile.webImport" -> broker.importWeb(
                text(1),
                text(2),
                text(3),
                arg(0) == true,
                active,
            )
            "cabinFile.pickPicture" -> broker.pickPicture(active)
            "cabinFile.decodeGrantedHeic" -> broker.decodeGrantedHeic()
            "cabinFile.officeSource" -> broker.officeSource(text(0), active)
            // A recent export tap counts as user activation.
            "cabinFile.exportImage" -> broker.exportImage(
                arg(0), arg(1), takeExportTap() || active,
            )
            "cabinFile.exportImageToLibrary" -> broker.exportImage(
                arg(0), arg(1), takeExportTap() || active, toLibrary = true,
            )
            "cabinFile.exportCopy" -> broker.exportCopy(arg(0), arg(1), active)
            "cabinFile.exportPages" -> broker.exportPages(arg(0), arg(1), arg(2), active)
            "cabinFile.exportDiagramImage" -> broker.exportDiagramImage(arg(0), active)
            "cabinFile.streamBegin" -> mapOf("status" to "write-failed")
            "cabinFile.streamWrite", "cabinFile.streamFinish", "cabinFile.streamCopy" ->
                mapOf("status" to "no-save")
            "cabinFile.launch" -> broker.launch(text(0), active)
            "cabinFile.dragged" -> mapOf("status" to "ok", "count" to 0)
            "cabinFile.openDropped" -> mapOf("status" to "nothing-dropped")
            "cabinDefaultApps.state" -> mapOf("status" to "ok", "offer" to false)
            "cabinDefaultApps.apply" -> mapOf("status" to "offer-over")
            "cabinDefaultApps.dismiss" -> mapOf("status" to "ok")

            "cabinNewTab.go" -> go(arg(0), active)
            "cabinNewTab.shortcuts" -> shortcutList("ok")
            "cabinNewTab.addShortcut" -> shortcutList(
                if (isPrivate) "failed" else shortcuts.add(text(0), text(1)),
            )
            "cabinNewTab.editShortcut" -> shortcutList(
                if (isPrivate) "failed" else shortcuts.edit(
                    text(0), text(1), text(2),
                ),
            )
            "cabinNewTab.removeShortcut" -> shortcutList(
                if (isPrivate) "failed" else shortcuts.remove(text(0)),
            )

            "cabinEditor.sharePrint" -> {
                // Copied to a local so that the null check and the call below use the same tab,
                // since tab is a mutable property.
                val current = tab
                // Activation is checked before the tab, so an inactive request gets
                // "needs-user-action" even when no tab is set.
                if (!active) {
                    mapOf("status" to "needs-user-action")
                } else if (current == null) {
                    mapOf("status" to "failed")
                } else {
                    // A missing width or height is passed as 0.0, and a null result from sharePage
                    // becomes "failed".
                    mapOf(
                        "status" to (current.sharePage(
                            printJobName(text(0)), number(1) ?: 0.0, number(2) ?: 0.0,
                        ) ?: "failed"),
                    )
                }
            }
            "cabinEditor.print" -> {
                val current = tab
                if (!active) {
                    mapOf("status" to "needs-user-action")
                } else if (current == null) {
                    mapOf("status" to "failed")
                } else {
                    mapOf("status" to (current.printPage(printJobName(text(0))) ?: "failed"))
                }
            }
            // The page hands over a finished PDF as Base64.
            "cabinEditor.printPdf", "cabinEditor.sharePdf" -> {
                // The return exits answer itself, not just this branch.
                if (!active) return mapOf("status" to "needs-user-action")
                val data = text(1)
                // Base64 needs 4 characters per 3 bytes, rounded up, so longer input cannot fit
                // the limit and is refused before any decoding. Example: pdfBytes 3_000_000 gives
                // (3_000_002 / 3) * 4 = 4_000_000 characters.
                if (data.length > (limits.pdfBytes + 2L) / 3L * 4L) {
                    return mapOf("status" to "invalid-data")
                }
                val bytes = try {
                    // The basic decoder throws IllegalArgumentException on any character outside
                    // the Base64 alphabet, including line breaks.
                    Base64.getDecoder().decode(data)
                } catch (e: IllegalArgumentException) {
                    return mapOf("status" to "invalid-data")
                }
                // The decoded size is checked again because the character bound is rounded up and
                // can admit up to two extra bytes. The size check also comes first so that reading
                // five header bytes never runs past the array.
                if (bytes.size > limits.pdfBytes || bytes.size < 5 ||
                    String(bytes, 0, 5, Charsets.US_ASCII) != "%PDF-"
                ) {
                    mapOf("status" to "invalid-data")
                } else {
                    val current = tab
                    if (current == null) {
                        mapOf("status" to "failed")
                    } else {
                        // The same decoded bytes serve both messages; only the share flag differs.
                        mapOf(
                            "status" to (current.presentPdf(
                                bytes, printJobName(text(0)), message == "cabinEditor.sharePdf",
                            ) ?: "failed"),
                        )
                    }
                }
            }
            "cabinPdf.load" -> mapOf("status" to pdf.load(text(0)))
            "cabinEditor.openSafeMeet" -> if (!active) {
                // Like the other tab actions, this needs activation, and it answers "ok" even when
                // tab is null.
                mapOf("status" to "needs-user-action")
            } else {
                tab?.openSafeMeet(); mapOf("status" to "ok")
            }

            "cabinPdf.loadBegin" -> mapOf("status" to pdf.loadBegin(number(0) ?: -1.0))
            "cabinPdf.loadWrite" -> mapOf("status" to pdf.loadWrite(text(0)))
            "cabinPdf.loadEnd" -> mapOf("status" to pdf.loadEnd())
            "cabinPdf.loadReuse" -> mapOf(
                "status" to pdf.loadReuse(number(0) ?: -1.0, number(1) ?: -1.0),
            )
            "cabinPdf.render" -> {
                val index = FileBroker.wholeNumber(arg(0))
                val width = FileBroker.wholeNumber(arg(1))
                val quality = FileBroker.wholeNumber(arg(2))
                // Refuse out-of-range values before truncating to Int.
                if (index == null || width == null || quality == null || maxOf(index, width, quality) > 10_000_000L || minOf(index, width, quality) < -10_000_000L) {
                    mapOf("status" to "invalid-size")
                } else {
                    pdf.render(index.toInt(), width.toInt(), quality.toInt())
                }
            }

            "cabinMedia.import" -> broker.media.importPicked(arg(0) == true, active)
            "cabinMedia.exportBegin" -> broker.mediaExportBegin(
                arg(0), arg(1), active, arg(2),
            )
            "cabinMedia.exportPatch" -> broker.media.exportPatch(arg(0), arg(1))
            "cabinMedia.exportWrite" -> broker.media.exportWrite(arg(0))
            "cabinMedia.exportFinish" -> broker.media.exportFinish(arg(0))
            "cabinMedia.attach" -> broker.media.attach(arg(0))
            "cabinMedia.read" -> (arg(0) as? String)?.let {
                // A string first argument is read through readOriginal; any other first argument
                // goes to the media store's read.
                broker.readOriginal(it, arg(1), arg(2))
            } ?: broker.media.read(
                arg(0), arg(1), arg(2),
            )
            "cabinMedia.importDropped" -> mapOf("status" to "nothing-dropped")

            "cabinAsset.read" -> mapOf("status" to "missing")
            "cabinAsset.languages" -> mapOf("status" to "ok", "bundled" to emptyList<Any>(), "installed" to emptyList<Any>())
            "cabinAsset.speechModels" -> mapOf("status" to "ok", "bundled" to emptyList<Any>(), "installed" to emptyList<Any>())

            else -> mapOf("status" to "failed")
        }
    }

    /* ----- new tab ----- */

    private fun shortcutList(status: String) = mapOf(
        "status" to status,
        "editable" to (tab?.isPrivate != true),
        "max" to ShortcutStore.MAX_SHORTCUTS,
        "maxName" to ShortcutStore.MAX_NAME_LENGTH,
        "shortcuts" to shortcuts.read().map {
            // Only id, name and url of each shortcut reach the page.
            mapOf("id" to it.id, "name" to it.name, "url" to it.url)
        },
    )

    private fun go(value: Any?, active: Boolean): Map<String, Any?> {
        // The checks run in a fixed order: type, then length, then activation, then resolution. A
        // non-string value is "invalid" even without activation.
        val text = value as? String ?: return mapOf("status" to "invalid")
        // Counted in UTF-8 bytes, so text with multibyte characters reaches the limit with fewer
        // characters.
        if (text.toByteArray(Charsets.UTF_8).size > limits.newTabInputBytes) {
            return mapOf("status" to "too-long")
        }
        // Opening an address needs a user activation.
        if (!active) return mapOf("status" to "needs-user-action")
        // Only an Open resolution navigates the tab; every other outcome is reported back as its
        // own status.
        return when (val resolution = BrowserAddress.resolve(text)) {
            BrowserAddress.Resolution.Empty -> mapOf("status" to "empty")
            BrowserAddress.Resolution.Invalid -> mapOf("status" to "invalid")
            BrowserAddress.Resolution.Blocked -> mapOf("status" to "blocked")
            is BrowserAddress.Resolution.Open -> { tab?.openWebAddress(resolution.url); mapOf("status" to "ok") }
        }
    }

    companion object {
        /** How long an export-image tap counts as user activation: three minutes. */
        const val EXPORT_TAP_NANOS = 180_000_000_000L

        /**
         * These messages carry no call id and never get a reply. Each is matched by exact name in
         * receive.
         */
        private val oneWay = setOf(
            "cabinFile.release", "cabinFile.readingEnded", "cabinFile.showInViewer",
            "cabinFile.streamCancel", "cabinPdf.unload", "cabinMedia.drag",
            "cabinMedia.exportCancel", "cabinConvert.saveCancel",
            "cabinFile.exportImageTapped", "cabinFile.exportImageTapEnded",
        )

        /** Message prefixes the editor page may send, except "cabinFile.launch". */
        private val editorPrefixes = listOf(
            "cabinFile.", "cabinEditor.", "cabinPdf.", "cabinMedia.",
            "cabinConvert.", "cabinAsset.", "cabinCaptions.",
        )
        /**
         * The new-tab page is limited to these exact names. "cabinFile.launch" and
         * "cabinFile.openOffered" are the only file messages it may send.
         */
        private val newTabMessages = setOf(
            "cabinNewTab.go", "cabinNewTab.shortcuts", "cabinNewTab.addShortcut",
            "cabinNewTab.editShortcut", "cabinNewTab.removeShortcut",
            "cabinDefaultApps.state", "cabinDefaultApps.apply",
            "cabinDefaultApps.dismiss", "cabinFile.launch", "cabinFile.openOffered",
        )

        /** Whether [page] may send [message]. */
        fun allows(message: String, page: InternalPage): Boolean = when (page) {
            InternalPage.NEWTAB -> message in newTabMessages
            // The editor page is matched by prefix, so any message under these groups passes here,
            // while "cabinFile.launch" stays exclusive to the new-tab page.
            InternalPage.EDITOR -> message != "cabinFile.launch" &&
                editorPrefixes.any(message::startsWith)
        }

        /** A one-line print job name of at most [MAX_PRINT_NAME] characters, "Cabin" when blank. */
        fun printJobName(value: String): String = value
            .replace(Regex("[\\r\\n]+"), " ")
            .trim()
            .take(MAX_PRINT_NAME)
            .ifEmpty { "Cabin" }

        /**
         * Used by printJobName, which turns each run of CR and LF into one space before trimming
         * and cutting to this length. Example: "Q1\r\n Report " becomes "Q1  Report", and a blank
         * name becomes the fixed default.
         */
        const val MAX_PRINT_NAME = 120

        const val SAFEMEET_URL = "https://app.videocall.example/"
    }
}
