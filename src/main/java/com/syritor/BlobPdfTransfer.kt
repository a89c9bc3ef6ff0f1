/*
 * Copies a PDF that a page can fetch into memory through a WebView message channel. start injects
 * a script that waits for a token-prefixed message carrying the address and a port. The script
 * fetches the address, checks type and size, then sends the size followed by one base64 chunk per
 * "next" request. accept allocates the buffer and checks each chunk. finish reports once and
 * cancel tears everything down, with a 30-second timeout re-armed after each message.
 */
package com.syritor

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView
import com.syritor.core.InternalPage
import java.util.UUID
import org.json.JSONObject

/**
 * done receives the complete bytes, or null on rejection, error or timeout, and is never called
 * after cancel.
 */
class BlobPdfTransfer(
  private val source: WebView,
  private val address: String,
  private val origin: Uri,
  private val limit: Long,
  private val done: (ByteArray?) -> Unit,
) {
  private val handler = Handler(Looper.getMainLooper())
  private val timeout = Runnable { finish(null) }
  private var data: ByteArray? = null
  /**
   * Index in data where the next decoded chunk is copied.
   */
  private var offset = 0
  private var port: WebMessagePort? = null
  internal var closed = false

  fun start() {
    // The page only accepts a message that starts with this random token.
    val token = UUID.randomUUID().toString()
    // quote yields escaped string literals that can be spliced straight into the script source.
    val quotedToken = JSONObject.quote(token)
    val expected = JSONObject.quote(origin.toString())
    // The script does nothing unless the page has the expected origin.
    val script = """
            (() => {
              const token = $quotedToken;
              if (self.origin !== $expected) return false;
              function receive(event) {
                if (typeof event.data !== 'string' || !event.data.startsWith(token + ' ') ||
                    event.ports.length !== 1) return;
                const url = event.data.slice(token.length + 1);
                removeEventListener('message', receive);
                const port = event.ports[0];
                (async () => {
                  const response = await fetch(url);
                  const type = (response.headers.get('Content-Type') || '').split(';')[0].trim().toLowerCase();
                  if (!response.ok || !['application/pdf', 'text/pdf', 'application/x-pdf'].includes(type) ||
                      Number(response.headers.get('Content-Length')) > $limit) throw Error();
                  const file = await response.blob();
                  if (!file.size || file.size > $limit) throw Error();
                  let offset = 0;
                  port.onmessage = async () => {
                    try {
                      const slice = file.slice(offset, offset + $CHUNK);
                      const reader = new FileReader();
                      reader.onload = () => {
                        port.postMessage(reader.result.split(',')[1]);
                        if (offset === file.size) port.close();
                      };
                      reader.onerror = () => port.postMessage('error');
                      offset += slice.size;
                      reader.readAsDataURL(slice);
                    } catch (_) { port.postMessage('error'); }
                  };
                  port.postMessage(String(file.size));
                })().catch(() => port.postMessage('error'));
              }
              addEventListener('message', receive);
              return true;
            })()
        """.trimIndent()
    // Armed before evaluation, so a page that never answers the script or the first message still
    // ends in null.
    handler.postDelayed(timeout, TIMEOUT)
    source.evaluateJavascript(script) { ready ->
      if (closed) return@evaluateJavascript
      // The callback gets the script's JSON-encoded result, which is "true" only when the origin
      // matched and the listener was installed.
      if (ready != "true") {
        finish(null)
        return@evaluateJavascript
      }
      // ports[0] stays here for replies, and ports[1] is transferred to the page with the request.
      val ports = source.createWebMessageChannel()
      port = ports[0]
      ports[0].setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
        override fun onMessage(channel: WebMessagePort, message: WebMessage) {
          if (!closed) accept(channel, message.data ?: "")
        }
      })
      // Giving the origin as target means the message is delivered only while the page still has
      // that origin.
      source.postWebMessage(WebMessage("$token $address", arrayOf(ports[1])), origin)
    }
  }

  /**
   * The first packet is the decimal size, and every later packet is one base64 chunk.
   */
  private fun accept(channel: WebMessagePort, packet: String) {
    handler.removeCallbacks(timeout)
    val destination = data
    if (destination == null) {
      val size = packet.toIntOrNull()
      // The size must be a number from 5 up to limit.
      if (size == null || size < 5 || size > limit) { finish(null); return }
      data = try {
        ByteArray(size)
      } catch (_: OutOfMemoryError) {
        finish(null)
        return
      }
    } else {
      // For a size of 200000, chunks are 98304, 98304 and 3392 bytes. The last one must arrive as
      // (3392+2)/3*4 = 4524 characters, and a full one as 131072.
      val chunk = minOf(CHUNK, destination.size - offset)
      // Each chunk must be base64 of exactly the expected length.
      if (packet.length != (chunk + 2) / 3 * 4) { finish(null); return }
      val bytes = try {
        Base64.decode(packet, Base64.NO_WRAP)
      } catch (_: IllegalArgumentException) {
        finish(null)
        return
      }
      // The decoded length check catches padding that passed the character-count check.
      if (bytes.size != chunk) { finish(null); return }
      bytes.copyInto(destination, offset)
      offset += bytes.size
      if (offset == destination.size) {
        finish(destination)
        return
      }
    }
    // Each "next" makes the page send exactly one more chunk, so the timeout covers one round
    // trip.
    handler.postDelayed(timeout, TIMEOUT)
    channel.postMessage(WebMessage("next"))
  }

  /**
   * Once closed is set, late port messages and the script callback are ignored, and finish becomes
   * a no-op.
   */
  fun cancel() {
    closed = true
    handler.removeCallbacks(timeout)
    port?.close()
    port = null
    data = null
  }

  private fun finish(bytes: ByteArray?) {
    if (closed) return
    cancel()
    done(bytes)
  }

  companion object {
    private const val CHUNK = 96 * 1024
    private const val TIMEOUT = 30_000L

    /**
     * Accepts only http or https with a host, no user info and no internal-page host. It reduces
     * the address to scheme and authority, dropping path and query but keeping any port.
     */
    fun webOrigin(address: String?): Uri? = address?.let(Uri::parse)
      ?.takeIf { it.scheme in setOf("http", "https") && !it.host.isNullOrEmpty() && it.userInfo == null && InternalPage.forHost(it.host) == null }
      ?.let { Uri.Builder().scheme(it.scheme).encodedAuthority(it.encodedAuthority).build() }

    /**
     * Takes the origin of the address inside a blob URL; anything without the blob prefix gives
     * null.
     */
    fun blobOrigin(address: String): Uri? =
      if (address.startsWith("blob:")) webOrigin(address.removePrefix("blob:")) else null
  }
}
