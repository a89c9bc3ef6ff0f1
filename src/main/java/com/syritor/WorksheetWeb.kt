/*
 * Validates worksheet URLs against a narrow pattern, then downloads them on one background thread
 * under a hard deadline and returns a status map instead of throwing. source gates the URI. fetch
 * suspends the caller and hands read to the executor, sharing the live socket through an
 * AtomicReference so that cancelling can close it. read checks the resolved addresses, sends a raw
 * HTTP/1.1 request over TLS, and parses the status line, the headers and an optional chunked body
 * itself. A failed require becomes private-or-unavailable, and other exceptions become
 * unavailable.
 */
package com.syritor

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

// Fetches worksheets over HTTPS from a public IPv4 address returned by the default resolver.
// Only direct connections and plain 200 responses with a CSV or HTML body are accepted.
object WorksheetWeb {
  private const val maxBody = 262144
  /**
   * This is maxBody plus 32768 bytes of room for the headers and the chunk framing.
   */
  private const val maxWire = 294912
  /**
   * With no core threads, a SynchronousQueue and at most one thread, only one import runs at a
   * time, and a second submit is rejected instead of queued.
   */
  private val io = ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, SynchronousQueue()) { task ->
    Thread(task, "Cabin worksheet import").apply { isDaemon = true }
  }
  /**
   * Each query piece must match one whole alternative, so per_page=50 or format=csv passes, while
   * page=x or an unlisted key fails.
   */
  private val publicParameter = Regex("""(?:(?:page|per_page|page_size|pagesize|offset|limit)=[0-9]{1,9}|year=[0-9]{4}|(?:date|start|end|from|to)=[0-9]{4}(?:-[0-9]{2}-[0-9]{2}|:[0-9]{4})?|(?:country|region|category|filter)=[A-Za-z]{1,16}(?:(?:-|\+|%20)[A-Za-z]{1,16})?|format=(?:csv|html))""")

  fun source(value: String): URI? =
    runCatching {
      require(value.length in 1..2048 && value.all { it in '!'..'~' })
      val uri = URI(value)
      val host = checkNotNull(uri.host) { "host" }
      // Because rawAuthority must equal host, user info and an explicit port are refused, and the
      // letter-led last label makes dotted IPv4 literals fail.
      require(uri.scheme == "https" && uri.rawAuthority == host && uri.rawFragment == null && host.matches(Regex("[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.[a-z][a-z0-9-]*")))
      require(listOf(".local", ".localhost", ".internal", ".onion", ".home.arpa").none(host::endsWith))
      // A trailing or doubled & yields an empty piece, and that piece fails the regex.
      uri.rawQuery?.split('&')?.forEach { require(publicParameter.matches(it)) }
      uri
    }.getOrNull()

  private fun publicIPv4(address: Inet4Address): Boolean {
    // Masking turns each signed byte into 0..255, so -64 becomes 192.
    val octets = address.address.map { it.toInt() and 0xff }
    return !(octets[0] !in 1..223 || octets[0] == 10 || octets[0] == 127 || octets[0] == 100 && octets[1] in 64..127 ||
      octets[0] == 169 && octets[1] == 254 || octets[0] == 172 && octets[1] in 16..31 ||
      octets[0] == 192 && (octets[1] == 168 || octets[1] == 0 || octets[1] == 88 && octets[2] == 99) ||
      octets[0] == 198 && (octets[1] in 18..19 || octets[1] == 51 && octets[2] == 100) || octets[0] == 203 && octets[1] == 0 && octets[2] == 113)
  }

  suspend fun fetch(uri: URI, deadline: Long): Map<String, Any> = suspendCancellableCoroutine { continuation ->
    val socket = AtomicReference<Socket?>()
    try {
      val job = io.submit(Runnable {
        val result = runCatching { read(uri, deadline, socket) }.getOrElse { failure ->
          mapOf("status" to if (failure is IllegalArgumentException) "private-or-unavailable" else "unavailable")
        }
        if (continuation.isActive) continuation.resume(result)
      })
      // Interrupting alone does not unblock a socket read, so the published socket is closed as
      // well, which makes the blocked read throw.
      continuation.invokeOnCancellation {
        job.cancel(true)
        runCatching { socket.getAndSet(null)?.close() }
      }
    } catch (e: RejectedExecutionException) { continuation.resume(mapOf("status" to "busy")) }
  }

  private fun read(uri: URI, deadline: Long, activeSocket: AtomicReference<Socket?>): Map<String, Any> {
    // This recomputes the time left before the absolute deadline, so the connect, the handshake
    // and every read share one budget; with 200 ms left, the next read gets a 200 ms timeout.
    fun remaining(): Int = (deadline - SystemClock.elapsedRealtime()).also { require(it > 0) }.toInt()
    val proxies = ProxySelector.getDefault()?.select(uri)
    require(!proxies.isNullOrEmpty() && proxies.all { it.type() == Proxy.Type.DIRECT })
    val addresses = InetAddress.getAllByName(uri.host).filterIsInstance<Inet4Address>()
    // Every resolved IPv4 address must pass, not only the one that is dialled, and a host that has
    // only IPv6 addresses fails here.
    require(addresses.isNotEmpty() && addresses.all(::publicIPv4))
    val rawResponse = ByteArrayOutputStream()
    Socket(Proxy.NO_PROXY).use { plain ->
      activeSocket.set(plain)
      plain.connect(InetSocketAddress(addresses.first(), 443), remaining())
      // Because autoClose is true, closing the TLS socket also closes plain.
      val secure = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, uri.host, 443, true) as SSLSocket
      secure.use {
        it.sslParameters = it.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        it.soTimeout = remaining()
        it.startHandshake()
        remaining()
        val path = uri.rawPath.ifEmpty { "/" } + if (uri.rawQuery == null) "" else "?${uri.rawQuery}"
        // With Connection: close, the end of the stream marks the end of the response, and the
        // read loop depends on that.
        it.outputStream.write("GET $path HTTP/1.1\r\nHost: ${uri.host}\r\nAccept: text/csv, text/html\r\nAccept-Encoding: identity\r\nConnection: close\r\n\r\n".toByteArray(Charsets.US_ASCII))
        val buffer = ByteArray(8192)
        while (true) {
          it.soTimeout = remaining()
          val count = it.inputStream.read(buffer)
          if (count < 0) break
          require(rawResponse.size() + count <= maxWire)
          rawResponse.write(buffer, 0, count)
        }
      }
    }
    // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets and the exact
    // bytes can be rebuilt later.
    val response = rawResponse.toByteArray().toString(Charsets.ISO_8859_1)
    val headerEnd = response.indexOf("\r\n\r\n").also { require(it in 0..16384) }
    val lines = response.substring(0, headerEnd).split("\r\n")
    require(lines.first().matches(Regex("HTTP/1\\.[01] 200(?: .*)?")))
    val type = readHeader(lines, "content-type")?.substringBefore(';')?.trim()
    require(type == "text/csv" || type == "text/html")
    require(readHeader(lines, "content-encoding") in listOf(null, "identity"))
    val length = readHeader(lines, "content-length")
    val body = response.substring(headerEnd + 4)
    val text = when (readHeader(lines, "transfer-encoding")) {
      // A non-numeric Content-Length throws NumberFormatException, which is an
      // IllegalArgumentException, so it reports private-or-unavailable.
      null -> body.also { if (length != null) require(length.toInt() == it.length) }
      "chunked" -> {
        require(length == null)
        val output = StringBuilder()
        var cursor = 0
        while (true) {
          val lineEnd = body.indexOf("\r\n", cursor).also { require(it in cursor..(cursor + 128)) }
          val size = body.substring(cursor, lineEnd).substringBefore(';').also {
            // The size is up to eight hex digits, and any extension after ; is ignored, so 1a
            // means 26 bytes.
            require(it.matches(Regex("[0-9a-fA-F]{1,8}")))
          }.toLong(16)
          cursor = lineEnd + 2
          if (size == 0L) break
          require(size <= maxBody - output.length && body.length >= cursor + size + 2)
          output.append(body, cursor, cursor + size.toInt())
          cursor += size.toInt()
          require(body.startsWith("\r\n", cursor))
          cursor += 2
        }
        // After the zero-size chunk only a final CRLF may remain, so trailers are refused.
        require(body.substring(cursor) == "\r\n")
        output.toString()
      }
      else -> error("unsupported encoding")
    }
    require(text.isNotEmpty() && text.length <= maxBody && '\u0000' !in text)
    // This rebuilds the original bytes and decodes them strictly, so malformed UTF-8 throws a
    // CharacterCodingException and reports unavailable.
    val decodedText = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(text.toByteArray(Charsets.ISO_8859_1))).toString()
    return mapOf("status" to "ok", "type" to type!!, "text" to decodedText)
  }

  private fun readHeader(lines: List<String>, name: String): String? {
    // The status line is skipped, names are compared ignoring case, and a repeated header fails.
    val matches = lines.drop(1).filter { it.substringBefore(':').equals(name, true) }
    require(matches.size <= 1)
    return matches.firstOrNull()?.substringAfter(':')?.trim()?.lowercase(Locale.ROOT)
  }
}
