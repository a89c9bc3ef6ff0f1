/*
 * Reports the first open of a new copy once, with its install referrer and the device. It runs
 * beside Measurement on the same stored values, mode, country lookup and poster, and keeps its
 * one state in a KeyValues slot: pending until the collector takes or refuses the report, done
 * once taken, and none for good once daily use is turned off or the copy had data already.
 */
package com.syritor.core

import org.json.JSONObject

/** The first-open click report. */
class ClickFirstOpen(
    val mode: MeasurementMode,
    /** Whether this build reports first opens at all. */
    private val enabled: Boolean,
    private val stored: KeyValues,
    hadData: Boolean,
    private val endpoint: String = COLLECTOR,
    private val post: (url: String, body: String) -> MeasurementAnswer?,
    private val country: () -> String?,
    private val referrer: () -> InstallReferrer?,
    private val device: () -> ReportedDevice,
    private val versionCode: Int,
    private val dailyUse: () -> Boolean,
) {
    init {
        // An earlier decision is kept; a copy that had data has no first open to report.
        if (enabled && mode != MeasurementMode.OFF && stored.text(STATE) == null) {
            stored.setText(STATE, if (hadData) NONE else PENDING)
        }
    }

    /** One real use: sends the report while it is pending, for `us` only, as Measurement does. */
    fun realUse() {
        if (!enabled || mode == MeasurementMode.OFF || stored.text(STATE) != PENDING) return
        if (!dailyUse()) return stop()
        // An unknown country waits for the next real use; any other than us ends the report.
        when (country() ?: return) {
            "us" -> Unit
            else -> return stop()
        }
        val answer = post(endpoint, body(referrer(), device(), versionCode, mode))
        // Turned off while the report was out: the answer no longer counts.
        if (stored.text(STATE) != PENDING) return
        when (answer?.status) {
            200 -> stored.setText(STATE, DONE)
            400 -> stop()
            // Unreachable or any other answer: kept for the next real use.
            else -> Unit
        }
    }

    /** Stops the report for good, unless it was already sent. */
    fun stop() {
        if (stored.text(STATE) != DONE) stored.setText(STATE, NONE)
    }

    companion object {
        const val COLLECTOR = "https://collector.example/measure/v1/first-open"

        /** The slot holding PENDING, DONE or NONE. */
        const val STATE = "cabin.measurement.click_first_open"
        const val PENDING = "PENDING"
        const val DONE = "DONE"
        const val NONE = "NONE"

        /** The report: the referrer and its times when Play gave one, the device and the build. */
        fun body(referrer: InstallReferrer?, device: ReportedDevice, versionCode: Int, mode: MeasurementMode): String =
            JSONObject()
                .put("referrer", referrer?.referrer ?: JSONObject.NULL)
                .put("clickSeconds", referrer?.clickSeconds ?: JSONObject.NULL)
                .put("installSeconds", referrer?.installSeconds ?: JSONObject.NULL)
                .put("appVersion", device.appVersion)
                .put("versionCode", versionCode)
                .put("osVersion", device.osVersion)
                .put("model", device.model)
                .put("build", device.build)
                .put("language", device.language)
                .put("region", device.region)
                .put("target", "android")
                .put("traffic", if (mode == MeasurementMode.LIVE) "live" else "test")
                .toString()
    }
}
