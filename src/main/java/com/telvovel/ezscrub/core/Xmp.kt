/*
 * Spots kinds of private data in an XMP packet by case-sensitive substring search over the raw
 * text, without parsing it as XML. summarize labels every matching hint after a size string, while
 * hasLocation checks only the two GPS coordinate tags.
 */
package com.telvovel.ezscrub.core

/** XMP packet helpers: surface the packet's presence and the kinds of data it hints at. */
object Xmp {

    /**
     * Needle-to-label pairs. Several needles share one label, and the order of this list sets the
     * order of labels in the summary.
     */
    private val hints = listOf(
        "GPSLatitude" to "location",
        "GPSLongitude" to "location",
        "LocationCreated" to "location",
        "City" to "location",
        "CreateDate" to "dates",
        "DateCreated" to "dates",
        "ModifyDate" to "dates",
        "DateTimeOriginal" to "dates",
        "tiff:Make" to "camera",
        "tiff:Model" to "camera",
        "SerialNumber" to "camera",
        "Lens" to "camera",
        "CreatorTool" to "software",
        "stEvt:" to "edit history",
        "History" to "edit history",
        "dc:creator" to "author",
        "rights" to "author",
        "MotionPhoto" to "motion photo",
        "GCamera" to "camera",
        "hdrgm" to "HDR gain map",
        "DocumentID" to "document IDs",
    )

    /** A one-line, human summary of what an XMP packet contains. */
    fun summarize(xml: String): String {
        // The LinkedHashSet drops repeated labels and keeps first-seen order. For example,
        // GPSLatitude plus City still yields a single "location".
        val found = LinkedHashSet<String>()
        for ((needle, label) in hints) if (xml.contains(needle)) found.add(label)
        // Size is taken from the string's character count, not its encoded byte length.
        val size = humanBytes(xml.length)
        return if (found.isEmpty()) size else "$size — includes ${found.joinToString(", ")}"
    }

    /**
     * Narrower than the "location" label: a packet with only LocationCreated or City returns false
     * here.
     */
    fun hasLocation(xml: String): Boolean =
        xml.contains("GPSLatitude") || xml.contains("GPSLongitude")
}
