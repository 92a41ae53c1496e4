/*
 * Walks a JPEG byte array marker by marker, collecting findings about embedded metadata and, when
 * write is true, building a cleaned copy in the same pass. Each segment's header picks whether it
 * is parsed, reported, kept, dropped or rewritten. After a start-of-scan segment the entropy-coded
 * data is copied through unchanged until the next real marker. Any bytes after the end marker are
 * reported as hidden data. The scan's position, orientation, GPS and size fields feed a single
 * MetadataReport, returned with the cleaned bytes or null.
 */
package com.telvovel.ezscrub.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.min

/**
 * JPEG metadata walker. Dispatches each marker segment to its owning module (Exif, Xmp)
 * or to a small inline handler, and — when `write` is true — emits the cleaned stream in
 * the same pass. In `keepIcc` mode the color profile is preserved and re-emitted.
 */
internal object Jpeg {

    /**
     * ISO-8859-1 maps each character to exactly one byte, so the NUL terminators in the signatures
     * become single zero bytes.
     */
    private fun bytes(s: String) = s.toByteArray(Charsets.ISO_8859_1)
    private val EXIF_HEADER = bytes("Exif\u0000\u0000")
    private val XMP_HEADER = bytes("http://ns.adobe.com/xap/1.0/\u0000")
    private val XMP_EXTENDED_HEADER = bytes("http://ns.adobe.com/xmp/extension/\u0000")
    private val ICC_HEADER = bytes("ICC_PROFILE\u0000")
    private val MPF_HEADER = bytes("MPF\u0000")
    private val PHOTOSHOP_HEADER = bytes("Photoshop 3.0\u0000")
    private val JFIF_HEADER = bytes("JFIF\u0000")
    private val JFXX_HEADER = bytes("JFXX\u0000")
    private val ADOBE_HEADER = bytes("Adobe")

