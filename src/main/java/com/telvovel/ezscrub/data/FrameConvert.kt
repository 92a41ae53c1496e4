/*
 * Builds a mutable ARGB_8888 bitmap from a row-strided RGBA byte buffer. Only the first four bytes
 * of each pixel are read, in R, G, B, A order.
 */
package com.telvovel.ezscrub.data

import android.graphics.Bitmap
import java.nio.ByteBuffer

/**
 * Converts an RGBA plane buffer into a mutable ARGB_8888 [Bitmap].
 */
object FrameConvert {

    fun toBitmap(
        buffer: ByteBuffer,
        width: Int,
        height: Int,
        pixelStride: Int,
        rowStride: Int,
    ): Bitmap {
        require(width > 0 && height > 0) { "empty frame" }
        // Each pixel needs at least four bytes, and each row must fit width pixels at the given
        // stride.
        require(pixelStride >= 4 && rowStride >= width * pixelStride) { "unexpected frame layout" }
        // The duplicate has its own position and limit, so the caller's buffer state is untouched.
        // clear() then resets position to zero and limit to capacity.
        val buf = buffer.duplicate()
        buf.clear()
        val pixels = IntArray(width * height)
        val rowBytes = width * pixelStride
        val rowB = ByteArray(rowBytes)
        for (y in 0 until height) {
            val start = y * rowStride
            // Defensive bound: never read past the buffer end.
            val toRead = minOf(rowBytes, buf.limit() - start)
            // A truncated buffer stops the loop. Unreached rows keep the array's zero default,
            // which is transparent black.
            if (toRead <= 0) break
            buf.position(start)
            buf.get(rowB, 0, toRead)
            val out = y * width
            var i = 0
            var x = 0
            // The i + 3 check keeps all four bytes of a pixel within the bytes actually read for
            // this row.
            while (x < width && i + 3 < toRead) {
                val r = rowB[i].toInt() and 0xFF
                val g = rowB[i + 1].toInt() and 0xFF
                val b = rowB[i + 2].toInt() and 0xFF
                val a = rowB[i + 3].toInt() and 0xFF
                // Repacks RGBA bytes as an ARGB int. For example, bytes 10, 20, 30, 255 become
                // 0xFF0A141E.
                pixels[out + x] = (a shl 24) or (r shl 16) or (g shl 8) or b
                i += pixelStride
                x++
            }
        }
        // A bitmap created from an int array is immutable, so the mutable copy is what callers
        // receive.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
            .copy(Bitmap.Config.ARGB_8888, true)
    }
}
