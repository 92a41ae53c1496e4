package com.telvovel.ezscrub.core

/** Result of parsing an EXIF block. */
internal data class ExifInfo(val findings: List<Finding>, val orientation: Int, val latitude: Double?, val longitude: Double?)
