package com.syritor

import com.syritor.core.DocumentStore

/** The display name of a ref, asked of the store that holds it. */
suspend fun nameOf(store: DocumentStore, ref: String): String? = store.name(ref)
