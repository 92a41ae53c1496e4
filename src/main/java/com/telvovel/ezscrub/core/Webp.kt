/*
 * Rebuilds a WebP by walking its RIFF chunks, collecting findings along the way and copying only
 * the pixel and animation chunks into a new body. A kept ICCP chunk is also copied. Orientation,
 * GPS and dimensions are gathered in the same pass. Once the loop ends, the VP8X flag byte is
 * patched and a fresh RIFF header is written with the new size.
 */
package com.telvovel.ezscrub.core

import java.io.ByteArrayOutputStream

/**
 * WebP: RIFF chunk walker. Keep VP8X/VP8/VP8L/ALPH/ANIM/ANMF (pixels/animation),
 * drop the metadata chunks. The VP8X header's XMP/EXIF/ICC flag bits are
 * cleared for the chunks that were dropped.
 */
internal object Webp {

    /**
     * Chunk IDs are exactly four bytes, so "VP8 " keeps its trailing space.
     */
    private val KEEP = setOf("VP8X", "VP8 ", "VP8L", "ALPH", "ANIM", "ANMF")

    fun walk(b: ByteArray, keepIcc: Boolean, write: Boolean): Walk {
        // The RIFF size counts from offset 8. A header claiming 1000 in a 600-byte file gives end
        // = 600.
        val end = (8 + le32(b, 4)).coerceAtMost(b.size.toLong()).toInt()

        val findings = mutableListOf<Finding>()
        val out = if (write) ByteArrayOutputStream(b.size) else null
        var vp8xAt = -1
        // Chunks begin after "RIFF", the size field and "WEBP".
        var p = 12
        var iccKept = false
        var orientation = 1
        var lat: Double? = null
        var lon: Double? = null
        var width = 0
        var height = 0

        while (p + 8 <= end) {
            val id = ascii(b, p, 4)
            val len = le32(b, p + 4)
            // A length running past the real file size aborts the walk; strip reports this, scan
            // turns it into a malformed report.
            if (len < 0 || p + 8 + len > b.size) throw ScrubException("Bad chunk length")
            val dataOff = p + 8
            val size = len.toInt()

            // Metadata cases below may override keep; ICCP does.
            var keep = id in KEEP
            when (id) {
                "EXIF" -> {
                    // Some writers prefix an "Exif\0\0" header inside the chunk.
                    val tiff = if (ascii(b, dataOff, 6) == "Exif\u0000\u0000") dataOff + 6 else dataOff
                    val m = Exif.parse(b.copyOfRange(tiff, dataOff + size))
                    if (m != null) {
                        findings += m.findings
                        // An EXIF chunk that parses but yields no findings is still reported, so
                        // its removal is visible.
                        if (m.findings.isEmpty()) findings += Finding(Category.OTHER, "EXIF block", humanBytes(len))
                        orientation = m.orientation; lat = m.latitude; lon = m.longitude
                    } else {
                        findings += Finding(Category.OTHER, "EXIF block", humanBytes(len))
                    }
                }
                "ICCP" -> {
                    findings += Finding(Category.COLOR_PROFILE, "ICC color profile", humanBytes(len))
                    // iccKept later decides whether the VP8X ICC bit survives.
                    keep = keepIcc
                    iccKept = keep
                }
                "XMP " -> {
                    val xml = String(b, dataOff, size, Charsets.UTF_8)
                    findings += Finding(if (Xmp.hasLocation(xml)) Category.LOCATION else Category.XMP,
                        "XMP metadata", Xmp.summarize(xml))
                }
                "VP8X" -> if (size >= 10) {
                    // VP8X stores canvas width and height minus one as 24-bit little-endian
                    // values.
                    width = 1 + (u8(b, dataOff + 4) or (u8(b, dataOff + 5) shl 8) or (u8(b, dataOff + 6) shl 16))
                    height = 1 + (u8(b, dataOff + 7) or (u8(b, dataOff + 8) shl 8) or (u8(b, dataOff + 9) shl 16))
                }
                "VP8L" -> if (size >= 5 && width == 0) {
                    val bits = le32(b, dataOff + 1)
                    // Two 14-bit fields, each stored minus one, packed after the chunk's first
                    // byte.
                    width = ((bits and 0x3FFF) + 1).toInt(); height = (((bits shr 14) and 0x3FFF) + 1).toInt()
                }
                "VP8 " -> if (size >= 10 && width == 0) {
                    // Masking with 0x3F keeps 14 bits per dimension and drops the top two bits.
                    width = (u8(b, dataOff + 6) or ((u8(b, dataOff + 7) and 0x3F) shl 8))
                    height = (u8(b, dataOff + 8) or ((u8(b, dataOff + 9) and 0x3F) shl 8))
                }
                else -> if (!keep) findings += Finding(Category.OTHER, "Private chunk (${id.trim()})", humanBytes(len))
            }

            // Odd payloads get one pad byte: size 5 gives 8 + 5 + 1 = 14.
            val chunkTotal = 8 + size + (size and 1) // word-aligned
            if (keep && out != null) {
                // The offset within the new body, not the input, since dropped chunks shift
                // positions.
                if (id == "VP8X") vp8xAt = out.size()
                val n = minOf(chunkTotal, b.size - p)
                // If the file ends before the pad byte, a zero is written so the output stays
                // even-aligned.
                out.write(b, p, n); if (n < chunkTotal) out.write(0)
            }
            p += chunkTotal
        }

        // Bytes past both the last chunk and the RIFF end are trailing data; all-zero padding is
        // ignored.
        val tail = minOf(p, b.size).coerceAtLeast(end)
        if (tail < b.size) {
            val rest = b.copyOfRange(tail, b.size)
            if (rest.any { it != 0.toByte() }) {
                findings += Finding(Category.OTHER, "Hidden data after the image", humanBytes(rest.size.toLong()))
            }
        }

        var bytes: ByteArray? = null
        if (out != null) {
            val body = out.toByteArray()
            if (vp8xAt >= 0) {
                // The flags byte is the first payload byte, right after the 8-byte chunk header.
                val flags = body[vp8xAt + 8].toInt()
                // Clear XMP(0x04) EXIF(0x08) and ICC(0x20) bits unless an ICC profile was kept.
                body[vp8xAt + 8] = (if (iccKept) flags and 0xF3 else flags and 0xD3).toByte()
            }
            // 12 accounts for "RIFF", the size field and "WEBP".
            val total = body.size + 12
            val final = ByteArrayOutputStream(total)
            // The RIFF size excludes the first 8 bytes, so it equals body size plus 4.
            final.write("RIFF".toByteArray()); final.write(le((total - 8).toLong()))
            final.write("WEBP".toByteArray()); final.write(body)
            bytes = final.toByteArray()
        }
        // distinct() merges identical findings, e.g. from repeated chunks.
        return Walk(
            MetadataReport(ImageFormat.WEBP, findings.distinct(), orientation, lat, lon, width, height),
            bytes
        )
    }

    /**
     * Low byte first, matching the little-endian RIFF size field.
     */
    private fun le(v: Long) = byteArrayOf((v and 0xFF).toByte(), (v shr 8 and 0xFF).toByte(),
        (v shr 16 and 0xFF).toByte(), (v shr 24 and 0xFF).toByte())
}
