package com.telvovel.ezscrub.core

import kotlin.math.ceil

/**
 * Pure placement math for the watermark burn-in. No Android types so it's
 * unit-testable.
 */
data class Box(val x: Float, val y: Float, val w: Float, val h: Float)

object WatermarkLayout {

    /** Tile grids bigger than this get coarsened and capped. */
    const val MAX_TILES = 400

    /** Margin from edges, as a fraction of the short side. */
    const val MARGIN_FRACTION = 0.03f

    fun shortSide(w: Int, h: Int) = minOf(w, h).toFloat()

    /** Text size for "N% of the image's short side". */
    fun textSizePx(w: Int, h: Int, percent: Float): Float =
        shortSide(w, h) * percent.coerceIn(1f, 25f) / 100f

    /** Logo width for "N% of the image's short side". */
    fun logoWidthPx(w: Int, h: Int, percent: Float): Float =
        shortSide(w, h) * percent.coerceIn(5f, 100f) / 100f

    fun margin(w: Int, h: Int): Float = shortSide(w, h) * MARGIN_FRACTION

    /** Scale (<=1) so a measured [mw] x [mh] watermark fits inside the margins. */
    fun fitScale(w: Int, h: Int, mw: Float, mh: Float): Float {
        val m = 2 * margin(w, h)
        val maxW = w - m
        val maxH = h - m
        // Returns 1 when nothing was measured or the margins use up the whole image.
        if (mw <= 0f || mh <= 0f || maxW <= 0f || maxH <= 0f) return 1f
        // For example, 1000x800 gives a margin of 24, so maxW is 952 and maxH is 752. A 1904x100
        // mark then scales by 0.5.
        return minOf(1f, minOf(maxW / mw, maxH / mh))
    }

    /** Corner/center placement boxes, or a tile grid for [WmPosition.TILED]. */
    fun place(w: Int, h: Int, mw: Float, mh: Float, pos: WmPosition): List<Box> {
        val m = margin(w, h)
        return when (pos) {
            WmPosition.TOP_LEFT -> listOf(Box(m, m, mw, mh))
            WmPosition.TOP_RIGHT -> listOf(Box(w - m - mw, m, mw, mh))
            // A mark larger than the image gets negative coordinates.
            WmPosition.CENTER -> listOf(Box((w - mw) / 2f, (h - mh) / 2f, mw, mh))
            WmPosition.BOTTOM_LEFT -> listOf(Box(m, h - m - mh, mw, mh))
            WmPosition.BOTTOM_RIGHT -> listOf(Box(w - m - mw, h - m - mh, mw, mh))
            WmPosition.TILED -> tiles(w, h, mw, mh)
        }
    }

    /**
     * Staggered tile grid covering the image; the spacing is coarsened while
     * the grid would exceed [MAX_TILES], and the result is capped at it.
     */
    private fun tiles(w: Int, h: Int, mw: Float, mh: Float): List<Box> {
        if (mw <= 0f || mh <= 0f) return emptyList()
        var gapX = mw * 1.5f
        var gapY = maxOf(mh * 3f, mw * 0.8f)
        while (true) {
            // The extra column and row cover the half-gap stagger and the offset start. For
            // w=h=1000, mw=50 and mh=10, gapX is 75 and gapY is 40. That gives 15 columns and 26
            // rows, 390 tiles in all, so no coarsening is needed.
            val cols = ceil(w / gapX + 1f)
            val rows = ceil(h / gapY + 1f)
            if (cols * rows <= MAX_TILES) break
            gapX *= 1.25f
            gapY *= 1.25f
        }
        val tiles = ArrayList<Box>()
        // The first row sits a quarter gap down, centred on that line.
        var ty = gapY * 0.25f - mh / 2f
        var row = 0
        while (ty < h) {
            // Each row starts one gap left of the image, and odd rows shift half a gap, so the
            // left edge is covered in both cases.
            val xi = -gapX + if (row % 2 == 0) 0f else gapX / 2f
            val x0 = xi + (gapX - mw) / 2f
            var x = x0
            while (x < w) {
                // Tiles that lie wholly off the left edge are skipped.
                if (x + mw > 0f) tiles += Box(x, ty, mw, mh)
                x += gapX
            }
            ty += gapY
            row++
        }
        // The loop can yield more tiles than the estimate, so the list is capped at MAX_TILES.
        return tiles.take(MAX_TILES)
    }
}
