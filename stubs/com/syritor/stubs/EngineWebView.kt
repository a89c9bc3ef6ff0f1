/*
 * Stand-in for the WebView's engine side under Robolectric: Robolectric's own WebView shadow,
 * which records loads and history, with the engine's WebViewEngine behind it. The WebView class
 * loader it answers is where androidx.webkit finds the support-library glue; loads, reloads and
 * moves in the history go through the page's clients; and a page printed is a one-page PDF that
 * names the page, for the page is not rendered.
 */
package com.syritor.stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.FileOutputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class EngineWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        WebViewEngine.load(view, url)
    }

    @Implementation
    override fun reload() {
        super.reload()
        view.url?.let { WebViewEngine.load(view, it, anew = false, reload = true) }
    }

    @Implementation
    override fun goBack() {
        val moves = canGoBack()
        super.goBack()
        if (moves) view.url?.let { WebViewEngine.load(view, it, anew = false) }
    }

    @Implementation
    override fun goForward() {
        val moves = canGoForward()
        super.goForward()
        if (moves) view.url?.let { WebViewEngine.load(view, it, anew = false) }
    }

    /** Scripts are recorded, as the engine was asked to run them, and not run. */
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        WebViewEngine.evaluated(view).add(script)
    }

    @Implementation
    override fun destroy() {
        super.destroy()
        WebViewEngine.destroyed(view)
    }

    @Implementation
    fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter {
        val address = view.url.orEmpty()
        return object : PrintDocumentAdapter() {
            override fun onLayout(
                old: PrintAttributes?,
                attributes: PrintAttributes,
                cancel: CancellationSignal?,
                callback: LayoutResultCallback,
                extras: Bundle?,
            ) = callback.onLayoutFinished(PrintDocumentInfo.Builder(name).setPageCount(1).build(), true)

            override fun onWrite(
                pages: Array<out PageRange>,
                destination: ParcelFileDescriptor,
                cancel: CancellationSignal?,
                callback: WriteResultCallback,
            ) = try {
                FileOutputStream(destination.fileDescriptor).write(PdfEngine.onePage(address))
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (error: IOException) {
                callback.onWriteFailed(error.message)
            }
        }
    }

    companion object {
        /** Where androidx.webkit looks for the engine's glue: the sandbox, which holds the stand-in. */
        @JvmStatic
        @Implementation
        fun getWebViewClassLoader(): ClassLoader = EngineWebView::class.java.classLoader!!
    }
}
