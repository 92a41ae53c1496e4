/*
 * Reads unsigned bytes and multi-byte integers in either byte order, extracts ASCII text, searches
 * for byte patterns and formats byte counts for display, with bounds checks on the text and
 * pattern helpers.
 */
package com.telvovel.ezscrub.core

import java.util.Locale

/**
 * Masking with 0xFF turns a signed byte such as -1 into 255, so the shifts in the wider readers
 * never pick up sign bits.
 */
internal fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF

internal fun be16(b: ByteArray, i: Int) = (u8(b, i) shl 8) or u8(b, i + 1)
internal fun be32(b: ByteArray, i: Int): Long =
    ((u8(b, i).toLong() shl 24) or (u8(b, i + 1).toLong() shl 16) or
        (u8(b, i + 2).toLong() shl 8) or u8(b, i + 3).toLong())

/**
 * Little-endian order puts the lowest byte first: bytes 01 00 00 00 give 1.
 */
internal fun le32(b: ByteArray, i: Int): Long =
    ((u8(b, i + 3).toLong() shl 24) or (u8(b, i + 2).toLong() shl 16) or
        (u8(b, i + 1).toLong() shl 8) or u8(b, i).toLong())

internal fun ascii(b: ByteArray, i: Int, n: Int): String {
    if (i < 0 || i + n > b.size) return ""
    return buildString(n) { for (k in i until i + n) append((b[k].toInt() and 0xFF).toChar()) }
}

internal fun startsWith(b: ByteArray, p: ByteArray, at: Int = 0): Boolean {
    if (at < 0 || at + p.size > b.size) return false
    for (k in p.indices) if (b[at + k] != p[k]) return false
    return true
}

internal fun indexOf(b: ByteArray, p: ByteArray, from: Int = 0, limit: Int = b.size): Int {
    // end is the last start index where p still fits before limit; if it is negative or below
    // from, the range is empty and -1 is returned.
    val end = minOf(limit, b.size) - p.size
    for (i in maxOf(0, from)..end) {
        if (b[i] == p[0] && startsWith(b, p, i)) return i
    }
    return -1
}

internal fun humanBytes(n: Long): String = when {
    n < 1024L -> "$n B"
    // Values use one decimal with a US locale, so 1536 gives "1.5 KB" and 500 gives "500 B".
    n < 1024L * 1024 -> String.format(Locale.US, "%.1f KB", n / 1024.0)
    else -> String.format(Locale.US, "%.1f MB", n / (1024.0 * 1024.0))
}

internal fun humanBytes(n: Int): String = humanBytes(n.toLong())
