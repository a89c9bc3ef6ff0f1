package com.syritor

import kotlinx.coroutines.CompletableDeferred

/** Waits for the status the writer reports once it is done. */
suspend fun awaitStatus(written: CompletableDeferred<String>): String = written.await()
