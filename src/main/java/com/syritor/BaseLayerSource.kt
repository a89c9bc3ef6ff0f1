/*
 * Feeds a content URI to media readers as a MediaDataSource, rewriting four bytes at each offset
 * in hide to the ASCII text "free". The change appears only in returned data, never in the file.
 */
package com.syritor

import android.content.Context
import android.media.MediaDataSource
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer

class BaseLayerSource(context: Context, ref: String, private val hide: List<Long>) : MediaDataSource() {
  /**
   * Runtime errors and a null descriptor both become IOException, so construction fails with one
   * exception type.
   */
  private val descriptor: ParcelFileDescriptor = try {
    context.contentResolver.openFileDescriptor(Uri.parse(ref), "r")
  } catch (error: RuntimeException) {
    throw IOException(error)
  } ?: throw IOException("The file could not be opened.")
  private val stream = FileInputStream(descriptor.fileDescriptor)

  override fun getSize() = stream.channel.size()

  /**
   * Positional channel reads ignore the stream's own position and loop until the buffer is full or
   * the end is reached. With position 100, total 8 and a hide start of 98, only targets 100 and
   * 101 fall inside, so buffer[offset] and buffer[offset+1] get FREE[2] and FREE[3].
   */
  override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
    if (size == 0) return 0
    val chunk = ByteBuffer.wrap(buffer, offset, size)
    var total = 0
    while (chunk.hasRemaining()) {
      val count = stream.channel.read(chunk, position + total)
      if (count <= 0) break
      total += count
    }
    // Minus one is returned only when nothing could be read at this position.
    if (total == 0) return -1
    hide.forEach { start ->
      for (i in 0..3) {
        val target = start + i
        if (target >= position && target < position + total) buffer[offset + (target - position).toInt()] = FREE[i]
      }
    }
    return total
  }

  override fun close() {
    // The stream is closed before the descriptor it wraps.
    stream.close()
    descriptor.close()
  }

  private companion object {
    val FREE = "free".toByteArray(Charsets.US_ASCII)
  }
}
