/*
 * Parses a TIFF-structured EXIF buffer into privacy findings, plus an orientation and GPS
 * coordinates. parse checks the byte-order marker and the magic number 42. It then reads IFD0
 * through the nested readIfd, follows IFD0's Exif and GPS pointers into their sub-directories, and
 * last reads IFD1 from the next-directory offset that IFD0 returned. Local helpers decode entries
 * against the same buffer through a Reader that answers -1 instead of reading out of range. One
 * shared visited set lets each directory offset be read only once, so a repeated or cyclic pointer
 * yields an empty map.
 */
package com.telvovel.ezscrub.core

import java.util.Locale

/**
 * A small TIFF/EXIF IFD parser that turns privacy-relevant tags into findings.
 *
 * It is deliberately defensive. Offsets and counts come from the file, so every
 * jump is bounds-checked and each directory is read at most once — a hostile or
 * truncated photo must not be able to crash the scanner or send it reading
 * outside the buffer.
 */
internal object Exif {

    /**
     * Reads 16- and 32-bit unsigned values in the buffer's byte order; an index that would run
     * past either end returns -1, so callers treat -1 as missing.
     */
    private class Reader(val bytes: ByteArray, val little: Boolean) {
        fun u16(i: Int): Int {
            if (i < 0 || i > bytes.size - 2) return -1
            return if (little) (u8(bytes, i) or (u8(bytes, i + 1) shl 8)) else be16(bytes, i)
        }
        fun u32(i: Int): Long {
            if (i < 0 || i > bytes.size - 4) return -1L
            return if (little) le32(bytes, i) else be32(bytes, i)
        }
    }

    /**
     * valueOffset is the absolute position of the data, either inside the 12-byte entry itself or
     * taken from the entry's offset field.
     */
    private class Entry(val tag: Int, val type: Int, val count: Long, val valueOffset: Int)

    private const val MAX_ENTRIES = 1000

    /** Size in bytes of one element for the TIFF field types we keep. */
    private fun typeSize(t: Int): Int = when (t) {
        // BYTE, ASCII, SBYTE and UNDEFINED take one byte; an unlisted type gives 0, which makes
        // dataLen 0 and places its value inline.
        1, 2, 6, 7 -> 1
        3, 8 -> 2
        4, 9, 11 -> 4
        5, 10, 12 -> 8
        else -> 0
    }

