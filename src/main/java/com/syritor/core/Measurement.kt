/*
 * Tracks anonymous daily use and a one-time first-open report window, keeping all lasting state in
 * string slots of the KeyValues seam. realUse drives both paths: it moves the first-open state
 * (PENDING to OPEN or NONE, OPEN to DONE) and records today's UTC day with its build. sendDays
 * later posts the waiting days with the install number, and the answer code decides which days are
 * forgotten and how long to pause. The retry pause lives only in memory, while days, install
 * number and first-open state persist. Turning dailyUse off clears the install number and every
 * kept day.
 */
package com.syritor.core

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Measurement Engine -- counts working installs and nothing else.
 *
 * What it does:
 *  - keeps one random anonymous number (`install`) and the list of
 *    days the app was really used;
 *  - sends those days as a heartbeat to the collector;
 *  - runs a first-open report window, in test mode and for `us`
 *    only;
 *  - reports the released build with each heartbeat day.
 *
 * The collector's answer decides what is forgotten: 200 forgets the
 * days it names as taken or refused, 400 forgets the sent days, and
 * anything else keeps them and waits longer before the next try.
 *
 * Everything is storage slots through a seam, so this runs without
 * Android.
 */
class Measurement(
    val mode: MeasurementMode,
    /** The storage seam. */
    private val stored: KeyValues,
    /** True when existing app data was found. */
    hadData: Boolean,
    private val endpoint: String = COLLECTOR,
    private val clock: () -> Long = System::currentTimeMillis,
    /** The delivery seam: posts the body and reports what came back. */
    private val post: (url: String, body: String) -> MeasurementAnswer?,
    /**
     * The home-country seam: `us`, another country, or null when it
     * is not known yet. The first-open measurement runs `us` only.
     */
    private val country: () -> String?,
    /** Opens and closes the first-open report window. */
    private val reporter: FirstOpenReporter,
    /** The OS build shipped here, or null. */
    release: Int? = null,
) {
    /** The OS build shipped here: kept only when it lies in 1..999999. */
    val release: Int? = release?.takeIf { it in 1..999999 }

    /** Where the first-open test run stands: the outcome is the proof. */
    enum class FirstOpen {
        /**
         * PENDING waits for a known country, OPEN means the reporter window is running, DONE means
         * it ran to its end, and NONE means it will not run or was stopped.
         */
        PENDING, OPEN, DONE, NONE
    }

    /**
     * Earliest clock time for the next post after a failure; it is held in memory only, so a fresh
     * instance may send at once.
     */
    private var retryAfter = 0L
    /**
     * The pause to apply on the next failure, doubling from FIRST_RETRY up to LONGEST_RETRY.
     */
    private var retryStep = FIRST_RETRY

    /** The first-open test only runs in test mode. */
    private val reportsFirstOpen = mode == MeasurementMode.TEST

    init {
        // An earlier decision is kept; existing app data means there is no first open to report.
        if (reportsFirstOpen && stored.text(FIRST_OPEN) == null) {
            stored.setText(FIRST_OPEN, (if (hadData) FirstOpen.NONE else FirstOpen.PENDING).name)
        }
    }

    /** Where the first-open test run stands. Always [FirstOpen.NONE] where the test does no work. */
    val firstOpen: FirstOpen
        get() = if (reportsFirstOpen) {
            // Any stored text that names no state, including an absent slot, reads as NONE.
            FirstOpen.entries.find { it.name == stored.text(FIRST_OPEN) } ?: FirstOpen.NONE
        } else {
            FirstOpen.NONE
        }

    /** Whether daily-use heartbeats send -- settings, default on. "Off" forgets the id and all days kept so far. */
    var dailyUse: Boolean
        get() = stored.text(DAILY_USE) != "off"
        set(on) {
            // Writing null for on leaves the slot absent, which the getter also reads as on.
            stored.setText(DAILY_USE, if (on) null else "off")
            if (!on) {
                // Clearing LAST_DAY too means the next real use after turning back on records that
                // day again under a fresh install number.
                for (key in listOf(INSTALL, DAYS, RELEASES, LAST_DAY)) stored.setText(key, null)
            }
        }

    /**
     * The slot is comma-joined; empty pieces are dropped, so an absent or empty slot gives no
     * days.
     */
    private val days: List<String>
        get() = stored.text(DAYS)?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()

    /** Day -> OS build, one slot beside [DAYS]. */
    private val releases: Map<String, Int>
        get() = Companion.releases(stored.text(RELEASES))

    // Stores the days, and the builds of only those days.
    private fun keep(days: List<String>, releases: Map<String, Int> = this.releases) {
        // An empty list clears the slot rather than storing an empty string.
        stored.setText(DAYS, days.ifEmpty { null }?.joinToString(","))
        // Builds for days no longer kept are pruned so the two slots stay aligned: days [a] with
        // builds {a=3, b=4} stores only a=3.
        val kept = releases.filter { it.key in days }
        stored.setText(
            RELEASES,
            if (kept.isEmpty()) {
                null
            } else {
                // Sorted by day so the same map always writes the same text.
                kept.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }
            },
        )
    }

    /** One real-use event: decides the first-open window and notes today's daily-use day. */
    fun realUse() {
        // OFF does nothing at all, not even the first-open step.
        if (mode == MeasurementMode.OFF) return
        decideFirstOpen()
        noteToday()
    }

    // First-open measurement, test mode only. While the report window is open,
    // each real use checks whether it is due to shut.
    private fun decideFirstOpen() {
        val now = clock()
        when (firstOpen) {
            FirstOpen.PENDING -> {
                // Without a configured reporter there is no window to open, so the test settles
                // straight to NONE.
                if (!reporter.configured) {
                    settle(FirstOpen.NONE)
                    return
                }
                // The first pending use starts the give-up clock; later pending uses keep that
                // earliest time.
                if (stored.text(FIRST_USE) == null) stored.setText(FIRST_USE, now.toString())
                when (country()) {
                    "us" -> {
                        stored.setText(FIRST_OPEN, FirstOpen.OPEN.name)
                        // The time is reset to now so the one-hour window counts from the moment
                        // it opens, not from the first pending use.
                        stored.setText(FIRST_USE, now.toString())
                        reporter.open()
                    }
                    null -> {
                        // Country still unknown: give up only once more than two days have passed
                        // since the first pending use; until then the state stays PENDING and is
                        // checked again on the next real use.
                        val firstUse = stored.text(FIRST_USE)?.toLongOrNull() ?: now
                        if (now - firstUse > GIVE_UP_FIRST_OPEN) settle(FirstOpen.NONE)
                    }
                    else -> settle(FirstOpen.NONE)
                }
            }
            FirstOpen.OPEN -> shutWhenDue()
            else -> Unit
        }
    }

    /** Milliseconds of the report window still to run, or null when no window is open. */
    fun firstOpenShutsIn(): Long? = if (firstOpen != FirstOpen.OPEN) {
        null
    } else {
        // Counts from the opening time kept in FIRST_USE and never goes below zero: opened at t, a
        // check at t plus 20 minutes gives 40 minutes, at t plus 70 minutes gives 0.
        maxOf(0L, (stored.text(FIRST_USE)?.toLongOrNull() ?: 0L) + REPORTING_WINDOW - clock())
    }

    /** Stops the first-open report window once it has run its course; driven lazily from [realUse]. */
    fun shutWhenDue() {
        // Only an exact zero shuts: an open window with time left, or no open window (null),
        // returns early.
        if (firstOpenShutsIn() != 0L) return
        reporter.close()
        settle(FirstOpen.DONE)
    }

    /** Stops the first-open measurement now instead of waiting it out. */
    fun stopFirstOpen() {
        when (firstOpen) {
            FirstOpen.PENDING -> settle(FirstOpen.NONE)
            FirstOpen.OPEN -> {
                // The reporter is closed before the state is settled; a stopped run ends as NONE,
                // not DONE.
                reporter.close()
                settle(FirstOpen.NONE)
            }
            else -> Unit
        }
    }

    private fun settle(decided: FirstOpen) {
        stored.setText(FIRST_OPEN, decided.name)
        // Clearing FIRST_USE after every decision leaves no timing behind for a later read.
        stored.setText(FIRST_USE, null)
    }

    private fun noteToday() {
        // With daily use off no install number is created and no day is noted.
        if (!dailyUse) return
        // The install number is made on the first noted use, so sendDays has nothing to send
        // before then.
        if (stored.text(INSTALL) == null) stored.setText(INSTALL, newNumber())
        val today = day(clock())
        // LAST_DAY limits the work to one write per UTC day however many real uses occur; waiting
        // also drops duplicates and days older than LATE_DAYS before the list is stored.
        if (stored.text(LAST_DAY) != today) {
            stored.setText(LAST_DAY, today)
            // Today's release rides along, recorded once per newly real-used day.
            keep(
                waiting(days + today, clock()),
                if (release == null) releases else releases + (today to release),
            )
        }
    }

    /** Sends all waiting days over the delivery seam and forgets those the collector answered for. */
    fun sendDays() {
        if (mode == MeasurementMode.OFF || !dailyUse) return
        // No install number means no day was ever noted, so there is nothing to send.
        val id = stored.text(INSTALL) ?: return
        // Old days are pruned and stored before any early return, so even a paused or empty call
        // trims storage.
        val list = waiting(days, clock())
        keep(list)
        // While a failure pause runs, nothing is posted.
        if (list.isEmpty() || clock() < retryAfter) return
        val answer = post(endpoint, body(id, list, mode, releases))
        if (!dailyUse || stored.text(INSTALL) != id) return // turned off or cleared meanwhile: ignore the answer
        // A null answer (unreachable) gives a null code and falls to the retry branch, keeping
        // every day.
        val code = answer?.status
        if (code == 200) {
            val recorded = try {
                val reply = JSONObject(answer!!.body)
                // Both arrays must be present; a missing key or wrong type throws and lands in the
                // catch below.
                val taken = reply.getJSONArray("taken")
                val refused = reply.getJSONArray("refused")
                (0 until taken.length()).map { taken.getString(it) } +
                    (0 until refused.length()).map { refused.getString(it) }
            } catch (_: Exception) {
                // A mis-shaped answer body must not re-send forever: 200 forgets what was sent.
                list
            }
            // Reads the days afresh so a day noted during the post is kept; only named days go, so
            // sent [a, b] with taken [a] and refused [] leaves b waiting.
            keep(days.filterNot { it in recorded })
            // A success resets the backoff so the next failure pauses FIRST_RETRY again.
            retryAfter = 0L
            retryStep = FIRST_RETRY
        } else if (code == 400) {
            // The collector refused the sent days: forget them.
            keep(days.filterNot { it in list })
            retryAfter = 0L
            retryStep = FIRST_RETRY
        } else {
            retryAfter = clock() + retryStep // days stay for the next try; the pause doubles, caps at six hours
            // Successive failures pause 5, 10, 20, 40, 80, 160 and 320 minutes, then stay at 360.
            retryStep = minOf(retryStep * 2, LONGEST_RETRY)
        }
    }

    companion object {
        const val COLLECTOR = "https://collector.example/measure/v1/active"

        const val USE_MILLIS = 10_000L

        /** How long the first-open report window stays open. */
        const val REPORTING_WINDOW = 60L * 60_000L

        /** How long a pending first open waits for a known country before it gives up. */
        const val GIVE_UP_FIRST_OPEN = 2L * 24 * 60 * 60_000L

        /** "On" or absent = send; "off" stops and forgets. */
        const val DAILY_USE = "cabin.measurement.daily_use"
        /**
         * Each key names one string slot in the storage seam.
         */
        const val INSTALL = "cabin.measurement.install_id"
        const val DAYS = "cabin.measurement.days"
        const val RELEASES = "cabin.measurement.releases"
        const val LAST_DAY = "cabin.measurement.last_day"
        const val FIRST_OPEN = "cabin.measurement.first_open"
        const val FIRST_USE = "cabin.measurement.first_use"
        val KEYS = listOf(DAILY_USE, INSTALL, DAYS, RELEASES, LAST_DAY, FIRST_OPEN, FIRST_USE)
        const val FIRST_RETRY = 5L * 60_000L
        const val LONGEST_RETRY = 6L * 60L * 60_000L
        /**
         * Days older than this many days are dropped by waiting.
         */
        const val LATE_DAYS = 30L

        /** Reads the "day=build" slot, skipping malformed entries and builds outside 1..999999. */
        fun releases(kept: String?): Map<String, Int> =
            (kept ?: "").split(",").mapNotNull { entry ->
                val day = entry.substringBefore("=", "")
                // The empty defaults make an entry without '=' yield no day and no build, so
                // 'a=5,b,c=0' reads as {a=5}.
                val build = entry.substringAfter("=", "").toIntOrNull()
                if (day.isEmpty() || build == null || build !in 1..999999) null else day to build
            }.toMap()

        /** "live" measures live traffic, except in debuggable builds; "test" measures test traffic. */
        fun mode(word: String, debuggable: Boolean): MeasurementMode = when (word) {
            "live" -> if (debuggable) MeasurementMode.TEST else MeasurementMode.LIVE
            "test" -> MeasurementMode.TEST
            else -> MeasurementMode.OFF
        }

        /** The UTC day of [millis], as yyyy-MM-dd. */
        fun day(millis: Long): String =
            Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC).toLocalDate().toString()

        /** The days still worth sending: no older than [LATE_DAYS], distinct and sorted. */
        fun waiting(days: List<String>, now: Long): List<String> {
            // yyyy-MM-dd strings compare in date order, so a plain string comparison against the
            // cutoff works: a day exactly 30 days back is kept, one day older is dropped.
            val oldest = day(now - LATE_DAYS * 24 * 60 * 60_000L)
            return days.filter { it >= oldest }.distinct().sorted()
        }

        /** A fresh random install number: 16 random bytes in hex. */
        fun newNumber(): String {
            // 16 bytes give a 32-character lowercase hex string, each byte printing as two digits,
            // negative ones included.
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            return bytes.joinToString("") { "%02x".format(it) }
        }

        /**
         * Builds the heartbeat JSON, where releases is an array parallel to days with null for a
         * day without a build: days [a, b] with builds {b=42} gives releases [null, 42]; traffic
         * reads live only in LIVE mode.
         */
        fun body(
            install: String,
            days: List<String>,
            mode: MeasurementMode,
            releases: Map<String, Int> = emptyMap(),
        ): String =
            JSONObject()
                .put("id", install)
                .put("days", JSONArray(days))
                .put("releases", JSONArray(days.map { releases[it] ?: JSONObject.NULL }))
                .put("target", "android")
                .put("traffic", if (mode == MeasurementMode.LIVE) "live" else "test")
                .toString()

        /** The home country from the SIM and network codes: `us` only when every known code says so. */
        fun country(sim: String?, network: String?): String? {
            // Codes are trimmed and lowercased and blank ones ignored, so ' US ' counts as us.
            val codes = listOfNotNull(sim, network)
                .map { it.trim().lowercase(Locale.ROOT) }
                .filter { it.isNotEmpty() }
            if (codes.isEmpty()) return null
            // A non-us code wins over us: sim 'us' with network 'ca' returns 'ca'; with both
            // absent or blank the call returns null above.
            return if (codes.any { it != "us" }) codes.first { it != "us" } else "us"
        }
    }
}
