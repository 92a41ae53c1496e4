package com.telvovel.ezscrub.core

/** What kind of metadata a finding represents, with its user-facing title. */
enum class Category(val title: String) {
    LOCATION("Location"),
    CAMERA("Camera & device"),
    DATE_TIME("Date & time"),
    AUTHOR("Owner & author"),
    SOFTWARE("Software & edits"),
    THUMBNAIL("Hidden preview images"),
    XMP("XMP metadata"),
    IPTC("IPTC / Photoshop"),
    COLOR_PROFILE("Color profile"),
    COMMENT("Comments & text"),
    OTHER("Other data")
}
