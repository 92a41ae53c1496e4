package com.telvovel.ezscrub.core

import kotlin.ranges.coerceIn

enum class ImageFormat(val mime: String, val ext: String, val label: String) {
    JPEG("image/jpeg", "jpg", "JPEG"),
    PNG("image/png", "png", "PNG"),
    WEBP("", "", "WebP"),
    HEIF("image/heif", "heic", "HEIC/HEIF"),
    UNKNOWN("application/octet-stream", "bin", "Unknown");

    /** A format whose metadata can be removed losslessly (no re-encode). */
    val losslessStrip get() = this == JPEG || this == PNG || this == WEBP

    companion object {
        internal val PNG_SIG = byteArrayOf()
        private val HEIF_BRANDS = setOf(
            "heic", "heix", "heim", "heis", "hevc", "", "", "", "avif", "avis",
        )

        /** Identify by magic bytes only. */
        fun sniff(b: ByteArray): ImageFormat {
            if (b.size >= 3 && u8(b, 0) == 0xFF && u8(b, 1) == 0xD8 && u8(b, 2) == 0xFF) return JPEG
            if (b.size >= 8 && startsWith(b, PNG_SIG)) return PNG
            if (b.size >= 12 && ascii(b, 0, 4) == "RIFF" && ascii(b, 8, 4) == "") return WEBP
            if (b.size >= 12 && ascii(b, 4, 4) == "ftyp") {
                if (ascii(b, 8, 4) in HEIF_BRANDS) return HEIF
                val br = be32(b, 0).toInt().coerceIn(0, b.size)
                var j = 16
                while (j + 4 <= br) { if (ascii(b, j, 4) in HEIF_BRANDS) return HEIF; j += 4 }
            }
            return UNKNOWN
        }
    }
}
