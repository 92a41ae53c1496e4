package com.telvovel.ezscrub.core

import java.util.Locale

/**
 * Kotlin Byte is signed, so the mask yields 0..255; byte 0xFF reads as 255, not -1.
 */
internal fun ByteArray.u8(i: Int) = this[i].toInt() and 0xFF

internal fun ByteArray.be16(i: Int) = (u8(i) shl 8) or u8(i + 1)
/**
 * Returns Long so values with the top bit set stay positive: FF FF FF FF gives 4294967295.
 */
internal fun ByteArray.be32(i: Int): Long =
    ((u8(i).toLong() shl 24) or (u8(i + 1).toLong() shl 16) or
        (u8(i + 2).toLong() shl 8) or u8(i + 3).toLong())

internal fun ByteArray.le32(i: Int): Long =
    ((u8(i + 3).toLong() shl 24) or (u8(i + 2).toLong() shl 16) or
        (u8(i + 1).toLong() shl 8) or u8(i).toLong())

/**
 * An out-of-range span yields "" instead of throwing; each byte becomes the char with the same
 * code (0..255).
 */
internal fun ByteArray.ascii(i: Int, n: Int): String {
    if (i < 0 || i + n > size) return ""
    return buildString(n) { for (k in i until i + n) append((this@ascii[k].toInt() and 0xFF).toChar()) }
}

internal fun ByteArray.startsWith(p: ByteArray, at: Int = 0): Boolean {
    if (at < 0 || at + p.size > size) return false
    for (k in p.indices) if (this[at + k] != p[k]) return false
    return true
}

/**
 * When the window is shorter than p, the range is empty and -1 is returned.
 */
internal fun ByteArray.indexOf(p: ByteArray, from: Int = 0, limit: Int = size): Int {
    val end = minOf(limit, size) - p.size
    for (i in maxOf(0, from)..end) {
        if (this[i] == p[0] && startsWith(p, i)) return i
    }
    return -1
}

/**
 * Locale.US keeps '.' as the decimal mark: 1536 gives "1.5 KB".
 */
internal fun humanBytes(n: Long): String = when {
    n < 1024L -> "$n B"
    n < 1024L * 1024 -> String.format(Locale.US, "%.1f KB", n / 1024.0)
    else -> String.format(Locale.US, "%.1f MB", n / (1024.0 * 1024.0))
}
