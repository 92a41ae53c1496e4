package com.telvovel.ezscrub.data

import android.graphics.Bitmap
import com.telvovel.ezscrub.core.BlackFrame
import com.telvovel.ezscrub.core.ImageFormat
import com.telvovel.ezscrub.core.OutputFormat

/**
 * Capture processing on plain Android graphics: the frame is black-analyzed
 * on a downscaled copy, then run through the standard scrub pipeline.
 */
object CapturePipeline {

    /** Run the black-frame heuristics. The bitmap is left intact; only the
     *  scaled copy is freed. */
    fun analyze(bitmap: Bitmap): BlackFrame.Result {
        // Caps the longer side at 720 and never upscales: 4000×3000 gives scale 0.18, so the copy
        // is 720×540.
        val scale = minOf(1.0, 720.0 / maxOf(bitmap.width, bitmap.height))
        val small = if (scale < 1.0) {
            // coerceAtLeast(1) stops a very thin frame from rounding a side down to zero.
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                false,
            )
        } else bitmap
        val pixels = IntArray(small.width * small.height)
        small.getPixels(pixels, 0, small.width, 0, 0, small.width, small.height)
        val result = BlackFrame.analyze(pixels, small.width, small.height)
        // Identity check: when no scaling was needed, small is the caller's bitmap and must not be
        // recycled.
        if (small !== bitmap) small.recycle()
        return result
    }

    /** Scrub one captured frame through the standard export pipeline. */
    fun process(bitmap: Bitmap, opts: ProcessOptions): CaptureOutcome {
        // Runs first, on the intact bitmap, before any encoding.
        val black = analyze(bitmap)
        // Stage as lossless PNG; a SAME output format becomes PNG.
        val staged = Render.encode(bitmap, ImageFormat.PNG, 100)
        // The staged bytes are PNG, so SAME would otherwise mean PNG anyway; this makes that
        // explicit.
        val captureOpts = if (opts.output == OutputFormat.SAME) opts.copy(output = OutputFormat.PNG) else opts
        return CaptureOutcome(black, Processor.process(staged, captureOpts))
    }
}
