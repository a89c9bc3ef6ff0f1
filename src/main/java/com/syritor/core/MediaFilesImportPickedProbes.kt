/*
 * Probes each picked reference with the key, keeping the picked order.
 */
package com.syritor.core

private suspend fun MediaFiles.importPickedProbes(picked: List<String>, key: ByteArray): List<MediaFiles.Probe> =
    picked.map { ref -> probe(ref, key) }
