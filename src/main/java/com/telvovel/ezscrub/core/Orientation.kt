package com.telvovel.ezscrub.core

/**
 * Maps EXIF orientation (1..8). 5–8 are transposes and swap width/height.
 */
object Orientation {
    /**
     * For 5..8 the affine translation uses h for x' and w for y', matching the swapped output
     * size.
     */
    fun swapsDimensions(o: Int) = o in 5..8

    fun outputSize(w: Int, h: Int, o: Int): Pair<Int, Int> =
        if (swapsDimensions(o)) h to w else w to h

    /** 2x3 affine as [m00,m01,m02,m10,m11,m12] mapping source (x,y) → dest (x',y'). */
    fun affine(o: Int, w: Int, h: Int): FloatArray = when (o) {
        2 -> floatArrayOf(-1f, 0f, w.toFloat(), 0f, 1f, 0f)
        3 -> floatArrayOf(-1f, 0f, w.toFloat(), 0f, -1f, h.toFloat())
        4 -> floatArrayOf(1f, 0f, 0f, 0f, -1f, h.toFloat())
        5 -> floatArrayOf(0f, 1f, 0f, 1f, 0f, 0f)
        6 -> floatArrayOf(0f, -1f, h.toFloat(), 1f, 0f, 0f)
        7 -> floatArrayOf(0f, -1f, h.toFloat(), -1f, 0f, w.toFloat())
        8 -> floatArrayOf(0f, 1f, 0f, -1f, 0f, w.toFloat())
        else -> floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f) // 1 and unknown
    }

    /** Bake orientation into an ARGB pixel grid; output has [outputSize] dims. */
    fun applyToPixels(px: IntArray, w: Int, h: Int, o: Int): IntArray {
        val (ow, oh) = outputSize(w, h, o)
        val m = affine(o, w, h)
        val out = IntArray(ow * oh)
        // Walks source pixels. For orientations 1..8 each source maps to exactly one destination,
        // so every output cell is written once.
        for (y in 0 until h) for (x in 0 until w) {
            // Transform pixel centres, then subtract 0.5 so a flip sends x to w-1-x. Orientation
            // 2, w=4, x=0: -0.5+4-0.5 = 3.
            val sx = x + 0.5f; val sy = y + 0.5f
            val dx = (m[0] * sx + m[1] * sy + m[2] - 0.5f).toInt()
            val dy = (m[3] * sx + m[4] * sy + m[5] - 0.5f).toInt()
            out[dy * ow + dx] = px[y * w + x]
        }
        return out
    }
}
