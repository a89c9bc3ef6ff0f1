/*
 * Stand-in for the WebView engine under Robolectric, which has none. Its glue side answers what
 * androidx.webkit asks: the features Cabin checks (web message listeners, document-start scripts,
 * profiles), each WebView's message listeners and document-start scripts, and named profiles with
 * a cookie store each. Its page side loads a document as an engine does, through the WebView's own
 * clients: the main-frame request, the history entry, start, commit, title and finish. It runs no
 * JavaScript, and keeps the scripts it is asked to run: a run posts messages to a listener as a page of a given origin and frame would, and
 * makes a page's requests, and reads what the app answers.
 */
package com.syritor.stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.WeakHashMap
import java.util.concurrent.Callable
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.chromium.support_lib_boundary.util.Features
import org.robolectric.shadow.api.Shadow

object WebViewEngine {
    /** Profiles need a WebView that runs pages in processes of their own. */
    private val features = arrayOf(
        Features.WEB_MESSAGE_LISTENER, Features.DOCUMENT_START_SCRIPT, Features.MULTI_PROFILE, Features.MULTI_PROCESS_QUERY,
    )

    /** One object of the engine's, answering by method name; the rest answer nothing. */
    private fun handler(answers: Map<String, (Array<out Any?>) -> Any?>) = InvocationHandler { _, method, args ->
        answers[method.name]?.invoke(args ?: emptyArray()) ?: when {
            method.name == "getSupportedFeatures" -> features
            method.returnType == Boolean::class.javaPrimitiveType -> false
            else -> null
        }
    }

    private class Listener(val origins: Set<String>, val handler: InvocationHandler)

    private class Page {
        val listeners = LinkedHashMap<String, Listener>()
        val scripts = ArrayList<Pair<String, Set<String>>>()
        var profile = DEFAULT
        val evaluated = ArrayList<String>()
    }

    private const val DEFAULT = "Default"
    private val pages = WeakHashMap<WebView, Page>()
    private val profiles = LinkedHashMap<String, CookieManager>()

    private fun page(view: WebView) = pages.getOrPut(view) { Page() }

    private fun cookies(name: String): CookieManager =
        if (name == DEFAULT) CookieManager.getInstance() else profiles.getOrPut(name) { RoboCookieManager() }

    private fun profile(name: String) = handler(mapOf(
        "getName" to { _ -> name },
        "getCookieManager" to { _ -> cookies(name) },
    ))

    private val profileStore = handler(mapOf(
        "getOrCreateProfile" to { args -> (args[0] as String).also { cookies(it) }.let(::profile) },
        "getProfile" to { args -> (args[0] as String).takeIf { it == DEFAULT || it in profiles }?.let(::profile) },
        "getAllProfileNames" to { _ -> listOf(DEFAULT) + profiles.keys },
        "deleteProfile" to { args ->
            val name = args[0] as String
            check(pages.values.none { it.profile == name }) { "The profile $name is in use." }
            profiles.remove(name) != null
        },
    ))

    private fun provider(view: WebView) = handler(mapOf(
        "addWebMessageListener" to { args ->
            @Suppress("UNCHECKED_CAST")
            page(view).listeners[args[0] as String] = Listener((args[1] as Array<String>).toSet(), args[2] as InvocationHandler)
        },
        "removeWebMessageListener" to { args -> page(view).listeners.remove(args[0] as String) },
        "addDocumentStartJavaScript" to { args ->
            @Suppress("UNCHECKED_CAST")
            val script = args[0] as String to (args[1] as Array<String>).toSet()
            page(view).scripts.add(script)
            handler(mapOf("remove" to { _ -> page(view).scripts.remove(script) }))
        },
        "setProfile" to { args -> cookies(args[0] as String).also { page(view).profile = args[0] as String } },
        "getProfile" to { _ -> profile(page(view).profile) },
    ))

