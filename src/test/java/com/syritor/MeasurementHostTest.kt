/*
 * Runs MeasurementHost against a local Collector with a QA setup: country us, a new copy, a day
 * offset of -2, and a first-open reporter that is not configured. One real use followed by
 * sendDays should deliver the shifted day under the install id and clear the stored days. Turning
 * daily use off clears the install id once its callback has run.
 */
package com.syritor

import org.robolectric.RuntimeEnvironment
import com.syritor.core.FirstOpenReporter
import com.syritor.core.Measurement
import com.syritor.stubs.Collector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeasurementHostTest {
    @Test
    fun theHeartbeatReachesTheCollectorItIsPointedAt() = Collector().use { collector ->
        val context = RuntimeEnvironment.getApplication()
        val stored = Preferences(context.getSharedPreferences("cabin", 0))
        val reporter = object : FirstOpenReporter {
            override val configured = false
            override fun open() = Unit
            override fun close() = Unit
        }
        val host = MeasurementHost(context, stored, true, MeasurementQa(collector.endpoint, "us", reporter, newCopy = true, dayOffset = -2))
        host.measurement.realUse()
        host.measurement.sendDays()
        // Two days of 86,400,000 ms back, which matches dayOffset -2.
        val day = Measurement.day(System.currentTimeMillis() - 2 * 86_400_000L)
        assertEquals(mapOf(stored.text(Measurement.INSTALL) to setOf(day)), collector.days)
        assertNull(stored.text(Measurement.DAYS))
        var stopped = false
        host.setDailyUse(false) { stopped = true }
        // The callback sets stopped, and the test polls every 10 ms until it does.
        while (!stopped) Thread.sleep(10)
        assertNull(stored.text(Measurement.INSTALL))
    }
}
