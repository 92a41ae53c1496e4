/*
 * Walks PNG chunks from the signature up to IEND, records a Finding for each chunk that carries
 * metadata, and, when write is set, copies only the kept chunks into a new byte stream. Kept
 * chunks are copied byte for byte with their original CRC, and a fresh IEND is added when the
 * input has none. EXIF payloads go to Exif.parse and XMP text goes to Xmp. The result pairs a
 * MetadataReport with the stripped bytes, or with null when only a scan was asked for.
 */
package com.telvovel.ezscrub.core

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.CRC32

/** PNG chunk walker. Allowlist of ancillary chunks that carry no privacy risk. */
internal object Png {
    // Chunks always safe to keep (color/critical/animation). Anything else
    // non-critical (lowercase 1st byte) is treated as non-essential and dropped.
    private val KEEP = setOf(
        "IHDR", "PLTE", "IDAT", "IEND", "tRNS", "gAMA", "cHRM", "sRGB", "sBIT",
        "bKGD", "acTL", "fcTL", "fdAT", "cICP", "mDCv", "cLLi",
    )

    /**
     * Walk PNG chunks. Build stripped output only when [write] is true.
     * @param keepIcc preserve the embedded ICC profile (color accuracy).
     */
    fun walk(b: ByteArray, keepIcc: Boolean, write: Boolean): Walk {
        if (!startsWith(b, ImageFormat.PNG_SIG)) throw ScrubException("Not PNG")
        val out = if (write) ByteArrayOutputStream(b.size) else null
        out?.write(ImageFormat.PNG_SIG)
        val found = ArrayList<Finding>()

        // Chunks start after the 8-byte signature; each one has a 4-byte length, a 4-byte type,
        // the data and a 4-byte CRC, so it needs 12 bytes of framing.
        var off = 8
        var w = 0; var h = 0
        var gpsLat: Double? = null; var gpsLon: Double? = null; var orient = 1
        var sawIend = false

        // The loop stops when fewer than 12 bytes remain, so a short tail is neither copied nor
        // reported.
        while (off + 12 <= b.size) {
            val lenL = be32(b, off)
            if (lenL < 0 || lenL > Int.MAX_VALUE) throw ScrubException("Bad chunk length")
            val len = lenL.toInt()
            // This rejects a length whose data plus CRC would run past the end of the array.
            if (len > b.size - off - 12) throw ScrubException("Bad chunk length")
            val type = ascii(b, off + 4, 4)
            val data = off + 8

            // An uppercase first letter marks a critical chunk, so an unknown critical chunk is
            // kept; an ancillary chunk survives only through KEEP or a case below.
            var keep = type in KEEP || type[0].isUpperCase()
            when (type) {
                "IHDR" -> if (len >= 8) { w = be32(b, data).toInt(); h = be32(b, data + 4).toInt() }
                "eXIf" -> {
                    // PNG eXIf stores a bare TIFF block; accept an
                    // `Exif\0\0`-prefixed variant too.
                    val payload = if (ascii(b, data, 6) == "Exif\u0000\u0000") data + 6 else data
                    // The copied range runs from payload to the end of the chunk data, so the
                    // optional 6-byte prefix is left out.
                    val ex = Exif.parse(b.copyOfRange(payload, data + len))
                    if (ex != null) {
                        found.addAll(ex.findings)
                        // A parsed block with no findings is still listed by size, because the
                        // chunk is dropped either way.
                        if (ex.findings.isEmpty()) {
                            found.add(Finding(Category.OTHER, "EXIF block", humanBytes(len.toLong())))
                        }
                        orient = ex.orientation; gpsLat = ex.latitude; gpsLon = ex.longitude
                    } else {
                        found.add(Finding(Category.OTHER, "EXIF block", humanBytes(len.toLong())))
                    }
                }
                "iCCP" -> {
                    found.add(Finding(Category.COLOR_PROFILE, "ICC color profile", keyword(b, data, len)))
                    // iCCP is ancillary, so it is copied only when keepIcc is set; the finding is
                    // recorded either way.
                    keep = keepIcc
                }
                "iTXt" -> {
                    val name = keyword(b, data, len)
                    // The byte after the keyword's NUL is the compression flag, and 1 means
                    // compressed.
                    val compressed = (data + name.length + 1 < b.size) &&
                        u8(b, data + name.length + 1) == 1
                    var p = data + name.length + 3 // keyword, NUL, comp flag, method
                    // Skips the NUL-terminated language tag and translated keyword. For keyword
                    // "Title" at data d, p starts at d+8 and ends up at the text.
                    repeat(2) { while (p < data + len && u8(b, p) != 0) p++; p++ } // language/translated
                    val text = if (!compressed && p <= data + len)
                        String(b, p, data + len - p, Charsets.UTF_8)
                    else "(compressed text, ${humanBytes(len.toLong())})"
                    found.add(textFinding(name, text))
                }
                "tEXt" -> {
                    val k = keyword(b, data, len)
                    // tEXt holds a keyword, a NUL and Latin-1 text; coerceAtLeast keeps the length
                    // at zero when the keyword fills the chunk.
                    val v = String(b, data + k.length + 1,
                        (len - k.length - 1).coerceAtLeast(0), Charsets.ISO_8859_1)
                    found.add(textFinding(k, v))
                }
                "zTXt" -> {
                    val k = keyword(b, data, len)
                    found.add(textFinding(k, "(compressed text, ${humanBytes(len.toLong())})"))
                }
                "tIME" -> if (len >= 7) {
                    // The year is 2 bytes at data; month, day, hour, minute and second follow at
                    // off+10 to off+14, that is data+2 to data+6.
                    found.add(Finding(Category.DATE_TIME, "Last modified",
                        String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                            be16(b, data), u8(b, off + 10), u8(b, off + 11),
                            u8(b, off + 12), u8(b, off + 13), u8(b, off + 14))))
                }
                "pHYs" -> found.add(Finding(Category.OTHER, "Pixel density", "print size hint"))
                "dSIG" -> found.add(Finding(Category.OTHER, "Digital signature", humanBytes(len.toLong())))
                else -> if (!keep) {
                    // Only dropped unknown chunks are reported; an unknown chunk that is kept
                    // produces no finding.
                    found.add(Finding(Category.OTHER, "Private chunk ($type)", humanBytes(len.toLong())))
                }
            }
            if (keep) out?.write(b, off, 12 + len)
            off += 12 + len
            if (type == "IEND") { sawIend = true; break }
        }
        // The written output always ends with IEND, even when the input lacked one.
        if (!sawIend) out?.write(chunk("IEND", ByteArray(0)))
        // Bytes after IEND are never copied; they are reported only when at least one of them is
        // non-zero.
        if (sawIend && off < b.size) {
            val trailing = b.copyOfRange(off, b.size)
            if (trailing.any { it != 0.toByte() }) {
                found.add(Finding(Category.OTHER, "Hidden data after the image", humanBytes(trailing.size.toLong())))
            }
        }

