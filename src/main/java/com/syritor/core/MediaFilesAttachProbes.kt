/*
 * Unseals each listed URI with the key and probes it; an unsealable entry becomes "unknown", and
 * "read-failed" is reported as "missing".
 */
package com.syritor.core

private suspend fun MediaFiles.attachProbes(listed: List<*>, key: ByteArray): List<MediaFiles.Probe> =
    listed.map { uri ->
        val ref = MediaFiles.unseal(uri as String, key)
        if (ref == null) MediaFiles.Probe("unknown") else {
            val p = probe(ref, key)
            if (p.status == "read-failed") p.status = "missing"
            p
        }
    }