    @Throws(ScrubException::class, IOException::class)
    fun walk(data: ByteArray, keepIcc: Boolean, write: Boolean): Walk {
        val out = if (write) ByteArrayOutputStream(data.size) else null
        val findings = mutableListOf<Finding>()
        // The two start bytes are written here rather than copied, and pos begins at 2 without
        // checking them, so the input is assumed to open with them.
        out?.write(byteArrayOf(0xFF.toByte(), 0xD8.toByte()))

        var pos = 2
        var orientation = 1
        var latitude: Double? = null
        var longitude: Double? = null
        var width = 0
        var height = 0
        var iccSeen = 0
        var imageEnd = -1

        scan@ while (pos < data.size) {
            if (u8(data, pos) != 0xFF) throw ScrubException("Expected marker at $pos")
            pos++
            while (pos < data.size && u8(data, pos) == 0xFF) pos++
            if (pos >= data.size) break
            val marker = u8(data, pos)

            // End-of-image is written and stops the scan; imageEnd points just past it so the
            // trailer check can see anything that follows.
            if (marker == 0xD9) { out?.write(data, pos - 1, 2); imageEnd = pos + 1; break@scan }
            // These markers stand alone with no length field, so only the two marker bytes are
            // copied.
            if (marker == 0x01 || marker in 0xD0..0xD7) { out?.write(data, pos - 1, 2); pos++; continue }

            val segStart = pos + 1
            if (segStart + 2 > data.size) throw ScrubException("Truncated segment")
            val segLen = be16(data, segStart)
            // The length field counts its own two bytes, so a value below 2 is malformed.
            if (segLen < 2 || segStart + segLen > data.size) throw ScrubException("Bad segment length")
            val payloadStart = segStart + 2
            val payloadLen = segLen - 2
            var keep = true

            when (marker) {
                0xE1 -> when {
                    startsWith(data, EXIF_HEADER, payloadStart) -> {
                        val exif = Exif.parse(data.copyOfRange(payloadStart + EXIF_HEADER.size, payloadStart + payloadLen))
                        if (exif != null) {
                            findings += exif.findings
                            if (exif.findings.isEmpty()) findings += Finding(Category.OTHER, "EXIF block", humanBytes(payloadLen))
                            orientation = exif.orientation
                            // The first segment that yields GPS wins, while orientation is
                            // overwritten by every parsed EXIF block.
                            if (latitude == null) latitude = exif.latitude
                            if (longitude == null) longitude = exif.longitude
                        } else findings += Finding(Category.OTHER, "EXIF block", humanBytes(payloadLen))
                        keep = false
                    }
                    startsWith(data, XMP_HEADER, payloadStart) -> {
                        // The XMP packet is decoded as UTF-8 from just after its signature to the
                        // end of the segment.
                        val xmp = String(data, payloadStart + XMP_HEADER.size, payloadLen - XMP_HEADER.size, Charsets.UTF_8)
                        findings += Finding(
                            if (Xmp.hasLocation(xmp)) Category.LOCATION else Category.XMP,
                            "XMP metadata",
                            Xmp.summarize(xmp),
                        )
                        keep = false
                    }
                    startsWith(data, XMP_EXTENDED_HEADER, payloadStart) -> {
                        findings += Finding(Category.XMP, "Extended XMP", humanBytes(payloadLen))
                        keep = false
                    }
                    else -> {
                        findings += Finding(Category.OTHER, "App data (APP1)", ident(data, payloadStart, payloadLen))
                        keep = false
                    }
                }

                0xE2 -> when {
                    startsWith(data, ICC_HEADER, payloadStart) -> {
                        keep = keepIcc
                        // ICC profiles may span several APP2 chunks; only the first is reported,
                        // but every chunk follows keepIcc. The extra 2 skipped bytes sit between
                        // the signature and the profile data.
                        if (iccSeen++ == 0) {
                            findings += Finding(
                                Category.COLOR_PROFILE,
                                "ICC color profile",
                                iccName(data, payloadStart + ICC_HEADER.size + 2, payloadLen - ICC_HEADER.size - 2),
                            )
                        }
                    }
                    startsWith(data, MPF_HEADER, payloadStart) -> {
                        findings += Finding(Category.OTHER, "Multi-picture index", "points to extra images stored in the file")
                        keep = false
                    }
                    else -> {
                        findings += Finding(Category.OTHER, "App data (APP2)", ident(data, payloadStart, payloadLen))
                        keep = false
                    }
                }

                0xE0 -> {
                    when {
                        startsWith(data, JFIF_HEADER, payloadStart) && payloadLen >= 14 -> {
                            // Payload offsets 12 and 13 hold the thumbnail width and height: 5
                            // signature bytes plus version, units and two 2-byte densities come
                            // first.
                            val xt = u8(data, segStart + 14); val yt = u8(data, segStart + 15)
                            if (xt > 0 && yt > 0) findings += Finding(Category.THUMBNAIL, "JFIF thumbnail", "${xt}×${yt}")
                            if (out != null) {
                                // Re-emit the JFIF header with the thumbnail dimensions zeroed.
                                val seg = data.copyOfRange(payloadStart, segStart + 16)
                                // The copy spans payload bytes 0 through 13, 14 bytes in all, so
                                // the new length field 0x0010 is 16, which covers those 14 bytes
                                // plus the length field itself. Any thumbnail pixels after them
                                // are left out.
                                seg[12] = 0; seg[13] = 0
                                out.write(byteArrayOf(0xFF.toByte(), 0xE0.toByte(), 0x00, 0x10))
                                out.write(seg)
                            }
                            keep = false
                        }
                        startsWith(data, JFXX_HEADER, payloadStart) -> {
                            findings += Finding(Category.THUMBNAIL, "JFIF extension thumbnail", humanBytes(payloadLen))
                            keep = false
                        }
                        else -> {
                            findings += Finding(Category.OTHER, "App data (APP0)", ident(data, payloadStart, payloadLen))
                            keep = false
                        }
                    }
                }

                0xED -> {
                    val isPs = startsWith(data, PHOTOSHOP_HEADER, payloadStart)
                    findings += Finding(Category.IPTC, if (isPs) "IPTC / Photoshop data" else "App data (APP13)", humanBytes(payloadLen))
                    keep = false
                }

                0xEE -> {
                    // A short Adobe segment carries color transform info and is kept.
                    keep = startsWith(data, ADOBE_HEADER, payloadStart) && payloadLen <= 16
                    if (!keep) {
                        findings += Finding(Category.OTHER, "App data (APP14)", ident(data, payloadStart, payloadLen))
                    }
                }

                0xFE -> {
                    // Comment text is trimmed and capped at 120 characters; a blank comment is
                    // still reported as "(empty)".
                    val text = String(data, payloadStart, payloadLen, Charsets.ISO_8859_1).trim().take(120)
                    findings += Finding(Category.COMMENT, "JPEG comment", text.ifEmpty { "(empty)" })
                    keep = false
                }

                in 0xE3..0xEF -> {
                    findings += Finding(Category.OTHER, "App data (APP${marker - 0xE0})", ident(data, payloadStart, payloadLen))
                    keep = false
                }

                else -> {
                    // Frame header — read the image size, keep the segment.
                    if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC && payloadLen >= 5) {
                        height = be16(data, pos + 4)
                        width = be16(data, pos + 6)
                    }
                }
            }

            // Writing from pos - 1 includes the 0xFF, and segLen + 2 adds the two marker bytes to
            // the length-counted bytes.
            if (keep) out?.write(data, pos - 1, segLen + 2)
            pos = segStart + segLen

            if (marker == 0xDA) {
                var scan = pos
                // Inside scan data, 0xFF followed by 0x00, by another 0xFF or by a restart marker
                // is part of the stream. Any other pair ends the scan.
                while (scan + 1 < data.size) {
                    if (u8(data, scan) == 0xFF) {
                        val nxt = u8(data, scan + 1)
                        if (nxt != 0x00 && nxt != 0xFF && nxt !in 0xD0..0xD7) break
                    }
                    scan++
                }
                // If no marker is found, the rest of the file counts as scan data; the loop then
                // exits and an end marker is appended below.
                if (scan + 1 >= data.size) scan = data.size
                out?.write(data, pos, scan - pos)
                pos = scan
            }
        }