        // distinct() drops repeated findings under Finding's equality, for example from repeated
        // identical text chunks.
        val report = MetadataReport(ImageFormat.PNG, found.distinct(), orient, gpsLat, gpsLon, w, h)
        return Walk(report, out?.toByteArray())
    }

    /** Classify a PNG text key into a precise finding. */
    private fun textFinding(k: String, v: String): Finding = when {
        k == "XML:com.adobe.xmp" ->
            Finding(if (Xmp.hasLocation(v)) Category.LOCATION else Category.XMP,
                "XMP metadata", Xmp.summarize(v))
        k.equals("Software", true) -> Finding(Category.SOFTWARE, "Software", v.take(120))
        k.equals("Author", true) || k.equals("Copyright", true) -> Finding(Category.AUTHOR, k, v.take(120))
        k.equals("Creation Time", true) -> Finding(Category.DATE_TIME, "Creation time", v.take(120))
        // Raw profile text is reported by its length only, not by its content.
        k.startsWith("Raw profile type", true) -> Finding(Category.OTHER, "Embedded profile ($k)", humanBytes(v.length.toLong()))
        else -> Finding(Category.COMMENT, "Text: $k", v.trim().take(120).ifEmpty { "(empty)" })
    }

    private fun keyword(b: ByteArray, off: Int, len: Int): String {
        var e = off
        // The keyword ends at the first NUL, at the chunk end or after 80 bytes, whichever comes
        // first.
        while (e < off + len && e < off + 80 && u8(b, e) != 0) e++
        return String(b, off, e - off, Charsets.ISO_8859_1)
    }

    /**
     * Frames a chunk as length, type, data and then a CRC-32 over the type and data only;
     * chunk("IEND", empty) gives 12 bytes with length 0.
     */
    fun chunk(type: String, data: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream(data.size + 12)
        val tb = type.toByteArray(Charsets.ISO_8859_1)
        bos.write(int32(data.size.toLong()))
        bos.write(tb)
        bos.write(data)
        val crc = CRC32(); crc.update(tb); crc.update(data)
        bos.write(int32(crc.value))
        return bos.toByteArray()
    }

    /**
     * Writes the low 32 bits big-endian; v is a Long, so CRC values up to 0xFFFFFFFF pass through
     * unchanged.
     */
    private fun int32(v: Long): ByteArray = byteArrayOf(
        (v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte(),
    )
}
