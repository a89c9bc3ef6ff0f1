package com.syritor.core

import java.io.File
import java.io.FileNotFoundException

/** A store and panels that a test supplies to the broker. */
object Fixture {
    val formats = CabinFormats(File("src/main/assets/pages/formats.json").readText())

    class Store : DocumentStore {
        class Entry(val name: String, var data: ByteArray, var writable: Boolean = true, var version: Long = 1)
        val files = LinkedHashMap<String, Entry>()

        fun put(ref: String, name: String, data: ByteArray, writable: Boolean = true) {
            files[ref] = Entry(name, data, writable)
        }

        private fun entry(ref: String) = files[ref] ?: throw FileNotFoundException(ref)
        override fun name(ref: String) = files[ref]?.name
        override fun size(ref: String) = files[ref]?.data?.size?.toLong()
        override fun stamp(ref: String) = files[ref]?.let { it.data.size.toLong() to it.version }
        override fun exists(ref: String) = ref in files
        override fun read(ref: String, limit: Long): ByteArray =
            entry(ref).data.also { if (it.size > limit) throw TooLargeException() }
        override fun readAt(ref: String, offset: Long, length: Int): ByteArray = entry(ref).data.let {
            it.copyOfRange(minOf(offset.toInt(), it.size), minOf(it.size, offset.toInt() + length))
        }
        override fun isWritable(ref: String) = entry(ref).writable
        override fun write(ref: String, data: ByteArray) {
            val entry = files.getOrPut(ref) { Entry(ref.substringAfterLast('/'), data) }
            entry.data = data
            entry.version++
        }
        override fun decodeHeic(bytes: ByteArray) = "png of ${bytes.size}".toByteArray()

        /** The "large" photo is too large to edit whole: it offers one small PNG copy. */
        override fun largePhoto(ref: String, format: String) = if (ref != "large") null else
            LargePhoto(9000, 6000, 6, "png", listOf(90 to 60)) { png }
    }

    /** Picks and saves as the user answers them; a save is written to [store]. */
    class Panels(private val store: Store? = null) : FilePanels {
        /** Answers to the next pickers and save dialogs, in turn; null cancels. */
        val picks = ArrayDeque<String?>()
        val saves = ArrayDeque<String?>()
        val asked = ArrayList<Pair<String, List<String>?>>()

        override suspend fun pickFile(title: String, extensions: List<String>?): String? {
            asked.add(title to extensions)
            return picks.removeFirstOrNull()
        }

        /** The copy the large-photo viewer answers with. */
        var copy: Int? = -1

        override suspend fun viewLargePhoto(ref: String, photo: LargePhoto) = copy

        override suspend fun saveFile(title: String, suggestedName: String, data: ByteArray): String? {
            asked.add(title to listOf(suggestedName))
            return saves.removeFirstOrNull()?.also { store?.write(it, data) }
        }
    }

    const val PDF = "%PDF-1.7\n"
    val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    val zip = byteArrayOf(0x50, 0x4B, 3, 4, 0, 0)
}
