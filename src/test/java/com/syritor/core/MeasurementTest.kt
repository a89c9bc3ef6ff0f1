/*
 * Drives Measurement and ClickFirstOpen with a clock the test moves by hand, an in-memory key
 * store, a poster that records each JSON body and returns a settable answer, and a settable
 * country. Each test calls realUse or sendDays in a chosen order. It then checks the posted
 * bodies, the days still waiting in memory and the stored first-open state. JUnit builds a fresh
 * instance for every test, so these fields start over each time.
 */
package com.syritor.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MeasurementTest {
    /**
     * One day in milliseconds, so each `now += day` moves the clock by exactly one day.
     */
    private val day = 24 * 60 * 60_000L
    private var now = 20_000 * day
    private val memory = Memory()
    private val posts = ArrayList<JSONObject>()
    /**
     * By default the collector takes nothing and refuses nothing, so a send keeps every day
     * waiting; null makes the poster return no answer.
     */
    private var answer: MeasurementAnswer? = MeasurementAnswer(200, """{"taken":[],"refused":[]}""")
    private var country: String? = null
    /**
     * Records the last open or close call, so the test can see the first-open window being opened
     * and shut.
     */
    private val reporter = object : FirstOpenReporter {
        var state = "closed"
        override val configured = true
        override fun open() { state = "open" }
        override fun close() { state = "closed" }
    }

    /**
     * Every instance shares the same memory, so a later Measurement sees what an earlier one
     * stored; the 41 comes back as the first entry of the posted releases.
     */
    private fun measurement(mode: MeasurementMode = MeasurementMode.LIVE, hadData: Boolean = false) = Measurement(
        mode, memory, hadData, "collector", { now }, { _, body -> posts.add(JSONObject(body)); answer }, { country }, reporter, 41,
    )

    /**
     * The waiting days are kept as one comma-joined string under Measurement.DAYS; an absent key
     * reads as an empty list.
     */
    private fun waiting() = memory.text(Measurement.DAYS)?.split(",") ?: emptyList()

    @Test
    fun daysAreKeptUntilTheCollectorAnswersForThem() {
        val measurement = measurement()
        measurement.realUse()
        val first = Measurement.day(now)
        now += day
        // A second use on the same day adds nothing, so one day is kept per day rather than per
        // use.
        measurement.realUse()
        measurement.realUse()
        assertEquals(listOf(first, Measurement.day(now)), waiting())
        // The post carries both days, but only the day the collector took leaves the waiting list.
        answer = MeasurementAnswer(200, """{"taken":["$first"],"refused":[]}""")
        measurement.sendDays()
        assertEquals(listOf(first, Measurement.day(now)), posts.single().getJSONArray("days").let { a -> List(a.length()) { a.getString(it) } })
        assertEquals(41, posts.single().getJSONArray("releases").getInt(0))
        assertEquals("live", posts.single().getString("traffic"))
        assertEquals(listOf(Measurement.day(now)), waiting())
        // With no answer, the first of these sends posts and the second does not, so a failed send
        // holds off its retry.
        answer = null
        measurement.sendDays()
        measurement.sendDays()
        assertEquals(2, posts.size)
        // Once FIRST_RETRY has passed, a send goes out again, and a 400 answer clears every
        // waiting day.
        now += Measurement.FIRST_RETRY
        answer = MeasurementAnswer(400, "")
        measurement.sendDays()
        assertEquals(emptyList<String>(), waiting())
        // Forty days on, a use is followed by turning dailyUse off; INSTALL and the waiting days
        // are then gone, and a later use does not bring INSTALL back.
        now += 40 * day
        measurement.realUse()
        measurement.dailyUse = false
        assertNull(memory.text(Measurement.INSTALL))
        assertEquals(emptyList<String>(), waiting())
        measurement.realUse()
        assertNull(memory.text(Measurement.INSTALL))
    }

    @Test
    fun theFirstOpenWindowOpensForUsOnlyAndShutsAfterAnHour() {
        // In TEST mode the state stays PENDING while no country is known; once the country reads
        // us, the window opens and the reporter is opened.
        val measurement = measurement(MeasurementMode.TEST)
        measurement.realUse()
        assertEquals(Measurement.FirstOpen.PENDING, measurement.firstOpen)
        country = "us"
        measurement.realUse()
        assertEquals(Measurement.FirstOpen.OPEN, measurement.firstOpen)
        assertEquals("open", reporter.state)
        // After REPORTING_WINDOW, the next use marks the state DONE and closes the reporter.
        now += Measurement.REPORTING_WINDOW
        measurement.realUse()
        assertEquals(Measurement.FirstOpen.DONE, measurement.firstOpen)
        assertEquals("closed", reporter.state)
        // A LIVE instance over the same memory reads NONE even though DONE is stored.
        assertEquals(Measurement.FirstOpen.NONE, measurement(MeasurementMode.LIVE).firstOpen)
        // With memory cleared, a country other than us settles the state as NONE and stores that
        // name under FIRST_OPEN.
        memory.values.clear()
        country = "ca"
        measurement(MeasurementMode.TEST).realUse()
        assertEquals(Measurement.FirstOpen.NONE.name, memory.text(Measurement.FIRST_OPEN))
        // If no country ever arrives, a use more than GIVE_UP_FIRST_OPEN after the first one gives
        // up and sets NONE.
        memory.values.clear()
        country = null
        val pending = measurement(MeasurementMode.TEST)
        pending.realUse()
        now += Measurement.GIVE_UP_FIRST_OPEN + 1
        pending.realUse()
        assertEquals(Measurement.FirstOpen.NONE, pending.firstOpen)
    }

    @Test
    fun rulesForCountriesModesAndStoredBuilds() {
        // country trims and lowercases, and a non-blank second argument wins; blanks on both sides
        // give null.
        assertEquals("us", Measurement.country(" US ", null))
        assertEquals("ca", Measurement.country("us", "CA"))
        assertNull(Measurement.country("", " "))
        // A true flag gives TEST even for live, while an unknown name without the flag gives OFF.
        assertEquals(MeasurementMode.TEST, Measurement.mode("live", true))
        assertEquals(MeasurementMode.OFF, Measurement.mode("other", false))
        // Only pairs with both a name and a nonzero number survive: b has no value, c is zero and
        // =3 has no name.
        assertEquals(mapOf("a" to 5), Measurement.releases("a=5,b,c=0,=3"))
        // At this clock, the repeated day collapses to one entry and the 2019-11-01 day is
        // dropped.
        assertEquals(listOf("2020-01-02"), Measurement.waiting(listOf("2020-01-02", "2019-11-01", "2020-01-02"), 18_290 * day))
    }

    @Test
    fun theClickReportIsSentOnceKeptOnFailureAndStoppedForGood() {
        // dailyUse is read through a lambda, so flipping it between calls changes what the same
        // ClickFirstOpen sees.
        var dailyUse = true
        val device = ReportedDevice("1.0.12", "15", "Pixel", "AP1", "en", "US")
        fun click(enabled: Boolean = true, hadData: Boolean = false) = ClickFirstOpen(
            MeasurementMode.LIVE, enabled, memory, hadData, "clicks", { _, body -> posts.add(JSONObject(body)); answer },
            { country }, { InstallReferrer("utm_source=x", 10, 20) }, { device }, 40, { dailyUse },
        )
        country = "us"
        // When disabled, the report posts nothing even though the country is us.
        click(enabled = false).realUse()
        assertEquals(0, posts.size)
        // The null answer fails the first post; the next use retries and succeeds, and a third use
        // posts nothing because STATE is DONE.
        val report = click()
        answer = null
        report.realUse()
        answer = MeasurementAnswer(200, "{}")
        report.realUse()
        report.realUse()
        assertEquals(2, posts.size)
        // The posted body carries the install referrer and the device model.
        assertEquals("utm_source=x", posts.last().getString("referrer"))
        assertEquals("Pixel", posts.last().getString("model"))
        assertEquals(ClickFirstOpen.DONE, memory.text(ClickFirstOpen.STATE))
        // With memory cleared, hadData true skips the report altogether.
        memory.values.clear()
        click(hadData = true).realUse()
        assertEquals(2, posts.size)
        // Turning dailyUse off before a use sets STATE to NONE, and turning it back on sends
        // nothing more.
        memory.values.clear()
        val stopped = click()
        dailyUse = false
        stopped.realUse()
        dailyUse = true
        stopped.realUse()
        assertEquals(2, posts.size)
        assertEquals(ClickFirstOpen.NONE, memory.text(ClickFirstOpen.STATE))
    }
}