    /** What androidx.webkit's glue communicator takes from SupportLibReflectionUtil. */
    val factory: InvocationHandler = handler(mapOf(
        "createWebView" to { args -> provider(args[0] as WebView) },
        "getProfileStore" to { _ -> profileStore },
        "getStatics" to { _ -> handler(mapOf("isMultiProcessEnabled" to { _ -> true })) },
    ))

    /** The names of the message listeners the WebView has. */
    fun listeners(view: WebView): Set<String> = page(view).listeners.keys

    /** The document-start scripts of the WebView, each with the origins it runs for. */
    fun scripts(view: WebView): List<Pair<String, Set<String>>> = page(view).scripts

    /**
     * Posts [data] to the listener [name] as a frame of [origin] does. The listener hears it only
     * where its origin rules allow that origin. What the app posts back, now or later, is added
     * to the list returned.
     */
    fun post(view: WebView, name: String, origin: String, data: String, mainFrame: Boolean = true): List<String> {
        val replies = ArrayList<String>()
        val listener = page(view).listeners[name] ?: return replies
        if (origin !in listener.origins && "*" !in listener.origins) return replies
        val message = handler(mapOf("getData" to { _ -> data }, "getPorts" to { _ -> emptyArray<InvocationHandler>() }))
        var peer: Any? = null
        val reply = handler(mapOf(
            "postMessage" to { args -> replies.add(args[0] as String) },
            "getOrCreatePeer" to { args -> peer ?: (args[0] as Callable<*>).call().also { peer = it } },
        ))
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface::class.java, listener.handler)!!
            .onPostMessage(view, message, Uri.parse(origin), mainFrame, reply)
        return replies
    }

    /** A request of the page's, as the engine hands it to the WebView's client. */
    class Request(
        private val url: Uri,
        private val mainFrame: Boolean,
        private val headers: Map<String, String> = emptyMap(),
        private val method: String = "GET",
        private val gesture: Boolean = false,
        private val redirect: Boolean = false,
    ) : WebResourceRequest {
        override fun getUrl() = url
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = redirect
        override fun hasGesture() = gesture
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }

    /** A subresource the page asks for, with the Sec-Fetch-Dest header a browser sends. */
    fun request(view: WebView, url: String, destination: String? = null, method: String = "GET"): WebResourceResponse? =
        view.webViewClient.shouldInterceptRequest(
            view,
            Request(Uri.parse(url), false, destination?.let { mapOf("Sec-Fetch-Dest" to it) }.orEmpty(), method),
        )

    /** A navigation the page starts, as a link or a script does: the client may take it over. */
    fun navigate(view: WebView, url: String, gesture: Boolean = true): Boolean {
        if (view.webViewClient.shouldOverrideUrlLoading(view, Request(Uri.parse(url), true, gesture = gesture))) return false
        view.loadUrl(url)
        return true
    }

    /** The scripts the app asked the WebView to run, oldest first. */
    fun evaluated(view: WebView): MutableList<String> = page(view).evaluated

    /** A destroyed WebView leaves its profile free. */
    fun destroyed(view: WebView) {
        pages.remove(view)
    }

    /**
     * Loads a document as the engine does, after the caller returns: the main-frame request, a
     * new history entry (not for a reload or a move in the history), start, commit, the title the
     * document names, and finish.
     */
    fun load(view: WebView, url: String, anew: Boolean = true, reload: Boolean = false) {
        Handler(Looper.getMainLooper()).post {
            val client = view.webViewClient
            val chrome = view.webChromeClient
            val response = client.shouldInterceptRequest(view, Request(Uri.parse(url), true))
            if (anew) Shadow.extract<EngineWebView>(view).pushEntryToHistory(url)
            client.onPageStarted(view, url, null)
            client.onPageCommitVisible(view, url)
            chrome?.onProgressChanged(view, 100)
            val html = response?.takeIf { it.mimeType == "text/html" }?.data?.readBytes()?.decodeToString()
            Regex("<title>([^<]*)</title>").find(html.orEmpty())?.let { chrome?.onReceivedTitle(view, it.groupValues[1]) }
            client.onPageFinished(view, url)
            client.doUpdateVisitedHistory(view, url, reload)
        }
    }
}
