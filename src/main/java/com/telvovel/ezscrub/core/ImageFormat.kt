/*
 * Lists the handled image formats with their MIME type, extension and display label, and
 * identifies a buffer's format from its leading bytes alone. The JPEG, PNG and WebP signatures are
 * checked in that order, then an ftyp box whose major or compatible brands appear in HEIF_BRANDS.
 */
package com.telvovel.ezscrub.core

enum class ImageFormat(val mime: String, val ext: String, val label: String) {
    JPEG("image/jpeg", "jpg", "JPEG"),
    PNG("image/png", "png", "PNG"),
    WEBP("image/webp", "webp", "WebP"),
    HEIF("image/heif", "heic", "HEIC/HEIF"),
    UNKNOWN("application/octet-stream", "bin", "Unknown");

    /** A format whose metadata can be removed losslessly (no re-encode). */
    val losslessStrip get() = this == JPEG || this == PNG || this == WEBP

    companion object {
        internal val PNG_SIG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        private val HEIF_BRANDS = setOf(
            "heic", "heix", "heim", "heis", "hevc", "hevx", "mif1", "msf1", "avif", "avis",
        )

        /** Identify by magic bytes only. */
        fun sniff(b: ByteArray): ImageFormat {
            // A JPEG SOI marker must be followed by the 0xFF of the next marker.
            if (b.size >= 3 && u8(b, 0) == 0xFF && u8(b, 1) == 0xD8 && u8(b, 2) == 0xFF) return JPEG
            if (b.size >= 8 && startsWith(b, PNG_SIG)) return PNG
            // The RIFF size at bytes 4 to 7 is not checked.
            if (b.size >= 12 && ascii(b, 0, 4) == "RIFF" && ascii(b, 8, 4) == "WEBP") return WEBP
            if (b.size >= 12 && ascii(b, 4, 4) == "ftyp") {
                if (ascii(b, 8, 4) in HEIF_BRANDS) return HEIF
                // The box size is clamped to the buffer, so a size below 20 scans no brands; with
                // a size of 24, the brands at offsets 16 and 20 are checked.
                val boxEnd = be32(b, 0).toInt().coerceIn(0, b.size)
                // Compatible brands start after the 4-byte minor version at offset 12.
                var j = 16
                while (j + 4 <= boxEnd) { if (ascii(b, j, 4) in HEIF_BRANDS) return HEIF; j += 4 }
            }
            return UNKNOWN
        }
    }
}
