/*
 * Builds export filenames, either a numbered name from a run timestamp or the cleaned source stem
 * with a "_clean" suffix, and hashes bytes to lowercase hex SHA-256.
 */
package com.telvovel.ezscrub.core

import java.security.MessageDigest

object Names {
    private val bad = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")

    fun baseName(name: String): String {
        val slash = name.substringAfterLast('/').substringAfterLast('\\')
        val dot = slash.lastIndexOf('.')
        val stem = if (dot >= 0) slash.substring(0, dot) else slash
        // Path separators, wildcards, quotes and control characters become underscores; a stem
        // that is empty after trimming falls back to "photo".
        return stem.replace(bad, "_").trim().take(80).ifEmpty { "photo" }
    }

    fun outputName(original: String, index: Int, naming: Naming, format: ImageFormat,
                   stamp: String): String = when (naming) {
        // index is zero-based and padded to three digits, so index 0 gives the suffix _001.
        Naming.GENERIC ->
            "EzScrub_${stamp}_${(index + 1).toString().padStart(3, '0')}" +
                ".${format.ext}"
        Naming.KEEP -> "${baseName(original)}_clean.${format.ext}"
    }

    fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b)
            .joinToString("") { String.format("%02x", it) }
}
