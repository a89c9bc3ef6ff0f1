/*
 * Stand-in for the measurement collector: a small HTTP server on this machine. It takes the
 * heartbeat Measurement.body makes and answers as Measurement expects, 200 with the days it took
 * and the days it refused (each day counts once per install), and 400 for a body it cannot read.
 * It takes the first-open click report the same way. Runs point MeasurementHost at it through
 * MeasurementQa.
 */
package com.syritor.stubs

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Collector : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The days taken so far, per install number. */
    val days = HashMap<String, MutableSet<String>>()

    /** The click reports taken, as they came. */
    val clicks = ArrayList<JSONObject>()

    val endpoint: String get() = "http://127.0.0.1:${server.address.port}/measure"

    init {
        server.createContext("/") { exchange ->
            val (status, answer) = try {
                take(JSONObject(exchange.requestBody.readBytes().decodeToString()))
            } catch (_: JSONException) {
                400 to "{}"
            }
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @Synchronized
    private fun take(body: JSONObject): Pair<Int, String> {
        if (body.has("appVersion")) {
            clicks.add(body)
            return 200 to "{}"
        }
        val install = body.getString("id")
        val sent = body.getJSONArray("days")
        val kept = days.getOrPut(install) { HashSet() }
        val taken = JSONArray()
        val refused = JSONArray()
        for (index in 0 until sent.length()) {
            val day = sent.getString(index)
            if (kept.add(day)) taken.put(day) else refused.put(day)
        }
        return 200 to JSONObject().put("taken", taken).put("refused", refused).toString()
    }

    override fun close() = server.stop(0)
}
