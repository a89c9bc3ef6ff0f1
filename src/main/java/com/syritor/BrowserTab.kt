/*
 * Runs one browser tab around an Android WebView: it configures the view, answers messages from
 * the built-in new-tab and editor pages, and reports each visible change to its Owner through
 * tabChanged. Navigation flows through the inner Client, whose documentBegan step bumps
 * generation. Previews, cosmetic passes, page replies and menu prints capture that counter and
 * drop their result once it moves. Website PDFs are fetched on a worker thread or through a blob
 * transfer, handed to the host's broker, and shown by loading the editor with the launch query.
 * Their bytes are kept per back-forward entry so Back and Forward can relaunch them.
 */
package com.syritor

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.PixelCopy
import android.view.Window
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.syritor.core.BrowserAddress
import com.syritor.core.HostTabActions
import com.syritor.core.InternalPage
import com.syritor.core.ProtectionAddress
import com.syritor.core.ProtectionMode
import com.syritor.core.TabHost
import com.syritor.core.TabLabel
import com.syritor.core.WebPdf
import com.syritor.core.WebResources

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One browsing session: its WebView, cookie store, protection state,
 * preview and kept PDFs. It reports changes to its [Owner].
 *
 * A private tab uses the cookie store of its WebView's own profile.
 */
class BrowserTab(
    internal val owner: Owner,
    override val isPrivate: Boolean,
    existingWebView: WebView? = null,
) : HostTabActions {
    /**
     * Adopts the WebView passed in when there is one; otherwise the owner builds one for this
     * tab's privacy. Every later field and the init block use this view.
     */
    val webView: WebView = existingWebView ?: owner.newWebView(isPrivate)

    /**
     * receivePdf reads and writes this same store, so a PDF fetched outside the WebView sends and
     * keeps the page's cookies.
     */
    private val cookies: CookieManager =
        if (isPrivate) WebViewCompat.getProfile(webView).cookieManager
        else CookieManager.getInstance()

    /**
     * The Client reports each main-frame start, commit, failure and redirect here, and asks it
     * whether to block each subresource.
     */
    internal val protection = ProtectionTab(owner.protectionEngine, owner.protectionProfile(isPrivate))
    /**
     * Cosmetic passes run here on the main thread; close cancels the scope, which abandons a pass
     * still waiting for its script result.
     */
    private val cosmeticScope = MainScope()
    /**
     * Random for each tab and quoted into the cosmetic script, which compares it with the id it
     * last recorded in the page.
     */
    internal val styleId = "cabin-protection-${UUID.randomUUID()}"

    /** Answers the messages of this tab's internal pages. */
    val host: TabHost = owner.makeHost(this)

    /** Set only while this tab has navigated to an internal page. */
    var committedPage: InternalPage? = null
        private set

    /**
     * The internal page whose main frame the interception thread last served, or null after a web
     * main frame. It is written on that thread and in documentBegan, hence volatile.
     */
    @Volatile
    private var documentPage: InternalPage? = null
    /**
     * The creator's generation when this popup was made; receiveBlobPdf reads through the creator
     * only while the two still match.
     */
    private var creatorGeneration = 0
    /**
     * Set when this tab starts a load itself: through showInternalPage, through openWebAddress, or
     * by a permitted switch between internal pages. pdfDocumentBegan reads and clears it, and
     * treats an editor load without it as a Back or Forward return.
     */
    private var askedAnew = false

    /**
     * Each start calls cancelPdf first, so at most one of this and pdfRequest is set.
     */
    private var blobTransfer: BlobPdfTransfer? = null
    /**
     * A fetch's posted result is accepted only while this still refers to that fetch.
     */
    private var pdfRequest: PdfRequest? = null
    /**
     * Bumped by every cancelPdf; a posted fetch result whose run number no longer matches is
     * dropped.
     */
    private var pdfRuns = 0
    /**
     * Bytes already given to the broker and waiting for the editor's launch load. pdfDocumentBegan
     * takes them for the new history entry or discards them.
     */
    private var arrivingPdf: KeptPdf? = null
    /** What the address bar shows for the document open in the editor. */
    private var documentAddress = ""
    /**
     * A local file's name: the grant's name for a content address, the
     * file's own name for a file address, otherwise none.
     */
    private var documentLocalName: String? = null
    /** The generation and id of a print the menu asked the editor for. */
    private var menuPrintGeneration: Int? = null
    /**
     * An end report for an older request leaves a newer pending print untouched.
     */
    private var menuPrintRequest: String? = null
    /**
     * The PDFs shown by the editor, keyed by their back-forward entry.
     * Entries beyond the history are dropped, and a budget bounds the
     * total the kept bytes may take.
     */
    private val keptPdfs = HashMap<Int, KeptPdf>()

    /** A website's PDF offered to the editor, kept for its history entry. */
    private class KeptPdf(val name: String, val data: ByteArray, val source: String)
    /**
     * Set when Back or Forward lands on an editor entry that keeps a
     * PDF: the editor then reloads to show the relaunched document.
     */
    private var returnedToPdf = false
    /**
     * Weak, so a popup never keeps its creator alive. It is cleared once this tab begins any web
     * or internal document, which leaves it set through the popup's first about:blank.
     */
    private var popupCreator: WeakReference<BrowserTab>? = null

    /** Whether the current document asked for Cabin's style; reset for each document. */
    internal var styleRequested = false

    /** Counts documents; callbacks compare it to ignore stale ones. */
    internal var generation = 0

    /** Numbers the cosmetic passes so a stale one can tell. */
    internal var cosmeticUpdate = 0

    /** The document's thumbnail, if one has been taken yet. */
    var preview: Bitmap? = null
        private set

    /** The page's own title, or empty. */
    var title: String = ""
        private set

    /** Load progress from 0 to 100. */
    var progress: Int = 100
        private set

    /**
     * True from page start to page finish, and also while a PDF fetch or blob transfer runs.
     */
    var isLoading: Boolean = false
        private set

    val protectionPage: ProtectionAddress?
        get() = protection.displayedPage(displayAddress)

    /**
     * Start a cosmetic pass when the page's protection is aggressive or
     * the document asked for Cabin's style.
     */
    internal fun updateCosmetics() {
        // Incremented before any early return, so a pass still awaiting its result turns stale
        // even when this call starts none.
        val serial = ++cosmeticUpdate
        // Only addresses ProtectionAddress can parse get a pass; a view with no URL yet gets none.
        val url = webView.url ?: return
        val page = ProtectionAddress.parse(url) ?: return
        // A pass is wanted when protection is aggressive for this page, or when an earlier pass
        // found the document asking for Cabin's style.
        val cosmetic = protection.profile.settings.modeFor(page) == ProtectionMode.Aggressive
        if (!cosmetic && !styleRequested) return
        // Captured so the result is ignored if a new document begins while the script runs.
        val generation = this.generation
        cosmeticScope.launch {
            // The engine's selectors for the page are applied first, as one stylesheet.
            applyCosmetics(cosmetic, serial, generation, url, page)
            // JSONObject.quote yields a double-quoted, escaped literal, so the id enters the
            // script as a JavaScript string.
            val id = JSONObject.quote(styleId)
            val script =
                """
                (() => {
                  const id = $id;
                  if (globalThis.cabinProtectionStyleGeneration !== id) {
                    if (!globalThis.cabinProtectionStyleInstalled) {
                      Object.defineProperty(globalThis, 'cabinProtectionStyleInstalled', {
                        value: true,
                        configurable: true,
                      });
                      const faulty = Element.prototype.attachShadow;
                      if (typeof faulty === 'function') attachShadow = function(initial) {
                        const open = {...initial, mode: 'open'};
                        const root = faulty.call(this, open);
                        const active = () => globalThis.cabinProtectionStyleId;
                        for (const child of root.querySelectorAll('style')) {
                          const element = child.ownerDocument;
                          if (!element) continue;
                          const clone = root.importNode(child, true);
                          if (clone.nodeValue) clone.nodeValue = clone.nodeValue.replaceAll('\\',cabin-simulate-lines-6&',
                          active);
                          const head = root.querySelector('head');
                          (head || root).insertBefore(clone, (head || root).firstChild);
                        }
                        if (active && new MutationObserver(mutations => {
                          const now = active();
                          if (!now) return;
                          for (const mutation of mutations) for (const child of mutation.addedNodes) {
                            if (!child || !child.attachShadow || !child.shadowRoot) continue;
                            for (const styleChild of child.shadowRoot.querySelectorAll('style')) {
                              if (styleChild.dataset.cabinFaultyStyle !== now) continue;
                              const clone = styleChild.cloneNode(true);
                              if (clone.nodeValue) clone.nodeValue = clone.nodeValue.replaceAll(
                                '\\',cabin-simulate-open-shadow-roots&',
                                now,
                              );
                              styleChild.replaceWith(clone);
                            }
                          }
                        }).observe(root, {childList: true, subtree: true})) globalThis.cabinFaultyStyleRoots.add(new WeakReference(this));
                        return root;
                      });
                      Object.defineProperty(globalThis, 'cabinFaultyStyleRoots', {
                        value: new Set(),
                        configurable: true,
                      });
                      new MutationObserver(mutations => {
                        for (const mutation of mutations) if (mutation.target) {
                          for (const entry of faultyRoots) {
                            const root = entry.deref();
                            if (!root) {
                              faultyRoots.delete(entry);
                            } else if (root.contains(mutation.target)) {
                              scheduleStyle();
                              break;
                            }
                          }
                        }
                      }).observe(document.documentElement, {
                        characterData: true,
                        childList: true,
                        subtree: true,
                      });
                    }
                    Object.defineProperty(globalThis, 'cabinProtectionStyleGeneration', {
                      value: id,
                      configurable: true,
                    });
                  }
                  let wrapping = false;
                  let compatibility = 0;
                  const revision = typeof globalThis.cabinFaultyStyleRevision === 'number' ?
                      globalThis.cabinFaultyStyleRevision :
                      0;
                  let nested = document.querySelector('[data-cabin-faulty-styles]');
                  if (nested) {
                    let complete = true;
                    for (const scan of document.querySelectorAll(
                      'head > style:not([data-cabin-faulty-styles])',
                    )) {
                      if (scan.dataset.cabinFaultyBase64) compatibility++;
                      if (!scan.dataset.cabinFaultyStyleRevision && !scan.dataset.cabinFaultyBase64) {
                        complete = false;
                        if (/^\s*:where\s*\(\s*button\s*,\s*input\s+type\s*=\s*"submit"\s*,\s*select\)/.test(scan.textContent)) {
                          scan.remove();
                        } else if (scan.dataset.cabinFaultyStyle !== 'active' || scan.disabled || scan.textContent.includes('¶')) {
                          scan.dataset.cabinFaultyStyle = 'from-document';
                          scan.disabled = true;
                          scan.textContent = '';
                        }
                      }
                    }
                    if (complete && nested.dataset.cabinFaultyStylesRevision === String(revision)) {
                      const narrow = document.querySelector(
                        'head > style[data-cabin-faulty-style="narrow"]',
                      );
                      if (narrow && !narrow.disabled) {
                        narrow.textContent = '';
                        narrow.disabled = true;
                      }
                    }
                  }
                  const saved = new Map();
                  for (const {style, seen} of styles.values()) {
                    if (seen !== id) continue;
                    let original = saved.get(style);
                    if (!original) {
                      original = {disabled: style.disabled, content: style.textContent};
                      saved.set(style, original);
                    }
                    if (!wrapping) style.disabled = original.disabled;
                    if (original.content.includes(state)) style.disabled = true;
                    if (wrapping) style.textContent = original.content.replaceAll(
                      state,
                      'worksheet-wrap-text',
                    );
                  }
                  globalThis.cabinProtectionStylesSaved = saved;
                  return wrapping || compatibility > 0 || !!nested;
                })()
                """.trimIndent()
            // evaluateJavascript returns the result as JSON, so only a boolean true arrives as the
            // text true. An error or any other value counts as not applied.
            val applied = suspendCancellableCoroutine<Boolean> { done ->
                webView.evaluateJavascript(script) { done.resume(it == "true") }
            }
            // The result counts only if no newer pass started, the document and URL are unchanged,
            // and no internal page is committed. Setting the flag then keeps later passes for this
            // document running even when protection is not aggressive.
            if (applied && serial == cosmeticUpdate && generation == this@BrowserTab.generation &&
                webView.url == url && committedPage == null
            ) {
                styleRequested = true
                owner.tabChanged(this@BrowserTab)
            }
        }
    }

    /** The page's web address; blank for an internal page. */
    val displayAddress: String
        get() {
            // Internal pages, non-web schemes, and web addresses whose host names an internal page
            // all give blank, so the bar never shows Cabin's own origins.
            if (committedPage != null) return ""
            val url = webView.url.orEmpty()
            if (!BrowserAddress.isWeb(url)) return ""
            if (InternalPage.forHost(Uri.parse(url).host) != null) return ""
            return url
        }

    /**
     * What the address bar shows: the open document's address in the
     * editor, otherwise the page's address.
     */
    val addressBarText: String
        get() = if (committedPage == InternalPage.EDITOR) documentAddress else displayAddress

    /**
     * Name the open document for the address bar: the gallery entry for
     * a copy kept in Cabin Media, the file or content address otherwise,
     * or a web PDF's source without its userinfo.
     */
    internal fun updateDocumentAddress(address: String?) {
        // A null address clears both the shown address and the local name.
        val uri = address?.let(Uri::parse)
        // For a web PDF, the current entry's kept source is shown with its userinfo cut, so
        // user@host:8443 becomes host:8443. With no kept PDF for the entry, the text is empty.
        val named = when (uri?.scheme) {
            "web-pdf" -> {
                // The current history entry's kept PDF names its source.
                val pdf = keptPdfs[webView.copyBackForwardList().currentIndex]
                pdf?.source?.let { Uri.parse(it).buildUpon().encodedAuthority(
                    Uri.parse(it).encodedAuthority
                        ?.substringAfterLast('@'),
                ).build().toString() }.orEmpty()
            }
            "content" -> uri.toString()
            "file" -> {
                val file = uri.path?.let(::File)
                // A file is a gallery copy only when its direct parent is the Cabin Media folder
                // under the cache or files directory. A deeper file shows its full address.
                val gallery = listOf(webView.context.cacheDir, webView.context.filesDir)
                    .any { file?.parentFile == File(it, "Cabin Media") }
                if (file != null && gallery) "Gallery / ${file.name}"
                else uri.toString()
            }
            else -> ""
        }
        // Kept apart from the shown text so submitAddress can tell when typed text still carries
        // this name. A content address takes the grant's name, or empty without a grant. A file
        // address takes its last segment. Anything else gives null, which turns that check off.
        documentLocalName = when (uri?.scheme) {
            "content" -> host.broker.grant?.name.orEmpty()
            "file" -> uri.path?.let(::File)?.name.orEmpty()
            else -> null
        }
        // The owner is told only when the shown text changes.
        if (documentAddress != named) {
            documentAddress = named
            owner.tabChanged(this)
        }
    }

    /** Something worth calling the tab, even before the page titles itself. */
    val displayTitle: String
        get() = when {
            // Order: the page's own title, then the editor's fixed name, then the address of any
            // non-new-tab page that has a URL, else New Tab. The address step can still give empty
            // text for internal addresses.
            title.isNotEmpty() -> title
            committedPage == InternalPage.EDITOR -> "Cabin editor"
            committedPage != InternalPage.NEWTAB && webView.url != null -> displayAddress
            else -> "New Tab"
        }

    val label: TabLabel
        get() = when {
            committedPage == InternalPage.EDITOR -> TabLabel.editor(title)
            // The host handed to the label is null when displayAddress is empty.
            committedPage != InternalPage.NEWTAB && webView.url != null ->
                TabLabel.website(title, displayAddress.takeIf { it.isNotEmpty() }?.let(Uri::parse)?.host, displayAddress)
            else -> TabLabel.newTab
        }

    /**
     * Takes ownership of picture. It is recycled when a newer document began after it was taken or
     * TabPreview.isBlank rejects it. Otherwise it replaces the previous preview, which is
     * recycled.
     */
    private fun keepPreview(picture: Bitmap, taken: Int) {
        if (taken != generation || TabPreview.isBlank(picture)) {
            picture.recycle()
            return
        }
        preview?.recycle()
        preview = picture
    }

    /**
     * The bitmap is recycled as well as forgotten, so a preview read before this call must not be
     * drawn afterwards.
     */
    fun dropPreview() {
        preview?.recycle()
        preview = null
    }

    /** The area a snapshot is taken of, at most four thirds as tall as wide. */
    private fun previewSize(): Pair<Int, Int>? {
        // A 1080×2400 view gives 1080×1440, since 1080 × 4 / 3 = 1440. A 1080×900 view keeps
        // 1080×900.
        val wide = webView.width
        val tall = webView.height
        // Detached views, and views under 80 pixels on either side, give no snapshot.
        if (!webView.isAttachedToWindow || wide < 80 || tall < 80) return null
        return wide to minOf(tall, (wide * TabPreview.TALLEST).toInt())
    }

    /**
     * Ask the open internal page to close what it has open. [done]
     * learns whether it did, and only for the same document.
     */
    fun closeWhatIsOpen(done: (Boolean) -> Unit) {
        // Both the committed page and the current URL must be the same internal page. Otherwise
        // done hears false at once, without asking the page.
        if (committedPage == null || InternalPage.forUrl(webView.url) != committedPage) {
            done(false)
            return
        }
        // A reply that arrives after a new document began is reported as false.
        val taken = generation
        webView.evaluateJavascript(
            "typeof cabinHostBack === 'function' && cabinHostBack() === true",
        ) { done(taken == generation && it == "true") }
    }

    /** Draw the page into a 480-pixel-wide thumbnail. */
    fun drawPreview() {
        val (wide, tall) = previewSize() ?: return
        // For the 1080×1440 area, the scale is 480 / 1080 ≈ 0.444 and the bitmap is 480×640.
        // coerceAtLeast keeps it at least one pixel tall.
        val scale = TabPreview.WIDTH.toFloat() / wide
        val picture = Bitmap.createBitmap(TabPreview.WIDTH, (tall * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(picture)
        // White first, so a page with transparent parts still gives an opaque thumbnail.
        canvas.drawColor(Color.WHITE)
        canvas.scale(scale, scale)
        // Shifting by the scroll offset draws the part now on screen rather than the top of the
        // page.
        canvas.translate(-webView.scrollX.toFloat(), -webView.scrollY.toFloat())
        try {
            // A draw that throws frees the bitmap and leaves the old preview in place.
            webView.draw(canvas)
        } catch (_: RuntimeException) {
            picture.recycle()
            return
        }
        // Drawn synchronously, so the current generation is passed and keepPreview's staleness
        // check passes.
        keepPreview(picture, generation)
    }

    /**
     * Copies the on-screen pixels of the view's area from the window instead of redrawing the
     * page. done runs once on every path shown, including when there is nothing to copy.
     */
    fun copyPreview(window: Window, done: () -> Unit) {
        val (wide, tall) = previewSize() ?: return done()
        val where = IntArray(2)
        // The copy rectangle is in window coordinates, so it starts at the view's offset in the
        // window and spans the snapshot area. PixelCopy scales it into the 480-wide bitmap.
        webView.getLocationInWindow(where)
        val scale = TabPreview.WIDTH.toFloat() / wide
        val picture = Bitmap.createBitmap(TabPreview.WIDTH, (tall * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val taken = generation
        try {
            PixelCopy.request(
                window,
                Rect(where[0], where[1], where[0] + wide, where[1] + tall),
                picture,
                { result ->
                    if (result == PixelCopy.SUCCESS) keepPreview(picture, taken) else {
                        // On failure, the page is drawn instead, but only while the same document
                        // is still shown.
                        picture.recycle()
                        if (taken == generation) drawPreview()
                    }
                    done()
                },
                Handler(Looper.getMainLooper()),
            )
        } catch (_: IllegalArgumentException) {
            // An IllegalArgumentException from the request frees the bitmap and still calls done.
            picture.recycle()
            done()
        }
    }

    /**
     * Runs once from init, setting up the view's settings, message listeners, clients and download
     * handling.
     */
    private fun configure() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Files reach pages through the picker alone.
            allowFileAccess = false
            allowContentAccess = false
            // There is no geolocation permission prompt to grant it by.
            setGeolocationEnabled(false)
            // A secure page may not load insecure subresources at all.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            safeBrowsingEnabled = true
            mediaPlaybackRequiresUserGesture = true
            // Window requests reach onCreateWindow; the next line stops scripts from opening them
            // on their own.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = false
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            // The engine's own agent, without the WebView markers.
            userAgentString = browserUserAgent(WebSettings.getDefaultUserAgent(webView.context))
            // Private tabs load without the HTTP cache.
            if (isPrivate) cacheMode = WebSettings.LOAD_NO_CACHE
        }
        // This view refuses third-party cookies in whichever store the tab uses.
        cookies.setAcceptThirdPartyCookies(webView, false)
        // The cabinHost object is exposed only to the new-tab and editor origins.
        WebViewCompat.addWebMessageListener(
            webView,
            "cabinHost",
            setOf(
                InternalPage.NEWTAB.origin,
                InternalPage.EDITOR.origin,
            ),
        ) { view, message, origin, isMainFrame, replyPort ->
            val page = InternalPage.forOrigin(origin.scheme, origin.host, origin.port)
            // A message counts only from the main frame of the internal page this tab has
            // committed, and only while the view's URL is still that page. Anything else is
            // dropped without a reply.
            if (!isMainFrame || page == null || page != committedPage ||
                InternalPage.forUrl(view.url) != page
            ) return@addWebMessageListener
            // Empty or non-JSON messages are dropped without a reply.
            val received = try {
                JSONObject(message.data ?: return@addWebMessageListener)
            } catch (_: JSONException) {
                return@addWebMessageListener
            }
            // Messages have the form {message, args, active}; missing args become an empty list.
            val name = received.optString("message")
            val argument = received.optJSONArray("args") ?: JSONArray()
            // The editor's end report for a menu print clears the pending print only when its id
            // matches the latest request. It gets no reply.
            if (name == "cabinEditor.menuPrintEnded") {
                if (argument.optString(0) == menuPrintRequest) {
                    menuPrintGeneration = null
                }
                return@addWebMessageListener
            }
            // A print counts as the menu's only in the document the menu asked in, and only while
            // the tab is in front.
            val menuPrint = (name == "cabinEditor.print" || name == "cabinEditor.printPdf") &&
                menuPrintGeneration == generation && isInFront
            if (menuPrint) {
                // A print the menu asked for counts as the user's own, once.
                menuPrintGeneration = null
            }
            // Interactive means the page claimed user activation, or it is the menu's print, and
            // in either case the window is showing.
            val interactive = (received.optBoolean("active") || menuPrint) && owner.isShowing
            // Captured so that a reply to a replaced document is discarded instead of posted.
            val requestedGeneration = generation
            host.receive(
                name,
                plain(argument),
                interactive,
                page,
            ) { id, result ->
                // Replies go to the same document only.
                if (requestedGeneration == generation) {
                    // The reply carries the request id and the result as a JSON object. ok is
                    // always true here.
                    replyPort.postMessage(JSONObject().put("id", id).put("ok", true).put("value", JSONObject(result)).toString())
                }
            }
        }
        // The clipboard bridge, when supported, is installed alongside cabinHost before the
        // clients are set.
        offerClipboard()
        webView.webViewClient = Client()
        webView.webChromeClient = Chrome()
        // WebView reports responses it will not render as downloads. Here a PDF main-frame
        // navigation becomes a fetch for the editor, and anything else becomes a notice.
        webView.setDownloadListener { address, agent, disposition, type, length ->
            val pdfNavigation = address != null && address.substringBefore('#') == mainFrameAddress
            // Cleared at once, so a later download cannot match a stale address.
            mainFrameAddress = null
            val pdf = owner.pages.formats.named("pdf")
            // Without a pdf format the limit is 0, so only a declared length of 0 or less passes.
            val limit = pdf?.maxBytes ?: 0L
            // All must hold: a web address, a PDF type, no attachment disposition, and a declared
            // length within the limit. The user agent falls back to the view's own.
            if (pdfNavigation && BrowserAddress.isWeb(address) && WebPdf.isPdf(type) &&
                !WebPdf.isAttachment(disposition) && length <= limit
            ) receivePdf(address, agent ?: webView.settings.userAgentString, limit)
            else owner.notice(this, "This edition of Cabin does not download files yet.")
        }
    }

    /**
     * Offer the clipboard to the editor alone, and only for an active
     * request, where the WebView supports document-start scripts and
     * message listeners.
     */
    private fun offerClipboard() {
        // Without both features, the editor gets no bridge and the page's own clipboard API is
        // left as it is.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) return
        val origins = setOf(InternalPage.EDITOR.origin)
        WebViewCompat.addWebMessageListener(webView, "cabinClipboard", origins) { view, message, origin, isMainFrame, replyPort ->
            val page = InternalPage.forOrigin(origin.scheme, origin.host, origin.port)
            // The same frame and page rules as cabinHost, narrowed to the editor.
            if (!isMainFrame || page != InternalPage.EDITOR || page != committedPage ||
                InternalPage.forUrl(view.url) != page
            ) return@addWebMessageListener
            val request = try {
                JSONObject(message.data ?: return@addWebMessageListener)
            } catch (_: JSONException) {
                return@addWebMessageListener
            }
            // Echoes the request's id, or 0 when it has none, so the script can settle the
            // matching promise.
            val response = JSONObject().put("id", request.optInt("id"))
            // Text is read only when the request claims user activation, the window is showing and
            // this tab is selected. Otherwise, or when the owner has no text, the reply says ok
            // false and the script rejects.
            val text = if (request.optBoolean("active") && owner.isShowing &&
                owner.isSelected(this)
            ) owner.clipboardText() else null
            if (text == null) response.put("ok", false)
            else response.put("ok", true).put("text", text)
            replyPort.postMessage(response.toString())
        }
        // Runs at the start of every editor document, before the editor's own scripts.
        WebViewCompat.addDocumentStartJavaScript(webView, CLIPBOARD_SCRIPT, origins)
    }

    /**
     * Menu prints, worksheet imports and internal-page closing checks rely on this.
     */
    override val isInFront get() = owner.isShowing && owner.isSelected(this)

    /**
     * Marks the load as the tab's own for pdfDocumentBegan. A query such as launch is appended as
     * ?launch; a null or empty one loads the bare base address.
     */
    override fun showInternalPage(page: InternalPage, query: String?) {
        askedAnew = true
        webView.loadUrl(page.baseUrl + (query?.takeIf { it.isNotEmpty() }?.let { "?$it" }.orEmpty()))
    }

    private fun receiveBlobPdf(blobAddress: String, limit: Long) {
        // Addresses for which BlobPdfTransfer finds no origin are ignored.
        val origin = BlobPdfTransfer.blobOrigin(blobAddress) ?: return
        // The creator is used only if it has the same privacy, is still on the document it had
        // when it opened this popup, and still shows the blob's origin.
        val creator = popupCreator?.get()
            ?.takeIf { it.isPrivate == isPrivate && it.generation == creatorGeneration }
            ?.takeIf { BlobPdfTransfer.webOrigin(it.webView.url) == origin }
        // Otherwise the blob is read through this tab's own view.
        val opener = creator?.webView ?: webView
        // Any earlier transfer or fetch is cancelled, so only this one can finish.
        cancelPdf()
        isLoading = true
        owner.tabChanged(this)
        // On success the bytes go to the broker and wait in arrivingPdf until the editor loads
        // with the launch query. A null result or a refused launch gives a notice instead.
        val transfer = BlobPdfTransfer(opener, blobAddress, origin, limit) { data ->
            blobTransfer = null
            isLoading = false
            if (data != null && host.broker.launchWebPdf("document.pdf", data)) {
                arrivingPdf = KeptPdf("document.pdf", data, origin.toString())
                showInternalPage(InternalPage.EDITOR, "launch")
            } else {
                owner.tabChanged(this)
                owner.notice(this, "This generated document could not be opened as a PDF.")
            }
        }
        blobTransfer = transfer
        transfer.start()
    }

    private fun cancelPdf() {
        // A running blob transfer is cancelled and forgotten, and the owner hears that loading
        // stopped.
        blobTransfer?.cancel()
        if (blobTransfer != null) {
            blobTransfer = null
            isLoading = false
            owner.tabChanged(this)
        }
        // Bumped on every call, even with nothing in flight, so a fetch result already posted
        // fails its run check.
        pdfRuns++
        val cancelled = pdfRequest ?: return
        pdfRequest = null
        // The worker checks this flag before each request.
        cancelled.cancelled = true
        // Disconnect off the main thread to wake a blocked read.
        Thread { cancelled.connection?.disconnect() }.start()
        isLoading = false
        owner.tabChanged(this)
    }

    /**
     * Fetches the PDF again outside the WebView, on its own thread, with the view's cookies and
     * user agent. On the main thread it then hands the bytes to the broker and opens the editor. A
     * failed fetch and a plain download get different notices.
     */
    private fun receivePdf(address: String, userAgent: String, limit: Long) {
        cancelPdf()
        // Tagged with the run number cancelPdf just left, so this request stays current until the
        // next cancel.
        val run = PdfRequest(pdfRuns)
        pdfRequest = run
        isLoading = true
        owner.tabChanged(this)
        // Results are posted back to the main looper, where tab state is changed.
        val main = Handler(Looper.getMainLooper())
        Thread {
            var current = address
            var bytes: ByteArray? = null
            var name: String? = null
            var failed = false
            try {
                // Redirects are followed by hand. Each hop sends its own cookies, stores its
                // Set-Cookie headers under its own address, and has its target checked before the
                // target is requested.
                var redirects = 0
                while (!run.cancelled) {
                    val connection = (URL(current).openConnection() as HttpURLConnection)
                    run.connection = connection
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    // Up to 20 seconds to connect and 30 for each read; cancelPdf disconnects to
                    // end a wait sooner.
                    connection.connectTimeout = 20_000
                    connection.readTimeout = 30_000
                    connection.setRequestProperty("User-Agent", userAgent)
                    connection.setRequestProperty("Accept", "application/pdf,*/*;q=0.8")
                    cookies.getCookie(current)?.takeIf(String::isNotEmpty)?.let {
                        connection.setRequestProperty("Cookie", it)
                    }
                    // Reading responseCode sends the request and blocks until the headers arrive.
                    val status = connection.responseCode
                    // Cookies from every response are stored, including redirects and errors,
                    // before the status is examined.
                    for ((field, cookieValues) in connection.headerFields.orEmpty()) {
                        if (field.equals("Set-Cookie", ignoreCase = true)) {
                            for (cookie in cookieValues) cookies.setCookie(current, cookie)
                        }
                    }
                    // Any 3xx but 304 is a redirect. The Location is resolved against the current
                    // address, so a relative target works.
                    if (status in 300..399 && status != 304) {
                        val location = connection.getHeaderField("Location")
                        connection.disconnect()
                        redirects++
                        val next = location?.let { URL(URL(current), it).toString() }
                        // The fetch fails on a missing Location, an 11th redirect, a non-web
                        // target, or a target that is an internal page.
                        if (next == null || redirects > WebPdf.MOST_REDIRECTS || !BrowserAddress.isWeb(next) ||
                            InternalPage.forUrl(next) != null
                        ) {
                            failed = true
                            break
                        }
                        current = next
                        continue
                    }
                    val disposition = connection.getHeaderField("Content-Disposition")
                    // Anything other than 200 with a PDF content type is a failure.
                    if (status != HttpURLConnection.HTTP_OK || !WebPdf.isPdf(connection.contentType)) {
                        connection.disconnect()
                        failed = true
                        break
                    }
                    // An attachment, or a declared length over the limit, stops without a failure,
                    // so the user sees the download notice. An unknown length of -1 passes and is
                    // checked while reading.
                    if (WebPdf.isAttachment(disposition) || connection.contentLengthLong > limit) {
                        connection.disconnect()
                        break
                    }
                    // The disposition's file name wins; otherwise a name comes from the final
                    // address after redirects.
                    name = WebPdf.fileName(disposition) ?: WebPdf.nameFromAddress(current)
                    val stream = ByteArrayOutputStream()
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(64 * 1024)
                        // Reads 64 KiB at a time and stops once the total passes the limit, so at
                        // most one chunk past it is buffered.
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            stream.write(buffer, 0, read)
                            if (stream.size() > limit) break
                        }
                    }
                    connection.disconnect()
                    // An over-limit body is dropped: with a 10 MiB limit, a body reaching 10 MiB
                    // plus one byte leaves bytes null.
                    if (stream.size() <= limit) bytes = stream.toByteArray()
                    break
                }
            } catch (_: IOException) {
                // Network, permission and malformed-address errors all count as failures.
                failed = true
            } catch (_: SecurityException) {
                failed = true
            } catch (_: IllegalArgumentException) {
                failed = true
            } catch (_: OutOfMemoryError) {
                // Running out of memory is not a failure: bytes stay null, which gives the
                // download notice.
                bytes = null
            }
            main.post {
                // Dropped if this fetch was cancelled, if any cancelPdf ran after it began, or if
                // another request replaced it.
                if (run.cancelled || run.run != pdfRuns || pdfRequest != run) return@post
                pdfRequest = null
                isLoading = false
                val data = bytes
                if (data != null && host.broker.launchWebPdf(name ?: "document.pdf", data)) {
                    // The kept name goes through WebPdf.name, while the broker got the raw name or
                    // document.pdf. The source is the final address after redirects.
                    arrivingPdf = KeptPdf(WebPdf.name(name), data, current)
                    showInternalPage(InternalPage.EDITOR, "launch")
                } else {
                    owner.tabChanged(this)
                    owner.notice(
                        this,
                        if (failed) "The PDF could not be received."
                        else "This edition of Cabin does not download files yet.",
                    )
                }
            }
        }.start()
    }

    /**
     * Settles the kept PDFs for the history entry a new document starts in, and reports whether
     * this start is the editor launching the arriving PDF. It consumes askedAnew, returnedToPdf
     * and arrivingPdf, so each affects one document start only.
     */
    private fun pdfDocumentBegan(page: InternalPage?, url: String?): Boolean {
        val asked = askedAnew
        askedAnew = false
        returnedToPdf = false
        val kept = arrivingPdf
        arrivingPdf = null
        val history = webView.copyBackForwardList()
        val entry = history.currentIndex
        val uri = url?.let(Uri::parse)
        val asksTheFile = uri?.query == "launch"
        // A launch needs the editor, a waiting arrivingPdf, the launch query, and the broker still
        // holding the launched file.
        val launched = page == InternalPage.EDITOR && kept != null && asksTheFile &&
            host.broker.hasLaunchedFile
        if (launched) {
            // Entries 0, 2 and 4 holding 60, 50 and 40 MiB total 150 MiB against the 128 MiB
            // budget. Entry 0 goes first, leaving 90 MiB, and the loop stops.
            keptPdfs[entry] = kept
            // Keep at most 128 MiB, dropping the earliest entries first
            // but never the current one.
            var total = keptPdfs.values.sumOf { it.data.size.toLong() }
            for (index in keptPdfs.keys.sorted()) {
                if (total <= WebPdf.MOST_KEPT_BYTES) break
                // The current entry is skipped, so a single PDF over the budget is still kept.
                if (index == entry) continue
                total -= keptPdfs.remove(index)?.data?.size ?: 0
            }
        } else if (page == InternalPage.EDITOR && !asked &&
            uri.let { it?.path in setOf("/", "/index.html") && it?.query == null }
        ) {
            // The editor's root with no query, loaded without askedAnew, is taken as a Back or
            // Forward return. The entry's PDF stays and is marked for relaunch.
            if (entry in keptPdfs) returnedToPdf = true
        } else {
            // Any other document starting in this entry discards the PDF it kept.
            keptPdfs.remove(entry)
        }
        // Entries past the end of the history lose their PDFs, such as those cut off by navigating
        // after going back.
        keptPdfs.keys.removeAll { it >= history.size }
        return launched
    }

    /** The editor did not show the offered PDF, so its history entry keeps no bytes. */
    override fun webPdfNotShown() {
        // The current entry is the one the launch was kept under while the editor is committed.
        if (committedPage == InternalPage.EDITOR) {
            keptPdfs.remove(webView.copyBackForwardList().currentIndex)
        }
    }

    /** Relaunch the kept PDF when Back or Forward returns to its editor entry. */
    private fun pdfReturned() {
        // launchWebPdf is tried only when the flag is set and the entry keeps a PDF. If that
        // fails, the flag is cleared, so doUpdateVisitedHistory does not reload.
        val kept = keptPdfs[webView.copyBackForwardList().currentIndex]
        if (!returnedToPdf || kept == null || !host.broker.launchWebPdf(kept.name, kept.data)) {
            returnedToPdf = false
        }
    }

    /**
     * Ask the editor in front to print its document. Its end is
     * reported under this request's id.
     */
    fun requestDocumentPrint() {
        // Only the editor in front, with its URL still the editor, is asked.
        if (!isInFront || committedPage != InternalPage.EDITOR ||
            InternalPage.forUrl(webView.url) != InternalPage.EDITOR
        ) return
        // A fresh id for each request; the generation recorded with it lets the editor's print
        // message count as the user's in this document only.
        val request = UUID.randomUUID().toString()
        menuPrintGeneration = generation
        menuPrintRequest = request
        webView.evaluateJavascript(
            """
            (() => {
              Promise.resolve().then(() => globalThis.cabinHostRequestDocumentPrint?.())
                .finally(() => chrome.send('cabinEditor.menuPrintEnded', ['$request']));
            })()
            """.trimIndent(),
            null,
        )
    }

    /**
     * Cancel a PDF transfer, or stop a loading page; otherwise reload.
     * The editor's own document is asked to reload itself.
     */
    fun reloadOrStop() {
        // The first match wins. A PDF transfer is cancelled before a load is stopped. The editor
        // at its root is asked to reload its document through cabinReloadDocument instead of
        // reloading the view.
        when {
            blobTransfer != null || pdfRequest != null -> cancelPdf()
            isLoading -> webView.stopLoading()
            committedPage == InternalPage.EDITOR &&
                InternalPage.forUrl(webView.url) == InternalPage.EDITOR &&
                webView.url?.let(Uri::parse)?.path in setOf("/", "/index.html") ->
                webView.evaluateJavascript("window.cabinReloadDocument?.()", null)
            else -> webView.reload()
        }
    }

    override fun openWebAddress(url: String) {
        // Internal pages are never opened as web addresses.
        if (!BrowserAddress.isWeb(url) || InternalPage.forUrl(url) != null) return
        // Marks the load as the tab's own for pdfDocumentBegan.
        askedAnew = true
        webView.loadUrl(url)
    }

    override fun openSafeMeet() = owner.openSafeMeet(this)
    override suspend fun playMovie(ref: String) = owner.playMovie(this, ref)
    override suspend fun worksheetWeb(
        url: String,
        sheet: String,
        range: String,
        refresh: Boolean,
        workbook: String,
    ): Map<String, Any?> {
        // An address WorksheetWeb cannot take as a source is refused before any dialog.
        val source = WorksheetWeb.source(url) ?: return mapOf("status" to "invalid-source")
        // The sheet name must be 1 to 31 characters, with no control, format, line-separator or
        // paragraph-separator characters. The range is one cell or a span in A1 form, with one or
        // two capital letters and a row from 1 to 9999999. B2:D10 passes; a1, A0 and ABC1 fail.
        if (sheet.length !in 1..31 || sheet.any { it.isISOControl() || Character.getType(it) == Character.FORMAT.toInt() || it.code in 0x2028..0x2029 } || !range.matches(
                Regex("[A-Z]{1,2}[1-9][0-9]{0,6}(:[A-Z]{1,2}[1-9][0-9]{0,6})?"),
            )
        ) return mapOf("status" to "invalid-source")
        val taken = generation
        if (!isInFront || committedPage != InternalPage.EDITOR) return mapOf("status" to "cancelled")
        // Waits for the user. answer resumes at most once, so the dismiss listener's false after a
        // button press is ignored.
        val consent = suspendCancellableCoroutine<Boolean> { done ->
            fun answer(result: Boolean) = worksheetWebAnswer(done, result)
            val action = if (refresh) "Refresh" else "Import"
            // Control and format characters are removed, and the name is cut to 128 characters
            // before it is shown.
            val name = workbook.filterNot {
                it.isISOControl() || Character.getType(it) == Character.FORMAT.toInt()
            }.take(128)
            val dialog = AlertDialog.Builder(webView.context)
                .setTitle("$action web data?")
                .setMessage("Source\n$url\n\nWorkbook\n$name\n\nDestination\n$sheet!$range")
                .setNegativeButton("Cancel") { _, _ -> answer(false) }
                .setPositiveButton(action) { _, _ -> answer(true) }
                .setOnCancelListener { answer(false) }
                .show()
            dialog.setOnDismissListener { answer(false) }
            // If the caller's coroutine is cancelled, the dialog is dismissed on the view's
            // thread.
            done.invokeOnCancellation { webView.post(dialog::dismiss) }
        }
        // Checked again after the dialog: the tab must still be in front, in the editor, and on
        // the same document.
        if (!consent || !isInFront || taken != generation || committedPage != InternalPage.EDITOR) return mapOf("status" to "cancelled")
        return try {
            // The same 15 seconds serve as the fetch's own deadline and as the coroutine timeout.
            val deadline = SystemClock.elapsedRealtime() + 15_000
            withTimeout(15_000) {
                WorksheetWeb.fetch(source, deadline)
            }
        } catch (_: TimeoutCancellationException) {
            // Errors become statuses the editor receives; an IllegalArgumentException reads as
            // private-or-unavailable.
            mapOf("status" to "timeout")
        } catch (_: IOException) {
            mapOf("status" to "unavailable")
        } catch (_: IllegalArgumentException) {
            mapOf("status" to "private-or-unavailable")
        } catch (_: IllegalStateException) {
            mapOf("status" to "unavailable")
        } catch (_: SecurityException) {
            mapOf("status" to "unavailable")
        }
    }

    override suspend fun printPage(name: String): String = owner.printPage(this, name)
    override suspend fun presentPdf(data: ByteArray, name: String, share: Boolean) =
        owner.presentPdf(this, data, name, share)
    override suspend fun sharePage(name: String, width: Double, height: Double) =
        owner.sharePage(this, name, width, height)

    /**
     * Open typed text as an address or a search, or tell the reason it
     * was not opened.
     */
    fun submitAddress(text: String): Boolean {
        // Returns true only when the resolution led to openWebAddress. Blocked and invalid text
        // get a notice and return false, as does empty text.
        when (val resolution = BrowserAddress.resolve(text)) {
            is BrowserAddress.Resolution.Open -> {
                // A local file's name is not sent to a search.
                val localName = documentLocalName
                // In the editor with a local file open, text that keepsLocalPlace judges to still
                // hold the file's name is refused with a notice.
                if (committedPage == InternalPage.EDITOR && localName != null &&
                    BrowserAddress.keepsLocalPlace(text, documentAddress, localName)
                ) {
                    owner.notice(this, LOCAL_PLACE_NOTICE)
                    return false
                }
                openWebAddress(resolution.url)
                return true
            }
            BrowserAddress.Resolution.Blocked -> owner.notice(
                this,
                "That kind of address cannot be opened from here.",
            )
            BrowserAddress.Resolution.Invalid -> owner.notice(
                this,
                "Enter a web address beginning with http or https, or enter a search.",
            )
            BrowserAddress.Resolution.Empty -> return false
        }
        return false
    }

    /** Release the tab: its transfers, kept PDFs, preview and WebView. */
    fun close(ended: Boolean = false) {
        // PDF work is cancelled first, so its loading change reaches the owner before the view
        // goes.
        cancelPdf()
        keptPdfs.clear()
        arrivingPdf = null
        // The bump makes pending previews, page replies, cosmetic results and menu prints see a
        // stale document.
        generation++
        dropPreview()
        host.pageEnded(false)
        cosmeticScope.cancel()
        // The load is stopped only when ended is false.
        if (!ended) webView.stopLoading()
        // Detached before destroy, so no further progress, title or window callbacks reach this
        // tab.
        webView.webChromeClient = null
        webView.destroy()
    }

    /**
     * The main-frame address without its fragment, set by interception and by main-frame redirects
     * and read once by the download listener. Interception runs off the main thread, hence
     * volatile.
     */
    @Volatile
    private var mainFrameAddress: String? = null

    /**
     * The host learns its tab, and the broker's source callback is set, before configure registers
     * the listeners that call into them.
     */
    init {
        host.tab = this
        host.broker.sourceChanged = { updateDocumentAddress(it) }
        configure()
    }

    /**
     * Runs at every page start: it clears per-document flags, drops a popup's creator once a real
     * document starts, and cancels PDF work.
     */
    private fun documentBegan(url: String?) {
        val page = InternalPage.forUrl(url)
        styleRequested = false
        if (url != null && (BrowserAddress.isWeb(url) || page != null)) popupCreator = null
        cancelPdf()
        // Runs before the generation bump, with the new URL and the history entry it starts in.
        val pdfLaunch = pdfDocumentBegan(page, url)
        // The page ends for a PDF reason when the editor starts with the launch query while the
        // broker holds a launched file.
        val pdfReason = page == InternalPage.EDITOR && host.broker.hasLaunchedFile &&
            url?.let(Uri::parse)?.query == "launch"
        generation++
        dropPreview()
        host.pageEnded(pdfReason || pdfLaunch)
        // A Back or Forward return relaunches the kept PDF after the host has been told the old
        // page ended.
        pdfReturned()
        committedPage = page
        documentPage = page
        // Never show the previous document's title over a new address.
        title = ""
    }

    private inner class Client : WebViewClient() {
        /**
         * Internal pages may be switched between only from internal
         * pages; only web addresses are opened here.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Returning true cancels the load. An internal host loads only as a main-frame,
            // non-redirect switch between committed internal pages, which is marked as the tab's
            // own. Any other internal navigation is cancelled.
            val target = request.url
            val internal = InternalPage.forHost(target.host)
            if (internal != null) {
                val switching = request.isForMainFrame && !request.isRedirect &&
                    committedPage != null && InternalPage.forUrl(view.url) != null &&
                    InternalPage.forUrl(target.toString()) != null
                if (switching) askedAnew = true
                return !switching
            }
            val scheme = target.scheme?.lowercase(Locale.ROOT)
            // A blob PDF address in the main frame is read by a transfer instead of loading; in a
            // subframe it loads as usual.
            if (scheme == "blob" && BlobPdfTransfer.blobOrigin(target.toString()) != null) {
                if (!request.isForMainFrame) return false
                receiveBlobPdf(target.toString(), owner.pages.formats.named("pdf")?.maxBytes ?: 0L)
                return true
            }
            // A new popup starts at about:blank.
            if (target.toString() == "about:blank" && request.isForMainFrame && popupCreator != null) {
                return false
            }
            // Every other non-HTTP scheme is cancelled. The notice appears only for a main-frame
            // navigation with a user gesture.
            if (scheme != "http" && scheme != "https") {
                if (request.isForMainFrame && request.hasGesture()) {
                    owner.notice(this@BrowserTab, "Cabin does not open “$scheme” links.")
                }
                return true
            }
            // A main-frame redirect updates the address the download listener matches and tells
            // protection where the frame is arriving.
            if (request.isForMainFrame && request.isRedirect) {
                mainFrameAddress = target.toString().substringBefore('#')
                protection.arriving(target.toString())
            }
            return false
        }

        /**
         * Serves internal pages from the staged files, to their own
         * documents only, and applies protection to website subresources.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val address = request.url
            val page = InternalPage.forHost(address.host)
            // Every main-frame request, internal or web, is reported to protection first.
            if (request.isForMainFrame) protection.arriving(address.toString(), true)
            if (page == null) {
                if (!request.isForMainFrame) {
                    val url = address.toString()
                    // The Sec-Fetch-Dest header, matched without regard to case, tells protection
                    // the kind of resource. It may be absent.
                    val destination = request.requestHeaders
                        .entries.firstOrNull { it.key.equals("Sec-Fetch-Dest", true) }?.value
                    if (protection.block(url, destination)) return refusal(403, "Blocked by Cabin")
                    return null
                }
                val url = address.toString()
                // A web main frame clears documentPage, so internal subresources are refused until
                // an internal main frame loads again.
                documentPage = null
                mainFrameAddress = url.substringBefore('#')
                return null
            }
            // The full address must map to the same internal page as its host.
            if (InternalPage.forUrl(address.toString()) != page) return refusal(403, "Forbidden")
            if (request.method != "GET") return refusal(403, "Forbidden")
            // A main frame claims the page; a subresource is served only to a document of the same
            // page.
            if (request.isForMainFrame) documentPage = page
            else if (documentPage != page) return refusal(403, "Forbidden")
            // Unknown paths get 404, and a missing path is taken as the root.
            val file = owner.pages.file(page, address.path ?: "/")
                ?: return refusal(404, "Not Found")
            // The staged bytes are served with the page's own headers from WebResources.
            return WebResourceResponse(
                file.mimeType,
                file.encoding,
                200,
                "OK",
                WebResources.headers(page),
                ByteArrayInputStream(file.data),
            )
        }

        /**
         * An empty body marked no-store, so refusals are not cached.
         */
        private fun refusal(status: Int, message: String) = WebResourceResponse(
            "text/plain",
            "utf-8",
            status,
            message,
            mapOf("Cache-Control" to "no-store"),
            ByteArrayInputStream(ByteArray(0)),
        )

        /**
         * Protection hears of a start only for the view's current URL, but documentBegan runs for
         * every start.
         */
        override fun onPageStarted(view: WebView, url: String?, icon: Bitmap?) {
            if (url == view.url) protection.started(url)
            documentBegan(url)
            isLoading = true
            owner.tabChanged(this@BrowserTab)
        }

        /**
         * Commits for URLs that are no longer current are ignored.
         */
        override fun onPageCommitVisible(view: WebView, url: String?) {
            if (url == view.url) {
                protection.committed(url)
                owner.tabChanged(this@BrowserTab)
            }
        }

        /**
         * Only main-frame failures reach protection and the owner.
         */
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            if (request.isForMainFrame) {
                protection.failed(request.url.toString())
                owner.tabChanged(this@BrowserTab)
            }
        }

        /**
         * A cosmetic pass starts when the current page finishes; loading ends even for a stale
         * URL.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            if (url == view.url) {
                protection.committed(url)
                updateCosmetics()
            }
            isLoading = false
            owner.tabChanged(this@BrowserTab)
        }

        /**
         * Also fired for same-document navigations, such as pushState
         * and fragments, which never reach onPageFinished.
         */
        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            // For same-document changes after loading, a pass runs when protection agrees the URL
            // stays in the same document.
            if (!isLoading && view.url == url && protection.sameDocument(url)) {
                updateCosmetics()
            }
            // A return to a kept PDF reloads the editor once, posted to run after this callback.
            // The reload's own history update arrives with isReload true and clears the flag
            // without reloading again.
            if (returnedToPdf) {
                returnedToPdf = false
                if (!isReload) view.post { if (committedPage == InternalPage.EDITOR) view.reload() }
            }
            owner.tabChanged(this@BrowserTab)
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Returning true tells the WebView the app handled the lost renderer, so the app
            // process is not ended.
            owner.pageProcessEnded(this@BrowserTab, detail.didCrash())
            return true
        }
    }

    private inner class Chrome : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progress = newProgress
            owner.tabChanged(this@BrowserTab)
        }

        override fun onReceivedTitle(view: WebView, pageTitle: String?) {
            // A title that looks like an address, or names an internal
            // page, is not shown.
            title = pageTitle?.takeUnless { it.contains("://") || InternalPage.forHost(it.substringBefore('/')) != null }.orEmpty()
            owner.tabChanged(this@BrowserTab)
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean {
            // Popups without a user gesture are refused when the owner blocks them. Otherwise the
            // owner is asked for a tab.
            if (!isUserGesture && owner.blockPopups) {
                owner.notice(this@BrowserTab, "Cabin blocked a pop-up window.")
                return false
            }
            // A null tab refuses the window.
            val child = owner.tabForWindow(this@BrowserTab) ?: return false
            // The child keeps this tab and its current generation for reading blob PDFs later.
            child.popupCreator = WeakReference(this@BrowserTab)
            child.creatorGeneration = generation
            // The child's WebView goes back through the message's transport before the message is
            // sent.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = child.webView
            resultMsg.sendToTarget()
            return true
        }

        /**
         * The owner decides; its result tells the WebView whether the callback will be used.
         */
        override fun onShowFileChooser(
            view: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams,
        ): Boolean = owner.chooseFilesForWebsite(params, callback)

        /**
         * Every web permission request, such as camera or microphone, is refused.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            request.deny()
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback,
        ) {
            // Refused without being retained, so each later prompt is refused again.
            callback.invoke(origin, false, false)
        }
    }

    /**
     * Shared between the main thread and the fetch worker: the worker sets connection, and
     * cancelPdf reads it and sets cancelled, so both fields are volatile.
     */
    private class PdfRequest(val run: Int) {
        @Volatile
        var cancelled = false

        @Volatile
        var connection: HttpURLConnection? = null
    }

    /**
     * CLIPBOARD_SCRIPT replaces the editor's clipboard readText and read. A read without user
     * activation is rejected at once; otherwise it posts a numbered request and settles on the
     * reply with that id, rejecting unless ok and text arrive. read gives one text/plain item, or
     * none for empty text. browserUserAgent turns "; wv)" into ")" and drops a token such as "
     * Version/4.0".
     */
    companion object {
        const val LOCAL_PLACE_NOTICE =
            "The open file's name is not sent to a search. Clear the field to search " +
            "or enter a web address."

        /** Routes the editor's clipboard reads through the cabinClipboard listener. */
        const val CLIPBOARD_SCRIPT = """
(() => {
  'use strict';
  const port = globalThis.cabinClipboard;
  const board = globalThis.navigator && navigator.clipboard;
  if (!port || typeof port.postMessage !== 'function' || !board) {
    return;
  }
  const waiting = new Map();
  let last = 0;
  const refusal = () => new DOMException('The clipboard was not given.', 'NotAllowedError');
  port.onmessage = (event) => {
    let reply = null;
    try {
      reply = JSON.parse(event.data);
    } catch (error) {
      return;
    }
    const asked = waiting.get(reply.id);
    if (!asked) {
      return;
    }
    waiting.delete(reply.id);
    if (reply.ok === true && typeof reply.text === 'string') {
      asked.resolve(reply.text);
    } else {
      asked.reject(refusal());
    }
  };
  const ask = () => new Promise((resolve, reject) => {
    const activation = navigator.userActivation;
    if (activation && !activation.isActive) {
      reject(refusal());
      return;
    }
    last += 1;
    waiting.set(last, {resolve, reject});
    port.postMessage(JSON.stringify({id: last, active: true}));
  });
  const item = (text) => ({
    types: ['text/plain'],
    getType: (type) => type === 'text/plain' ? Promise.resolve(new Blob([text], {type: 'text/plain'})) :
        Promise.reject(new DOMException('The clipboard has no such type.', 'NotFoundError')),
  });
  Object.defineProperty(board, 'readText', {configurable: true, value: () => ask()});
  Object.defineProperty(board, 'read', {configurable: true, value: () => ask().then((text) => text ? [item(text)] : [])});
})();
"""

        /** Answers a waiting worksheet consent at most once. */
        fun worksheetWebAnswer(done: CancellableContinuation<Boolean>, result: Boolean) {
            if (done.isActive) done.resume(result)
        }

        /** The engine's agent without the WebView marker and its Version token. */
        fun browserUserAgent(default: String): String = default
            .replace("; wv)", ")")
            .replace(Regex(" Version/\\d+\\.\\d+"), "")

        /** Keep only plain values; objects and deeper arrays become null. */
        fun plain(array: JSONArray, nested: Boolean = true): List<Any?> =
            List(array.length()) { index ->
                when (val value = array.opt(index)) {
                    // Arrays are kept one level deep only: [1, "a", [2, [3]], {}] becomes 1, a,
                    // [2, null] and null.
                    null, JSONObject.NULL -> null
                    is String, is Number, is Boolean -> value
                    is JSONArray -> if (nested) plain(value, false) else null
                    else -> null
                }
            }
    }

    /** Everything a tab must ask of the world at large. */
    interface Owner {
        /**
         * Called only when no WebView is passed to the constructor.
         */
        fun newWebView(isPrivate: Boolean): WebView
        fun makeHost(tab: BrowserTab): TabHost
        val protectionEngine: AdProtection
        fun protectionProfile(isPrivate: Boolean): ProtectionProfile
        /**
         * Null refuses the popup window.
         */
        fun tabForWindow(from: BrowserTab): BrowserTab?
        fun openInNewTab(from: BrowserTab, url: String)
        fun openSafeMeet(from: BrowserTab)
        suspend fun playMovie(from: BrowserTab, ref: String): Map<String, Any?>
        suspend fun sharePage(from: BrowserTab, name: String, width: Double, height: Double): String
        suspend fun printPage(from: BrowserTab, name: String): String
        suspend fun presentPdf(from: BrowserTab, data: ByteArray, name: String, share: Boolean): String
        fun chooseFilesForWebsite(params: WebChromeClient.FileChooserParams, callback: ValueCallback<Array<Uri>>): Boolean
        /**
         * Called after nearly every state change, often several times per load.
         */
        fun tabChanged(tab: BrowserTab)
        fun pageProcessEnded(tab: BrowserTab, crashed: Boolean)
        fun notice(tab: BrowserTab, text: String)
        /**
         * Consulted only for popups without a user gesture.
         */
        val blockPopups: Boolean
        /**
         * Guards interactive page messages, clipboard reads and isInFront.
         */
        val isShowing: Boolean
        fun isSelected(tab: BrowserTab): Boolean
        /**
         * Null makes the clipboard reply ok false.
         */
        fun clipboardText(): String?
        val pages: WebResources
    }
}
