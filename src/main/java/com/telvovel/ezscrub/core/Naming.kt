package com.telvovel.ezscrub.core

/** How exported files are named. */
enum class Naming(val label: String) {
    /** Generic, neutral filename derived from a run timestamp. */
    GENERIC("New neutral name"),
    /** Preserve user filename base and append the export suffix. */
    KEEP("Keep file name"),
}
