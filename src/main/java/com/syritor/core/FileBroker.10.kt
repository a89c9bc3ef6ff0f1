/*
 * Declares the records a chosen file moves through: a pick outcome, a grant with its reference,
 * hash and optional bytes or linked stamp, an opened file with bytes and access flags, and records
 * for a linked photo's original, pending read and transfer. The broker holds at most one grant.
 */
package com.syritor.core

class FileBroker {

    /**
     * Sealed, so a when over a pick outcome can cover its four cases exhaustively without an else
     * branch.
     */
    private sealed interface Picked {
        class File(val ref: String, val name: String, val format: CabinFormat) : Picked
        class Media(val ref: String) : Picked
        /**
         * The refusal reason is an untyped map whose values may be null.
         */
        class Refused(val reason: Map<String, Any?>) : Picked
        data object Cancelled : Picked
    }

    /** A file the user chose through the system picker, identified by its reference. */
    data class Grant(
        val ref: String,
        val name: String,
        val format: CabinFormat,
        val sha256: String,
        val sourceOnly: Boolean,
        /** The chosen bytes, for in-memory grants. */
        val memory: ByteArray? = null,
        /** A linked photo's size and last-modified stamp. */
        val linked: Pair<Long, Long>? = null,
    )

    /**
     * Null means no grant is held. Because Grant is a data class, comparing two grants compares
     * memory by array reference, not by content.
     */
    private var grant: Grant? = null

    /** An opened file together with its bytes and access flags. */
    private class Opened(
        val ref: String,
        val name: String,
        val format: CabinFormat,
        val data: ByteArray,
        val writable: Boolean,
        val original: OriginalPhoto? = null,
        /** Whether the file was opened through a reader grant. */
        val reader: Boolean = false,
        /** Whether the bytes come from the in-memory session grant. */
        val inMemory: Boolean = false,
        /** Size and last-modified stamp of a linked photo's original. */
        val linked: Pair<Long, Long>? = null,
    )

    /** The file a linked photo was taken from: its stamp, dimensions and format name. */
    class OriginalPhoto(
        val stamp: Pair<Long, Long>,
        val width: Int,
        val height: Int,
        val format: String,
    )

    /** A pending read of a linked photo's original, keyed by id. */
    private class OriginalRead(
        val id: String,
        val ref: String,
        val stamp: Pair<Long, Long>,
    )

    /** A linked photo's bytes handed over under an id. */
    private data class PhotoTransfer(
        val id: String,
        val data: ByteArray,
    )
}
