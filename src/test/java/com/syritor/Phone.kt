package com.syritor

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.syritor.core.InternalPage
import com.syritor.stubs.Collector
import com.syritor.stubs.Documents
import com.syritor.stubs.WebViewEngine
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Cabin started as the phone starts it; what a run does as the user, the pages and the system. */
class Phone(intent: Intent? = null) {
    init {
        Robolectric.setupContentProvider(Documents::class.java, Documents.AUTHORITY)
        MainActivity.measurementQa = qa
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity = controller.get()
    val tab: BrowserTab get() = activity.selected!!
    val folder: File = Files.createTempDirectory("files").toFile()

    /** Runs the main looper until [done] holds, letting background work finish meanwhile. */
    fun <T : Any> await(done: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            done()?.let { return it }
            Thread.sleep(10)
        }
        fail("It did not happen in time.")
        throw AssertionError()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A file of this machine, as the system's document provider offers it. */
    fun file(name: String, data: ByteArray): String = Documents.uri(File(folder, name).apply { writeBytes(data) }).toString()

    fun fileBytes(ref: String) = File(android.net.Uri.parse(ref).path!!).readBytes()

    /** Posts a call of the page the tab shows, as the page's script does, and awaits its answer. */
    fun call(message: String, vararg args: Any?, active: Boolean = true, tab: BrowserTab = this.tab): JSONObject {
        val replies = send(message, "call", *args, active = active, tab = tab)
        return await { replies.firstOrNull() }.let { JSONObject(it).getJSONObject("value") }
    }

    /** A call that opens the system picker, which the user answers with [ref], or cancels. */
    fun callPicking(ref: String?, message: String, vararg args: Any?): JSONObject {
        val replies = send(message, "call", *args)
        pick(ref)
        return JSONObject(await { replies.firstOrNull() }).getJSONObject("value")
    }

    /** Posts a message of the page the tab shows, and answers what the app posts back. */
    fun send(message: String, vararg args: Any?, active: Boolean = true, tab: BrowserTab = this.tab): List<String> {
        val page = await { tab.committedPage }
        val body = JSONObject().put("message", message).put("args", JSONArray(args.toList())).put("active", active)
        return WebViewEngine.post(tab.webView, "cabinHost", page.origin, body.toString())
    }

    /** Shows [page] with [query] in the tab, as its own load does, and awaits its commit. */
    fun show(page: InternalPage, query: String? = null, tab: BrowserTab = this.tab) {
        tab.showInternalPage(page, query)
        await { (tab.committedPage == page && tab.webView.url?.contains(query.orEmpty()) == true).takeIf { it } }
    }

    /** Answers the system picker the app opened: Files rather than the photo library, then [ref]. */
    fun pick(ref: String?) {
        val shadow = shadowOf(activity)
        await { shadow.peekNextStartedActivityForResult() ?: ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            shadowOf(it).clickOnItem(1)
            idle()
        }
        val request = await { shadow.nextStartedActivityForResult }
        shadow.receiveResult(request.intent, if (ref == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, ref?.let { Intent().setData(android.net.Uri.parse(it)) })
    }

    companion object {
        /** Measurement of every run goes to the collector on this machine. */
        private val qa by lazy {
            MeasurementQa(Collector().endpoint, null, AnalyticsFirstOpen(RuntimeEnvironment.getApplication()), newCopy = false)
        }
    }
}
