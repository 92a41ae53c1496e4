package com.telvovel.ezscrub.core

/** Where the watermark goes; the label is display text. */
enum class WmPosition(val label: String) {
    TOP_LEFT("Top left"),
    TOP_RIGHT("Top right"),
    CENTER("Center"),
    BOTTOM_LEFT("Bottom left"),
    BOTTOM_RIGHT("Bottom right"),
    TILED("Tiled"),
}