    /**
     * Returns null for a buffer under the 8-byte header, a byte-order marker other than II or MM,
     * or a magic number other than 42.
     */
    fun parse(tiff: ByteArray): ExifInfo? {
        if (tiff.size < 8) return null
        val little = when (ascii(tiff, 0, 2)) {
            "II" -> true
            "MM" -> false
            else -> return null
        }
        val r = Reader(tiff, little)
        if (r.u16(2) != 42) return null

        val findings = mutableListOf<Finding>()
        val visited = HashSet<Int>()

        // Returns the entries keyed by tag plus the next-directory offset, with 0 meaning none; a
        // later duplicate tag replaces an earlier one.
        fun readIfd(offset: Int): Pair<Map<Int, Entry>, Int> {
            if (offset <= 0 || offset + 2 > tiff.size || !visited.add(offset)) {
                return emptyMap<Int, Entry>() to 0
            }
            val count = r.u16(offset).coerceAtMost(MAX_ENTRIES)
            val entries = LinkedHashMap<Int, Entry>()
            for (i in 0 until count) {
                // Entries follow the 2-byte count at 12 bytes each: entry 3 of a directory at 100
                // starts at 100 + 2 + 36 = 138; a truncated directory stops at the first entry
                // that does not fit.
                val p = offset + 2 + i * 12
                if (p + 12 > tiff.size) break
                val tag = r.u16(p)
                val type = r.u16(p + 2)
                val cnt = r.u32(p + 4)
                // Computed as a Long, so a count near 2^32 times 8 cannot overflow; two SHORTs
                // give 4 and stay inline, while a 20-byte ASCII string is read through its offset.
                val dataLen = cnt * typeSize(type)
                // Values of up to four bytes sit inline; larger ones are referenced by offset.
                val voff = if (dataLen in 0..4) p + 8 else r.u32(p + 8).toInt()
                entries[tag] = Entry(tag, type, cnt, voff)
            }
            val nextAt = offset + 2 + count * 12
            // Without room for the 4-byte pointer the next offset is 0, which skips the thumbnail
            // directory.
            val next = if (nextAt + 4 <= tiff.size) r.u32(nextAt).toInt() else 0
            return entries to next
        }

        fun str(e: Entry?): String? {
            if (e == null) return null
            // Caps the string at 4096 bytes and reads it whole or not at all; ISO-8859-1 maps each
            // byte to one char, and a result that is empty after trimming becomes null.
            val len = e.count.coerceIn(0, 4096).toInt()
            if (e.valueOffset < 0 || e.valueOffset > tiff.size - len) return null
            return String(tiff, e.valueOffset, len, Charsets.ISO_8859_1)
                .trimEnd(*charArrayOf('\u0000')).trim().takeIf { it.isNotEmpty() }
        }

        fun short(e: Entry?): Int? = when {
            e == null -> null
            e.type == 3 -> r.u16(e.valueOffset)
            e.type == 4 -> r.u32(e.valueOffset).toInt()
            else -> null
        }

        // Each rational is an 8-byte numerator/denominator pair picked by index; an out-of-range
        // read (-1) or a zero denominator gives null.
        fun rational(e: Entry?, index: Int = 0): Double? {
            if (e == null || (e.type != 5 && e.type != 10)) return null
            val num = r.u32(e.valueOffset + index * 8)
            val den = r.u32(e.valueOffset + index * 8 + 4)
            if (num < 0 || den <= 0) return null
            return num.toDouble() / den
        }

        // Degrees, minutes and seconds stored as three rationals, as decimal degrees.
        fun dms(vals: Entry?): Double? {
            // Example: 51/1, 30/1 and 3600/100 give 51 + 30/60 + 36/3600 = 51.51; missing minutes
            // or seconds count as 0.
            val d = rational(vals, 0)
            val m = rational(vals, 1)
            val s = rational(vals, 2)
            if (d == null) return null
            return d + (m ?: 0.0) / 60.0 + (s ?: 0.0) / 3600.0
        }

        // Skips null values and cuts the rest to 200 characters, so lookups can be passed straight
        // in.
        fun add(category: Category, label: String, value: String?) {
            if (value != null) findings.add(Finding(category, label, value.take(200)))
        }

        // IFD0: the main image's own tags.
        val ifd0 = r.u32(4).toInt()
        val (tags, second) = readIfd(ifd0)

        add(Category.CAMERA, "Camera make", str(tags[271]))
        add(Category.CAMERA, "Camera model", str(tags[272]))
        add(Category.SOFTWARE, "Software", str(tags[305]))
        add(Category.DATE_TIME, "Date modified", str(tags[306]))
        add(Category.AUTHOR, "Artist", str(tags[315]))
        add(Category.AUTHOR, "Copyright", str(tags[33432]))
        add(Category.COMMENT, "Description", str(tags[270]))
        add(Category.CAMERA, "Host computer", str(tags[316]))
        // Missing, wrongly typed or out-of-range values fall back to 1; a stored 9 becomes 1.
        val orientation = (short(tags[274]) ?: 1).takeIf { it in 1..8 } ?: 1
        if (tags.containsKey(274)) add(Category.OTHER, "Orientation tag", orientationLabel(orientation))

        val subPointer = tags[34665]
        if (subPointer != null) {
            // The pointer's inline value is the sub-directory offset; an invalid or
            // already-visited one yields an empty map and no findings.
            val subOffset = r.u32(subPointer.valueOffset).toInt()
            val (sub, _) = readIfd(subOffset)
            add(Category.DATE_TIME, "Date taken", str(sub[36867]))
            add(Category.DATE_TIME, "Date digitized", str(sub[36868]))
            // The original-time offset is preferred, with the general offset as fallback.
            add(Category.DATE_TIME, "Time zone", str(sub[36881]) ?: str(sub[36880]))
            add(Category.CAMERA, "Lens make", str(sub[42035]))
            add(Category.CAMERA, "Lens model", str(sub[42036]))
            add(Category.CAMERA, "Camera serial number", str(sub[42033]))
            add(Category.AUTHOR, "Camera owner", str(sub[42032]))
            add(Category.OTHER, "Unique image ID", str(sub[42016]))
            sub[37500]?.let { add(Category.CAMERA, "Maker notes (hidden camera data)", "${it.count} bytes") }
            // Removes a leading ASCII marker, then any NULs and spaces around the comment text.
            sub[37510]?.let { entry ->
                val text = str(entry)?.removePrefix("ASCII")?.trim(*charArrayOf('\u0000', ' '))
                if (!text.isNullOrBlank()) add(Category.COMMENT, "User comment", text)
            }
            // Shooting settings: aperture, exposure time, ISO and focal length.
            val settings = buildList {
                rational(sub[33437])?.let { add("f/%.1f".format(Locale.US, it)) }
                rational(sub[33434])?.let {
                    // Sub-second exposures show as a reciprocal, so 0.004 gives 1/250 s, while 2.5
                    // gives 2.5 s.
                    add(if (it < 1 && it > 0) "1/${Math.round(1 / it)} s" else "%.1f s".format(Locale.US, it))
                }
                short(sub[34855])?.let { add("ISO $it") }
                rational(sub[37386])?.let { add("%.1f mm".format(Locale.US, it)) }
            }
            if (settings.isNotEmpty()) add(Category.CAMERA, "Camera settings", settings.joinToString(", "))
        }

        // GPS sub-IFD.
        var lat: Double? = null
        var lon: Double? = null
        val gpsPointer = tags[34853]
        if (gpsPointer != null) {
            val gpsOffset = r.u32(gpsPointer.valueOffset).toInt()
            val (gps, _) = readIfd(gpsOffset)
            // An S or W reference negates the value, so 33.5 with S gives -33.5.
            lat = dms(gps[2])?.let { if (str(gps[1])?.startsWith("S") == true) -it else it }
            lon = dms(gps[4])?.let { if (str(gps[3])?.startsWith("W") == true) -it else it }
            if (lat != null && lon != null)
                add(Category.LOCATION, "GPS coordinates", "%.5f, %.5f".format(Locale.US, lat, lon))
            rational(gps[6])?.let { add(Category.LOCATION, "GPS altitude", "%.0f m".format(Locale.US, it)) }
            str(gps[29])?.let { add(Category.LOCATION, "GPS date", it) }
            // Report the block itself only when none of its fields produced a location finding.
            if (gps.isNotEmpty() && findings.none { it.category == Category.LOCATION })
                add(Category.LOCATION, "GPS block", "${gps.size} GPS fields")
        }

        // IFD1: the embedded thumbnail.
        if (second > 0) {
            // If this offset was already read, the map is empty and no thumbnail finding is added.
            val (thumb, _) = readIfd(second)
            if (thumb.isNotEmpty()) {
                val offset = thumb[514]
                // The size is read from the entry's valueOffset; a missing entry or a non-positive
                // size reports just "present".
                val length = if (offset != null) r.u32(offset.valueOffset) else -1L
                add(
                    Category.THUMBNAIL, "Embedded thumbnail",
                    if (length > 0) "${humanBytes(length)} \u2014 can show the original, unedited photo"
                    else "present"
                )
            }
        }

        // lat and lon are returned even when only one was parsed and no coordinates finding was
        // added.
        return ExifInfo(findings, orientation, lat, lon)
    }

    /**
     * Labels the eight standard EXIF orientation values; any other value shows its raw number.
     */
    fun orientationLabel(o: Int): String = when (o) {
        1 -> "Normal"
        2 -> "Mirrored"
        3 -> "Rotated 180\u00b0"
        4 -> "Flipped vertically"
        5 -> "Mirrored + rotated 90\u00b0"
        6 -> "Rotated 90\u00b0"
        7 -> "Mirrored + rotated 270\u00b0"
        8 -> "Rotated 270\u00b0"
        else -> "Unknown ($o)"
    }
}
