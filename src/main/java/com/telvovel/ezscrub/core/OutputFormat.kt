package com.telvovel.ezscrub.core

/** User-selected output format. SAME keeps the input type where possible. */
enum class OutputFormat(val label: String) {
    /**
     * Resolved by Planner.resolveOutput; becomes JPEG when the input cannot be stripped
     * losslessly.
     */
    SAME("Same as original"),
    JPEG("JPEG"),
    PNG("PNG"),
    WEBP("WebP"),
}
