/*
 * The app's one activity. It holds the tabs and shows the selected tab's WebView under the bar:
 * the address field, back and forward, reload or stop, the site protection control and the tabs
 * button. It is the BrowserTab.Owner that every tab asks of the world: WebViews in their
 * profiles, hosts over the staged pages, protection, new windows, file choosers, printing and
 * sharing, movies and notices. A file or web address another app hands over opens in a tab of
 * its own, and measurement hears when the app comes to the front and leaves it.
 */
package com.syritor

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.print.CabinPageWriter
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.syritor.core.BrowserAddress
import com.syritor.core.InternalPage
import com.syritor.core.ProtectionMode
import com.syritor.core.ShortcutStore
import com.syritor.core.TabHost
import com.syritor.core.WebResources
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The browser: its tabs, its bar and its menu. */
class MainActivity : ComponentActivity(), BrowserTab.Owner {
    private val openTabs = mutableListOf<BrowserTab>()
    val tabs: List<BrowserTab> get() = openTabs

    var selected: BrowserTab? = null
        private set

    /** The movie player, while it holds a tab. */
    var movie: MoviePlayer? = null
        private set

    /** Private tabs need WebView profiles of their own. */
    val privateTabsAvailable: Boolean
        get() = WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)

    private val stored by lazy { getSharedPreferences("cabin", MODE_PRIVATE) }
    private val preferences by lazy { Preferences(stored) }
    private val profile by lazy { ProtectionProfile(stored) }
    private val files = SystemFiles(this)
    private val panels = SystemPanels(this, files)
    private val scope = MainScope()
    private val exportDir by lazy { File(cacheDir, "exports") }

    lateinit var measurement: MeasurementHost
        private set

    private lateinit var bar: LinearLayout
    private lateinit var address: EditText
    private lateinit var back: Button
    private lateinit var forward: Button
    private lateinit var reload: Button
    private lateinit var shield: Button
    private lateinit var tabsButton: Button
    private lateinit var page: FrameLayout
    private lateinit var content: FrameLayout
    private var switcher: TabSwitcher? = null
    /** The address the field last took from the tab; typing is kept until the tab's address moves. */
    private var shownAddress: String? = null

    override val protectionEngine by lazy { AdProtection(assets) }

    override val pages by lazy {
        WebResources { name ->
            try {
                assets.open("pages/$name").use { it.readBytes() }
            } catch (_: IOException) {
                null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val storedBefore = stored.all.isNotEmpty()
        super.onCreate(savedInstanceState)
        setContentView(screen())
        measurement = MeasurementHost(this, preferences, MeasurementHost.appHadData(this, storedBefore), measurementQa)
        scope.launch(Dispatchers.IO) { clearExportCache(exportDir) }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goBack()
        })
        if (!open(intent)) newTab()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        open(intent)
    }

    override fun onResume() {
        super.onResume()
        measurement.cameToFront()
    }

    override fun onPause() {
        measurement.leftTheFront()
        super.onPause()
    }

    override fun onDestroy() {
        closeMovie()
        openTabs.toList().forEach { release(it, ended = false) }
        scope.cancel()
        super.onDestroy()
    }

    /** Opens what another app handed over: a file through the broker, a web address as it is. */
    private fun open(intent: Intent?): Boolean {
        val uri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return false
        val tab = addTab(false)
        if (uri.scheme == "content") {
            scope.launch { openFileFromSystem(tab, uri.toString(), this@MainActivity) }
        } else {
            BrowserAddress.webUrl(uri.toString())?.let(tab::openWebAddress)
                ?: tab.showInternalPage(InternalPage.NEWTAB, null)
        }
        return true
    }

    /** The bar over the page, and the frame that shows the page and anything over it. */
    private fun screen(): LinearLayout {
        fun button(label: String, name: String, action: () -> Unit) = Button(this).apply {
            text = label
            tag = name
            isAllCaps = false
            isSingleLine = true
            minWidth = 0
            minimumWidth = 0
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding(8, paddingTop, 8, paddingBottom)
            setOnClickListener { action() }
        }
        address = EditText(this).apply {
            tag = "address"
            isSingleLine = true
            hint = "Search or enter address"
            imeOptions = EditorInfo.IME_ACTION_GO
            inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_URI
            setOnEditorActionListener { _, _, _ -> submit(); true }
        }
        back = button("Back", "back") { selected?.webView?.goBack() }
        forward = button("Forward", "forward") { selected?.webView?.goForward() }
        reload = button("Reload", "reload") { selected?.reloadOrStop() }
        shield = button("", "protection") { toggleProtection() }.apply { id = R.id.site_protection }
        tabsButton = button("Tabs", "tabs") { showTabs() }
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        bar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(address, LinearLayout.LayoutParams(0, wrap, 1f))
                addView(button("Go", "go") { submit() })
            })
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                for (control in listOf(back, forward, reload, shield, tabsButton)) {
                    addView(control, LinearLayout.LayoutParams(0, wrap, 1f))
                }
            })
        }
        page = FrameLayout(this)
        content = FrameLayout(this).apply { addView(page, match, match) }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar, match, wrap)
            addView(content, LinearLayout.LayoutParams(match, 0, 1f))
        }
    }

    private fun submit() {
        if (selected?.submitAddress(address.text.toString()) == true) address.clearFocus()
    }

    /** Turns protection off for the page's site, or back on, and loads the page again. */
    private fun toggleProtection() {
        val tab = selected ?: return
        val site = tab.protectionPage?.site ?: return
        val settings = tab.protection.profile
        settings.except(site, site !in settings.settings.exceptions)
        tab.webView.reload()
        updateBar()
    }

    /** The bar follows the selected tab. */
    private fun updateBar() {
        val tab = selected ?: return
        tab.addressBarText.takeIf { it != shownAddress }?.let {
            shownAddress = it
            address.setText(it)
        }
        back.isEnabled = tab.webView.canGoBack()
        forward.isEnabled = tab.webView.canGoForward()
        reload.text = if (tab.isLoading) "Stop" else "Reload"
        val page = tab.protectionPage
        val on = page != null && tab.protection.profile.settings.modeFor(page) != ProtectionMode.Off
        // The shield shows the count it blocked on this page, or Off.
        shield.isEnabled = page != null
        shield.setCompoundDrawablesWithIntrinsicBounds(if (on) R.drawable.site_shield else R.drawable.site_shield_off, 0, 0, 0)
        shield.text = if (on) tab.protection.count.toString() else "Off"
        shield.contentDescription = when {
            page == null -> "No site protection here"
            on -> "Protection on for ${page.site}, ${tab.protection.count} blocked: turn it off"
            else -> "Protection off for ${page.site}: turn it on"
        }
        tabsButton.text = "Tabs ${openTabs.size}"
        bar.setBackgroundColor(getColor(if (tab.isPrivate) R.color.cabin_private else R.color.cabin_line))
    }

    private fun addTab(private: Boolean): BrowserTab {
        val tab = BrowserTab(this, private)
        openTabs.add(tab)
        select(tab)
        return tab
    }

    /** A new tab on the new-tab page, selected. */
    fun newTab(private: Boolean = false): BrowserTab =
        addTab(private).also { it.showInternalPage(InternalPage.NEWTAB, null) }

    fun select(tab: BrowserTab) {
        selected = tab
        shownAddress = null
        page.removeAllViews()
        (tab.webView.parent as? ViewGroup)?.removeView(tab.webView)
        page.addView(tab.webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        updateBar()
    }

    /** Closes a tab and its private profile; the last tab closed leaves a new one. */
    fun close(tab: BrowserTab) {
        val index = openTabs.indexOf(tab)
        if (index < 0) return
        release(tab, ended = false)
        when {
            openTabs.isEmpty() -> newTab()
            selected === tab -> select(openTabs[minOf(index, openTabs.size - 1)])
            else -> updateBar()
        }
    }

    /** Takes a tab off the screen and releases it, with the movie it plays and its private profile. */
    private fun release(tab: BrowserTab, ended: Boolean) {
        openTabs.remove(tab)
        if (movie?.tab === tab) closeMovie()
        val profileName = if (tab.isPrivate) WebViewCompat.getProfile(tab.webView).name else null
        page.removeView(tab.webView)
        tab.close(ended)
        profileName?.let { ProfileStore.getInstance().deleteProfile(it) }
    }

    override fun notice(tab: BrowserTab, text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    private fun showTabs() {
        val open = {
            if (switcher == null) {
                switcher = TabSwitcher(this) { hideTabs() }.also {
                    content.addView(it.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
            }
        }
        selected?.copyPreview(window, open) ?: open()
    }

    private fun hideTabs() {
        switcher?.let { content.removeView(it.view) }
        switcher = null
    }

    /** Back closes what is over the page, then what the page has open, then goes back in the tab. */
    private fun goBack() {
        if (switcher != null) return hideTabs()
        val tab = selected ?: return
        if (movie?.tab === tab) return closeMovie()
        tab.closeWhatIsOpen { closed ->
            if (!closed && tab === selected) {
                if (tab.webView.canGoBack()) tab.webView.goBack() else moveTaskToBack(true)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_NEW_TAB, 0, "New Tab")
        menu.add(0, MENU_NEW_PRIVATE_TAB, 1, "New Private Tab")
        menu.add(0, MENU_OPEN_FILE, 2, "Open file")
        menu.add(0, MENU_PRINT, 3, "Print")
        ProtectionMode.entries.forEach { menu.add(1, MENU_MODE + it.ordinal, 4 + it.ordinal, "Protection: ${it.name}") }
        menu.setGroupCheckable(1, true, true)
        menu.add(0, MENU_POPUPS, 7, "Block pop-ups").isCheckable = true
        menu.add(0, MENU_DAILY_USE, 8, "Daily use").isCheckable = true
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(MENU_NEW_PRIVATE_TAB)?.isVisible = privateTabsAvailable
        menu.findItem(MENU_MODE + profile.settings.mode.ordinal)?.isChecked = true
        menu.findItem(MENU_POPUPS)?.isChecked = preferences.blockPopups
        menu.findItem(MENU_DAILY_USE)?.isChecked = measurement.measurement.dailyUse
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val tab = selected
        when (item.itemId) {
            MENU_NEW_TAB -> newTab()
            MENU_NEW_PRIVATE_TAB -> newTab(private = true)
            MENU_OPEN_FILE -> tab?.let { scope.launch { openFile(it, this@MainActivity) } }
            MENU_PRINT -> tab?.let(::print)
            in MENU_MODE..<MENU_MODE + ProtectionMode.entries.size -> {
                profile.select(ProtectionMode.entries[item.itemId - MENU_MODE])
                updateBar()
            }
            MENU_POPUPS -> preferences.blockPopups = !preferences.blockPopups
            MENU_DAILY_USE -> measurement.setDailyUse(!measurement.measurement.dailyUse)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** The editor prints its own document; a website is printed as the page. */
    private fun print(tab: BrowserTab) {
        if (tab.committedPage == InternalPage.EDITOR) return tab.requestDocumentPrint()
        scope.launch {
            val status = tab.printPage(TabHost.printJobName(tab.displayTitle))
            if (status != "ok" && status != "cancelled") notice(tab, refusalText(status))
        }
    }

    /* ----- BrowserTab.Owner ----- */

    override fun newWebView(isPrivate: Boolean): WebView = WebView(this).also { view ->
        if (isPrivate) {
            val name = "private-${UUID.randomUUID()}"
            ProfileStore.getInstance().getOrCreateProfile(name)
            WebViewCompat.setProfile(view, name)
        }
    }

    override fun makeHost(tab: BrowserTab) = TabHost(
        pages.formats,
        panels,
        files,
        ShortcutStore(preferences),
        SystemPdfDrawer(cacheDir),
        scope,
        keys = if (tab.isPrivate) null else preferences,
        exportDir = exportDir,
    )

    override fun protectionProfile(isPrivate: Boolean) = if (isPrivate) profile.privateSession() else profile

    override fun tabForWindow(from: BrowserTab): BrowserTab = addTab(from.isPrivate)

    override fun openInNewTab(from: BrowserTab, url: String) = addTab(from.isPrivate).openWebAddress(url)

    override fun openSafeMeet(from: BrowserTab) = openInNewTab(from, TabHost.SAFEMEET_URL)

    /**
     * Plays a vault video over its tab. A refused file passes its status back; a movie this
     * device cannot play is refused with its problem as the notice.
     */
    override suspend fun playMovie(from: BrowserTab, ref: String): Map<String, Any?> {
        val refusal = withContext(Dispatchers.IO) { lookUpPlayingFile(files, ref) }
        if (refusal.isNotEmpty()) return mapOf("status" to refusal)
        val details = try {
            withContext(Dispatchers.IO) { MovieProbe.details(this@MainActivity, ref, files) }
        } catch (_: IOException) {
            return mapOf("status" to "read-failed")
        }
        details.problem()?.let {
            notice(from, it)
            return mapOf("status" to "cancelled")
        }
        closeMovie()
        val player = try {
            MoviePlayer(this, from, ref, details)
        } catch (_: IOException) {
            return mapOf("status" to "read-failed")
        }
        movie = player
        content.addView(player.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (selected !== from) select(from)
        return mapOf("status" to "ok")
    }

    /** Closing the player returns to its tab and releases what it opened. */
    fun closeMovie() {
        val player = movie ?: return
        movie = null
        content.removeView(player.view)
        player.close()
    }

    /** Prints the tab's page through the system print service, and answers when the job ends. */
    override suspend fun printPage(from: BrowserTab, name: String): String {
        val adapter = try {
            from.webView.createPrintDocumentAdapter(name)
        } catch (_: RuntimeException) {
            return "unavailable"
        }
        return print(name, adapter)
    }

    /** The editor's finished PDF, printed, or offered to the share sheet. */
    override suspend fun presentPdf(from: BrowserTab, data: ByteArray, name: String, share: Boolean): String {
        val file = withContext(Dispatchers.IO) { PrintablePdf.prepare(cacheDir, name, data, share) } ?: return "failed"
        val pages = withContext(Dispatchers.IO) { pageCountOf(file) }
        if (pages < 1) return "failed"
        return if (share) share(file) else print(name, PrintablePdf(file, pages, scope))
    }

    /** The page written to a PDF of the given sheet size, and offered to the share sheet. */
    override suspend fun sharePage(from: BrowserTab, name: String, width: Double, height: Double): String {
        val attributes = PrintablePdf.sheetAttributes(width, height) ?: return "invalid-size"
        val file = withContext(Dispatchers.IO) { PrintablePdf.place(cacheDir, name, true) } ?: return "failed"
        val written = CompletableDeferred<String>()
        try {
            CabinPageWriter.write(from.webView.createPrintDocumentAdapter(name), attributes, file) { written.complete(it) }
        } catch (_: RuntimeException) {
            return "unavailable"
        }
        val status = awaitStatus(written)
        if (status != "ok") return status
        if (withContext(Dispatchers.IO) { pageCountOf(file) } < 1) return "failed"
        return share(file)
    }

    private suspend fun print(name: String, adapter: PrintDocumentAdapter): String {
        val ended = CompletableDeferred<Unit>()
        val job: PrintJob = try {
            getSystemService(PrintManager::class.java)?.print(name, PrintAdapterWrapper(adapter, ended), null)
        } catch (_: RuntimeException) {
            null
        } ?: return "unavailable"
        ended.await()
        return when {
            job.isCancelled -> "cancelled"
            job.isFailed -> "failed"
            else -> "ok"
        }
    }

    /** Offers a PDF in the print-share folder through the system share sheet. */
    private fun share(file: File): String {
        val uri = FileProvider.getUriForFile(this, "$packageName.print-share", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        send.clipData = ClipData.newRawUri(file.name, uri)
        return try {
            startActivity(Intent.createChooser(send, file.name))
            "ok"
        } catch (_: ActivityNotFoundException) {
            "unavailable"
        }
    }

    override fun chooseFilesForWebsite(
        params: WebChromeClient.FileChooserParams,
        callback: ValueCallback<Array<Uri>>,
    ): Boolean {
        scope.launch {
            val many = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
            val chosen = panels.pickFiles("Choose Files", null, many)
            callback.onReceiveValue(chosen.map(Uri::parse).toTypedArray().takeIf { it.isNotEmpty() })
        }
        return true
    }

    override fun tabChanged(tab: BrowserTab) {
        if (tab === selected) updateBar()
        switcher?.refresh()
    }

    /** A tab whose page process ended is replaced by a new one, and a notice says so. */
    override fun pageProcessEnded(tab: BrowserTab, crashed: Boolean) {
        val index = openTabs.indexOf(tab)
        if (index < 0) return
        val wasSelected = tab === selected
        release(tab, ended = true)
        val fresh = BrowserTab(this, tab.isPrivate)
        openTabs.add(index, fresh)
        fresh.showInternalPage(InternalPage.NEWTAB, null)
        if (wasSelected) select(fresh)
        notice(fresh, if (crashed) "The page stopped working, so its tab was opened anew." else "The page was closed to free memory, so its tab was opened anew.")
        switcher?.refresh()
    }

    override val blockPopups: Boolean get() = preferences.blockPopups

    override val isShowing: Boolean get() = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    override fun isSelected(tab: BrowserTab) = tab === selected

    override fun clipboardText(): String? =
        getSystemService(ClipboardManager::class.java)?.primaryClip
            ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()

    companion object {
        private const val MENU_NEW_TAB = 1
        private const val MENU_NEW_PRIVATE_TAB = 2
        private const val MENU_OPEN_FILE = 3
        private const val MENU_PRINT = 4
        private const val MENU_POPUPS = 5
        private const val MENU_DAILY_USE = 6
        private const val MENU_MODE = 10

        /** QA overrides that point measurement elsewhere, set before the activity starts. */
        var measurementQa: MeasurementQa? = null

        /** The notice for a refusal status from the file broker or the media files. */
        fun refusalText(status: String): String = when (status) {
            "busy" -> "Cabin is still busy with another file."
            "needs-user-action" -> "Cabin opens files only when you ask it to."
            "unsupported-type" -> "Cabin cannot open this kind of file."
            "legacy-word" -> "Cabin does not open Word 97-2003 documents. Save it as .docx to open it here."
            "legacy-slides" -> "Cabin does not open PowerPoint 97-2003 files. Save it as .pptx to open it here."
            "other-editor" -> "This file opens in its own editor, not as plain text."
            "too-large" -> "This file is larger than Cabin can open."
            "low-memory" -> "There is not enough memory to open this file."
            "read-failed", "missing" -> "The file could not be read."
            "wrong-content" -> "The file's contents do not match its name."
            "not-text" -> "This file does not hold text."
            "changed" -> "The file changed while it was being read."
            "write-failed" -> "The file could not be written."
            "conflict" -> "The file was changed elsewhere, so it was not overwritten."
            "source-only" -> "This file can only be saved as a copy."
            "same-file" -> "A file cannot be saved over one that it uses."
            "invalid-size" -> "That page size cannot be used."
            "unavailable" -> "That is not available on this device."
            else -> "That did not work."
        }
    }
}
