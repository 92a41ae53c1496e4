package com.telvovel.ezscrub.core

/**
 * A format-agnostic summary of what the scrubber found in one image.
 */
data class MetadataReport(
    val format: ImageFormat,
    val findings: List<Finding>,
    /** EXIF orientation seen in the file. */
    val orientation: Int = 1,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val width: Int = 0,
    val height: Int = 0,
) {
    val isClean: Boolean get() = findings.isEmpty()
    val hasGps: Boolean get() = findings.any { it.category == Category.LOCATION }
    fun categories(): Set<Category> = findings.map { it.category }.toSet()

    /** True when every finding falls into one of the ignored categories. */
    fun cleanIgnoring(ignore: Set<Category>): Boolean = findings.none { it.category !in ignore }
}
