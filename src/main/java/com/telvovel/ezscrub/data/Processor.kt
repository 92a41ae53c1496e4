/*
 * Turns raw image bytes into scrubbed output. It scans the input, plans, and then either strips
 * metadata losslessly or, when the plan or a failed strip requires it, decodes, watermarks,
 * re-encodes and strips again. Both paths end in the same checks: Verifier and a bounds-only
 * decode. Any failure surfaces as a ProcessException carrying a readable message.
 */
package com.telvovel.ezscrub.data

import android.graphics.BitmapFactory
import com.telvovel.ezscrub.core.ImageFormat
import com.telvovel.ezscrub.core.Mode
import com.telvovel.ezscrub.core.Planner
import com.telvovel.ezscrub.core.ScrubException
import com.telvovel.ezscrub.core.Scrubber
import com.telvovel.ezscrub.core.Verifier

/**
 * The shared scrub-and-stamp pipeline. Pure byte-level logic:
 * scan → plan → strip, or decode → watermark → encode → strip → verify.
 * No Android Uri/storage dependencies — callers handle I/O.
 */
object Processor {

    fun process(input: ByteArray, o: ProcessOptions): Processed {
        val report = Scrubber.scan(input)
        if (report.format == ImageFormat.UNKNOWN) {
            throw ProcessException("Not a JPEG, PNG, WebP or HEIC picture")
        }
        // drawWatermark runs only on the re-encode path, so whether a stamp is wanted is passed to
        // the planner.
        val willStamp = o.watermark.active(o.logo != null)
        var plan = Planner.plan(report.format, report.orientation, willStamp, o.output)

        // Fast path: clean re-emit, no pixel work.
        var out: ByteArray? = null
        if (plan.mode == Mode.LOSSLESS) {
            // A ScrubException is swallowed. out stays null, and the plan is switched to REENCODE
            // so unusual files still go through the pixel path.
            try {
                out = Scrubber.strip(input, o.keepColorProfile)
            } catch (_: ScrubException) {
            }
            if (out == null) {
                plan = plan.copy(mode = Mode.REENCODE, reason = "unusual file structure, re-encoded")
            }
        }

        var resized: String? = null
        if (out == null) {
            val decoded = try {
                Render.decode(input, report.format, report.orientation, o.maxPixels, !o.keepColorProfile)
            } catch (e: OutOfMemoryError) {
                throw ProcessException("Not enough memory for this photo")
            } catch (e: Exception) {
                throw ProcessException(e.message ?: "Couldn't decode this photo")
            }
            if (decoded.downscaled) {
                resized = "${decoded.sourceWidth}×${decoded.sourceHeight} → " +
                    "${decoded.bitmap.width}×${decoded.bitmap.height}"
            }
            try {
                Render.drawWatermark(decoded.bitmap, o.watermark, o.logo)
                val encoded = Render.encode(decoded.bitmap, plan.output, o.quality)
                // Second strip pass erases whatever the encoder added.
                out = Scrubber.strip(encoded, o.keepColorProfile)
            } finally {
                // Runs even when drawing or encoding throws, so the decoded bitmap is always freed
                // here.
                decoded.bitmap.recycle()
            }
        }

        val bytes = out ?: throw ProcessException("No output")
        val verify = Verifier.verify(bytes, o.keepColorProfile)
        // Dirty output is never returned. The message lists leftover labels followed by raw hits.
        if (!verify.clean) {
            throw ProcessException(
                "Safety check failed: " +
                    (verify.leftovers.map { it.label } + verify.rawHits).joinToString(),
            )
        }
        // Only header dimensions are read, with no pixel allocation. Non-positive sizes mean the
        // bytes don't open as a picture.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw ProcessException("Safety check failed: output doesn't open as a picture")
        }
        // The format comes from the verifier's reading of the final bytes, not from plan.output.
        return Processed(bytes, verify.format, plan, report, verify, resized)
    }
}
