package com.telvovel.ezscrub.core

import kotlin.math.max
import kotlin.math.sqrt

/**
 * Checks whether a frame is almost entirely black, which suggests the content
 * was protected from capture.
 *
 * Tuned conservatively. It ignores the top/bottom bands, ignores
 * fully-transparent pixels, and only fires above a high black-share threshold.
 *
 * Pure and allocation-light.
 */
object BlackFrame {

    /** A pixel counts as black only at or below this value on every channel. */
    const val CHANNEL_MAX = 8

    /** Share of (sampled) pixels that must be black to call it locked. */
    const val THRESHOLD = 0.995

    data class Result(val blackShare: Double, val sampled: Int, val likelyProtected: Boolean)

    /**
     * @param argb pixels in ARGB order (alpha in the high byte)
     * @param ignoreTop fraction of height to skip at the top
     * @param ignoreBottom fraction of height to skip at the bottom
     * @param maxSamples soft cap on pixels examined (subsamples large images)
     */
    fun analyze(
        argb: IntArray,
        width: Int,
        height: Int,
        ignoreTop: Double = 0.07,
        ignoreBottom: Double = 0.07,
        maxSamples: Int = 40_000
    ): Result {
        require(width > 0 && height > 0 && argb.size >= width * height) { "bad frame" }

        val top = (height * ignoreTop).toInt().coerceIn(0, height - 1)
        val bottom = (height - (height * ignoreBottom).toInt()).coerceIn(top + 1, height)
        val bandHeight = bottom - top

        // Stride so we sample at most ~maxSamples pixels even for huge images.
        val total = bandHeight.toLong() * width
        val stride = max(1, sqrt(total.toDouble() / maxSamples).toInt())

        var sampled = 0
        var black = 0
        var y = top
        while (y < bottom) {
            val row = y * width
            var x = 0
            while (x < width) {
                val p = argb[row + x]
                val a = (p ushr 24) and 0xFF
                val r = (p shr 16) and 0xFF
                val g = (p shr 8) and 0xFF
                val b = p and 0xFF
                sampled++
                if (a == 0 || (r <= CHANNEL_MAX && g <= CHANNEL_MAX && b <= CHANNEL_MAX)) {
                    black++
                }
                x += stride
            }
            y += stride
        }

        val share = if (sampled == 0) 0.0 else black.toDouble() / sampled
        return Result(share, sampled, share >= THRESHOLD)
    }
}
