/*
 * Scans a HEIC/HEIF byte buffer for EXIF and XMP by searching for byte patterns rather than
 * walking boxes, and builds a MetadataReport. EXIF is taken from just after an "Exif\0\0" marker,
 * or failing that from the earliest TIFF byte-order header, and a window of up to 256 KiB goes to
 * Exif.parse for findings, orientation and GPS coordinates. XMP is cut from "<x:xmpmeta" to its
 * closing tag and summarized.
 */
package com.telvovel.ezscrub.core

import kotlin.math.min

/** Find XMP / EXIF presence in a HEIC/HEIF file — detect only. */
internal object Heif {
    private val EXIF = "Exif\u0000\u0000".toByteArray(Charsets.ISO_8859_1)
    private val XMP = "<x:xmpmeta".toByteArray(Charsets.ISO_8859_1)

    fun scan(b: ByteArray): MetadataReport {
        val findings = ArrayList<Finding>()

        val ei = indexOf(b, EXIF)
        // Skips the six marker bytes so parsing starts at the TIFF header; -1 means no marker was
        // found.
        val ex = if (ei >= 0) ei + EXIF.size else -1
        var orientation = 1
        var lat: Double? = null
        var lon: Double? = null
        if (ex < 0) {
            val bigEndian = indexOf(b, byteArrayOf(0x4D, 0x4D, 0x00, 0x2A))
            val littleEndian = indexOf(b, byteArrayOf(0x49, 0x49, 0x2A, 0x00))
            // Uses whichever byte-order header occurs first; -1 when neither does.
            val tiff = listOf(bigEndian, littleEndian).filter { it >= 0 }.minOrNull() ?: -1
            if (tiff >= 0) {
                val end = min(b.size, tiff + 256 * 1024)
                val info = Exif.parse(b.copyOfRange(tiff, end))
                if (info != null) {
                    findings += info.findings; orientation = info.orientation; lat = info.latitude; lon = info.longitude
                }
                // Keeps a placeholder finding when a header exists but parsing yields no findings.
                if (findings.isEmpty()) findings += Finding(Category.OTHER, "EXIF block", "present")
            }
        } else {
            val info = Exif.parse(b.copyOfRange(ex, min(b.size, ex + 256 * 1024)))
            if (info != null) {
                findings += info.findings; orientation = info.orientation; lat = info.latitude; lon = info.longitude
            }
            if (findings.isEmpty()) findings += Finding(Category.OTHER, "EXIF block", "present")
        }

        val xi = indexOf(b, XMP)
        if (xi >= 0) {
            // Adding 12, the closing tag's length, keeps the tag in the slice; without the tag,
            // the slice takes up to 64 KiB.
            val end = indexOf(b, "</x:xmpmeta>".toByteArray(), xi).let { if (it >= 0) it + 12 else min(b.size, xi + 64 * 1024) }
            val xmp = String(b, xi, end - xi)
            val loc = Xmp.hasLocation(xmp)
            findings += Finding(if (loc) Category.LOCATION else Category.XMP, "XMP metadata", Xmp.summarize(xmp))
        }
        // Duplicate findings with equal category, label and value are dropped.
        return MetadataReport(ImageFormat.HEIF, findings.distinct(), orientation, lat, lon)
    }
}