        // With no end marker seen, the output is closed with one and the whole input counts as
        // image, so no trailer is reported.
        if (imageEnd < 0) { out?.write(byteArrayOf(0xFF.toByte(), 0xD9.toByte())); imageEnd = data.size }
        if (imageEnd < data.size) {
            val trailer = data.copyOfRange(imageEnd, data.size)
            // A trailer made only of zero bytes is treated as padding and not reported.
            if (trailer.any { it != 0.toByte() }) {
                findings += Finding(Category.OTHER, "Hidden data after the photo", trailerHint(trailer))
            }
        }

        // Equal findings, such as repeated blocks with identical summaries, are collapsed.
        val report = MetadataReport(ImageFormat.JPEG, findings.distinct(), orientation, latitude, longitude, width, height)
        return Walk(report, out?.toByteArray())
    }

    private fun trailerHint(trailer: ByteArray): String {
        // Each hint is a plain substring search anywhere in the trailer, so several hints can
        // apply to one trailer.
        val hints = buildList {
            if (indexOf(trailer, "ftyp".toByteArray()) >= 0) add("motion-photo video")
            if (indexOf(trailer, byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())) >= 0) add("extra image (HDR gain map / depth map)")
            if (indexOf(trailer, "SEFT".toByteArray()) >= 0 || indexOf(trailer, "SEFH".toByteArray()) >= 0) add("Samsung extra data")
        }
        // Example: a trailer that contains "ftyp" gives its size followed by " — motion-photo
        // video".
        return humanBytes(trailer.size) + if (hints.isEmpty()) "" else " — ${hints.joinToString(", ")}"
    }

    /**
     * Builds a label from up to the first 24 payload bytes. It stops at the first zero byte and
     * keeps only printable ASCII, so "ABC\0" gives "ABC — size". A label that ends up blank falls
     * back to the size alone.
     */
    private fun ident(data: ByteArray, start: Int, length: Int): String {
        val head = StringBuilder()
        for (i in start until start + min(length, 24)) {
            val b = u8(data, i)
            if (b == 0) break
            if (b in 0x20..0x7E) head.append(b.toChar())
        }
        val name = head.toString()
        return if (name.isBlank()) humanBytes(length) else "$name — ${humanBytes(length)}"
    }

    /** Describes the profile by its size. */
    private fun iccName(@Suppress("UNUSED_PARAMETER") data: ByteArray, @Suppress("UNUSED_PARAMETER") start: Int, length: Int): String =
        humanBytes(length.coerceAtLeast(0))
}
