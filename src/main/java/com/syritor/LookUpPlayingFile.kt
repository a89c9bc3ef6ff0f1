package com.syritor

import com.syritor.core.DocumentStore
import com.syritor.core.MediaFiles

/** Looks up the file being played for a ref in the given store. */
suspend fun lookUpPlayingFile(store: DocumentStore, ref: String): String =
    MediaFiles.lookForPlaying(store, ref)
