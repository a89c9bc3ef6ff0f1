/*
 * Tracks real app use and first-open click reporting. It builds a Measurement and a ClickFirstOpen
 * that share the same stored key-values, mode, country lookup and HTTP poster. One scheduled
 * worker runs all timed steps: ten seconds in front records real use, arms the first-open shutdown
 * and schedules a randomized send of days. Leaving the front cancels the pending use and send,
 * while daily-use changes and early stops also run on the worker before calling back.
 */
package com.syritor

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.syritor.core.ClickFirstOpen
import com.syritor.core.KeyValues
import com.syritor.core.Measurement
import com.syritor.core.MeasurementAnswer
import com.syritor.core.MeasurementMode
import com.syritor.core.ReportedDevice
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Owns the measurement and first-open click clocks.
 *
 * State changes run on one background worker so the main thread only records lifecycle edges.
 */
class MeasurementHost(context: Context, stored: KeyValues, hadData: Boolean, qa: MeasurementQa?) {
    /**
     * A single thread means scheduled tasks never overlap, so measurement and click calls made
     * from them run one at a time.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "cabin-measurement").apply { isDaemon = true }
    }

    val measurement: Measurement
    val click: ClickFirstOpen

    @Volatile
    private var use: ScheduledFuture<*>? = null

    /**
     * Written on the worker but cancelled from whatever thread calls leftTheFront, so volatile
     * makes the new future visible there.
     */
    @Volatile
    private var send: ScheduledFuture<*>? = null
    private var shut: ScheduledFuture<*>? = null

    init {
        val application = context.applicationContext
        val mode = Measurement.mode(BuildConfig.MEASUREMENT_TRAFFIC, BuildConfig.DEBUG)
        // The QA overrides, where given: a new copy, a clock moved by whole days, a fixed country,
        // a reporter, a collector and an install referrer.
        val existing = hadData && qa?.newCopy != true
        val country = { if (qa != null) qa.country else country(application) }

        measurement = Measurement(
            mode = mode,
            stored = stored,
            hadData = existing,
            endpoint = qa?.endpoint ?: Measurement.COLLECTOR,
            clock = { System.currentTimeMillis() + (qa?.dayOffset ?: 0) * 86_400_000L },
            post = Companion::post,
            country = country,
            reporter = qa?.reporter ?: AnalyticsFirstOpen(application),
            release = BuildConfig.VERSION_CODE,
        )

        click = ClickFirstOpen(
            mode,
            BuildConfig.MEASUREMENT_CLICK_FIRST_OPEN,
            stored,
            existing,
            endpoint = qa?.endpoint ?: ClickFirstOpen.COLLECTOR,
            post = Companion::post,
            country = country,
            referrer = qa?.referrer ?: { PlayReferrer.read(application) },
            device = { device() },
            versionCode = BuildConfig.VERSION_CODE,
            dailyUse = { measurement.dailyUse },
        )

        // Runs on the constructing thread before anything is scheduled; watchTheHour then arms a
        // check for whatever wait remains.
        measurement.shutWhenDue()
        watchTheHour()
    }

    /** One schedule shuts the first open when it is due. */
    private fun watchTheHour() {
        // A null wait means there is nothing to shut; a non-null shut keeps it to one schedule.
        // The extra second lets the check run after the deadline, so a 5000 ms wait runs at 6000
        // ms.
        val wait = measurement.firstOpenShutsIn() ?: return
        if (shut != null) return

        shut = worker.schedule({ measurement.shutWhenDue() }, wait + 1000, TimeUnit.MILLISECONDS)
    }

    fun cameToFront() {
        // The non-null guard stops repeated calls from stacking timers, and use stays set after it
        // fires until leftTheFront clears it.
        if (measurement.mode == MeasurementMode.OFF || use != null) return
        // Ten seconds in front count as real use; leaving the front cancels it.
        use = worker.schedule({
            measurement.realUse()
            watchTheHour()
            click.realUse()
            // The upper bound is exclusive, so the send waits between 10 and 30 seconds inclusive.
            // Under the lock of leftTheFront, so a task that is running as the app leaves the front
            // schedules no send.
            synchronized(this) {
                if (use != null) send = worker.schedule(measurement::sendDays, Random.nextLong(10_000, 30_001), TimeUnit.MILLISECONDS)
            }
        }, Measurement.USE_MILLIS, TimeUnit.MILLISECONDS)
    }

    /** Cancels the pending use and send schedules. */
    fun leftTheFront() = synchronized(this) {
        // cancel(false) does not interrupt a task already running; clearing both fields lets the
        // next cameToFront schedule again.
        use?.cancel(false)
        send?.cancel(false)
        use = null
        send = null
    }

    fun setDailyUse(on: Boolean, then: () -> Unit = {}) {
        worker.execute {
            measurement.dailyUse = on
            // Turning daily use off also stops click reporting; then runs on the worker after
            // both.
            if (!on) click.stop()
            then()
        }
    }

    /** Ends the open early. */
    fun stopFirstOpen(then: () -> Unit) {
        // Clearing shut lets a later watchTheHour schedule a fresh check.
        worker.execute { measurement.stopFirstOpen(); shut?.cancel(false); shut = null; then() }
    }

    companion object {
        /**
         * Counts the app as having prior data if it was stored before, was updated since install
         * (differing times), or has a WebView data directory.
         */
        fun appHadData(context: Context, storedBefore: Boolean): Boolean {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            return storedBefore ||
                info.firstInstallTime != info.lastUpdateTime ||
                File(context.dataDir, "app_webview").exists()
        }

        fun device(): ReportedDevice {
            val locale = Locale.getDefault()
            return ReportedDevice(
                appVersion = BuildConfig.VERSION_NAME,
                osVersion = Build.VERSION.RELEASE.orEmpty(),
                model = Build.MODEL.orEmpty(),
                build = Build.ID.orEmpty(),
                language = locale.language,
                region = locale.country,
            )
        }

        fun country(context: Context): String? {
            // A missing telephony service passes both ISO values as null.
            val manager = context.getSystemService(TelephonyManager::class.java)
            return Measurement.country(manager?.simCountryIso, manager?.networkCountryIso)
        }

        /**
         * Any exception, such as a bad URL, timeout or network failure, yields null. Otherwise the
         * answer holds the status and body, read from the error stream for non-2xx codes, and an
         * absent stream gives an empty body. Redirects are not followed, so a 3xx comes back as
         * its own status.
         */
        fun post(url: String, body: String): MeasurementAnswer? = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 20_000
                connection.readTimeout = 20_000
                connection.useCaches = false
                connection.instanceFollowRedirects = false
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("User-Agent", "Cabin")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Accept-Language", "en")
                connection.outputStream.use { it.write(body.toByteArray()) }
                val status = connection.responseCode
                val answer = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.use { it.readBytes().decodeToString() }.orEmpty()
                MeasurementAnswer(status, answer)
            } finally {
                // Runs even when writing or reading throws, before the outer catch turns the
                // failure into null.
                connection.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }
}
