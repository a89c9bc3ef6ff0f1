/*
 * Stand-in for the phone that hosts Cabin: it starts the app under Robolectric as a launcher
 * would, with the stand-ins of stubs/ behind it. MainActivity is created, started and resumed
 * through Robolectric's activity controller, measurement points at a collector on this machine,
 * and a web address or a file's content reference given as -Dcabin.open is handed over as the
 * system hands it (ACTION_VIEW); a path of this machine becomes the content reference of the
 * Documents stand-in. Then it writes a picture of the window to target/cabin.png and
 * prints the views on screen. It is the host's part, not a test.
 */
package com.syritor.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syritor.MainActivity
import com.syritor.MeasurementQa
import com.syritor.AnalyticsFirstOpen
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartCabin {
    @Test
    fun start(): Unit = Collector().use { collector ->
        val application = RuntimeEnvironment.getApplication()
        MainActivity.measurementQa = MeasurementQa(collector.endpoint, null, AnalyticsFirstOpen(application), newCopy = false)
        Robolectric.setupContentProvider(Documents::class.java, Documents.AUTHORITY)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        System.getProperty("cabin.open")?.takeIf { it.isNotBlank() }?.let { address ->
            val file = File(address)
            val uri = if (file.isFile) Documents.uri(file.absoluteFile) else Uri.parse(address)
            controller.newIntent(Intent(Intent.ACTION_VIEW, uri))
        }
        // What was handed over opens as the phone opens it, off the main thread and back.
        for (wait in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.tabs.all { it.committedPage != null || it.protectionPage != null }) break
            Thread.sleep(10)
        }
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/cabin.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Cabin is showing (${root.width} × ${root.height}); its window is in ${file.absolutePath}")
        print(root, "")
        println("Tabs: " + activity.tabs.joinToString { "${it.label.title} (${it.committedPage ?: it.webView.url})" })
        controller.pause().stop().destroy()
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val words = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" }.orEmpty()
        val about = view.contentDescription?.let { " [$it]" }.orEmpty()
        val url = (view as? android.webkit.WebView)?.url?.let { " $it" }.orEmpty()
        println("$indent${view.javaClass.simpleName}$words$about$url")
        if (view is ViewGroup) for (index in 0 until view.childCount) print(view.getChildAt(index), "$indent  ")
    }
}
