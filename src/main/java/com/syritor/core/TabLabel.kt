/*
 * Turns editor and website page titles into the title and detail line a tab shows. editor splits
 * an editor's title with editorParts. If isIdentifier says the file name is only an identifier,
 * the tab shows the file kind from fileKind as its title and puts the identifier beneath. The
 * companion's patterns serve isIdentifier, and no function keeps state, so they can be called in
 * any order.
 */
package com.syritor.core

/** What a tab shows: a title and the quiet line beneath it. */
public data class TabLabel(
    public val title: String,
    public val detail: String,
    public val unsaved: Boolean = false,
) {
    public companion object {
        public val newTab: TabLabel = TabLabel("New Tab", "Cabin")

        private val uuid = Regex("^[0-9A-Fa-f]{8}(-[0-9A-Fa-f]{4}){3}-[0-9A-Fa-f]{12}$")
        private val longHex = Regex("^(?=.*\\d)[0-9A-Fa-f]{24,}$")
        private val longNumber = Regex("^\\d{12,}$")
        private val providerId = Regex("^[a-z]{2,12}:\\d+$")
        private val bareNumber = Regex("^\\d{6,}$")

        /** The pieces of an editor's page title. */
        public data class EditorTitle(val name: String, val app: String, val unsaved: Boolean)

        /** Split an editor's title — `"<name> – Cabin <App>"`, an unsaved file led by `"• "`. */
        public fun editorParts(pageTitle: String): EditorTitle? {
            var rest = pageTitle
            // The unsaved mark is stripped before the divider is searched, so it never ends up in
            // the name.
            val unsaved = rest.startsWith("\u2022 ")
            if (unsaved) rest = rest.drop(2)

            val divider = " \u2013 Cabin "
            // The last divider is taken, so a name that itself contains the divider stays whole.
            // An index of 0 means an empty name, which is refused like a missing divider.
            val at = rest.lastIndexOf(divider)
            if (at <= 0) return null
            val app = rest.substring(at + divider.length)
            if (app.isEmpty()) return null
            val name = rest.substring(0, at)
            return EditorTitle(name, app, unsaved)
        }

        /** A name that is really a file's identifier, not something to read: 3f2a…-5571.mmdx. */
        public fun isIdentifier(fileName: String): Boolean {
            val dot = fileName.lastIndexOf('.')
            // Only a dot after the first character counts as an extension, so a name such as ".x"
            // keeps its whole text as the base.
            val base = if (dot > 0) fileName.substring(0, dot) else fileName
            val marks = listOf(
                Regex(" \\d{1,3}$"),
                Regex(" ?\\(\\d{1,3}\\)$"),
                Regex("-\\d{1,3}$"),
            )
            // A copy suffix such as " 2", " (2)" or "-2" is allowed only after a full UUID; the
            // text before the suffix's start must match uuid on its own.
            for (mark in marks) {
                val at = mark.find(base)?.range?.first ?: continue
                if (uuid.matches(base.substring(0, at))) return true
            }
            return uuid.matches(base) ||
                longHex.matches(base) ||
                longNumber.matches(base) ||
                providerId.matches(base) ||
                (dot <= 0 && bareNumber.matches(base))
        }

        public fun fileKind(app: String): String = when (app) {
            "Documents" -> "Document"
            "Spreadsheets" -> "Spreadsheet"
            "Presentations" -> "Presentation"
            "Diagrams" -> "Diagram"
            "Photos" -> "Picture"
            "Video" -> "Video project"
            "PDF" -> "PDF"
            "Text" -> "Text file"
            else -> app  // Anything else keeps the app's own name
        }

        public fun fileKindOfFormat(kind: String): String = when (kind) {
            "docx" -> "Document"
            "xlsx" -> "Spreadsheet"
            "slides" -> "Presentation"
            "diagram" -> "Diagram"
            "photo" -> "Picture"
            "video" -> "Video"
            "pdf" -> "PDF"
            "text" -> "Text"
            else -> "Untitled"
        }

        /** The tab for an open editor: its name and what it is, or the editor's own page title. */
        public fun editor(pageTitle: String): TabLabel {
            // With "• 123456789012 – Cabin Documents" the result is ("Document", "123456789012",
            // unsaved). With "Plan – Cabin Documents" it is ("Plan", "Cabin Documents").
            val parts = editorParts(pageTitle) ?: return TabLabel(pageTitle.ifEmpty { "Cabin editor" }, "Cabin")
            return if (isIdentifier(parts.name)) TabLabel(fileKind(parts.app), parts.name, parts.unsaved)
            else TabLabel(parts.name, "Cabin ${parts.app}", parts.unsaved)
        }

        /** The tab for a website: its page title, over its host (www. dropped). */
        public fun website(pageTitle: String, host: String?, address: String): TabLabel {
            // A null host falls back to the whole address. An empty host stays empty, so the title
            // becomes "New Tab" and the detail is blank.
            val host = host?.removePrefix("www.") ?: address
            val title = pageTitle.ifEmpty { host.ifEmpty { "New Tab" } }
            return TabLabel(title, host)
        }
    }
}
