/*
 * Turns encoded image bytes into a bounded, upright, mutable bitmap, can paint a text or logo
 * watermark onto it in place, and compresses it back to bytes. HEIF and unknown input goes through
 * ImageDecoder, which scales to the pixel budget as it decodes. Other formats go through
 * BitmapFactory, which power-of-two samples and then scales exactly. The expected order is decode,
 * then drawWatermark, then encode, because the watermark step draws with a Canvas and needs the
 * mutable bitmap that decode requests. applyOrientation recycles any bitmap it rotates, so only
 * its return value stays usable.
 */
package com.telvovel.ezscrub.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import com.telvovel.ezscrub.core.ImageFormat
import com.telvovel.ezscrub.core.Orientation
import com.telvovel.ezscrub.core.WatermarkLayout
import com.telvovel.ezscrub.core.WmPosition
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Decode, orientation bake, watermark and encode.
 *  Memory is bounded by a total pixel count rather than a side length. */
object Render {
    /**
     * At 4 bytes per ARGB_8888 pixel, this budget is about 128 MB of bitmap memory.
     */
    const val MAX_PIXELS = 32_000_000L        // input (decode) budget

    /** Decodes with inSampleSize, hard-downsamples past the pixel budget, then
     *  bakes orientation. HEIF and unknown formats go through ImageDecoder and
     *  are returned without an extra orientation bake. */
    @Throws(IOException::class)
    fun decode(bytes: ByteArray, format: ImageFormat, orientation: Int,
               maxPixels: Long, srgb: Boolean): Decoded {
        val bmp: Bitmap
        val rawW: Int
        val rawH: Int
        // This branch returns early, so no orientation is baked here, and the reported size is the
        // header size even when the bitmap was scaled down.
        if (format == ImageFormat.HEIF || format == ImageFormat.UNKNOWN) {
            // check throws IllegalStateException, not IOException, on older releases.
            check(Build.VERSION.SDK_INT >= 28) { "HEIC needs Android 9 or newer" }
            var w = 0; var h = 0
            val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
            bmp = ImageDecoder.decodeBitmap(source) { d, info, _ ->
                w = info.size.width; h = info.size.height
                // Software, mutable pixels let drawWatermark paint into the result with a Canvas.
                d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                d.isMutableRequired = true
                if (srgb) d.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
                val total = w.toLong() * h
                if (total > maxPixels) {
                    // Scaling both sides by the square root scales the area by the budget ratio:
                    // 8000×6000 (48M) with a 32M budget gives s≈0.8165 and a target of about
                    // 6531×4898.
                    val s = sqrt(maxPixels.toDouble() / total)
                    d.setTargetSize(maxOf(1, (w * s).toInt()), maxOf(1, (h * s).toInt()))
                }
            }
            rawW = w; rawH = h
            return Decoded(bmp, rawW, rawH)
        } else {
            // A bounds-only decode reads the header without allocating pixels, so outWidth and
            // outHeight are -1 when the bytes can't be parsed.
            val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
            rawW = probe.outWidth; rawH = probe.outHeight
            check(rawW > 0 && rawH > 0) { "Android couldn't read this picture" }
            var sample = 1
            // Sampling doubles only while halving both sides would still meet the budget. For
            // 16000×12000 and 32M, sample 2 gives 8000×6000 (48M), because sample 4 would give
            // 12M. The exact scale below trims the rest. toLong keeps the product from overflowing
            // Int.
            while (rawW.toLong() / (sample * 2) * (rawH / (sample * 2)) >= maxPixels) sample *= 2
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inMutable = true
                if (srgb) inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
            }
            // checkNotNull turns a failed decode into IllegalStateException.
            val sampled = checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)) {
                "Android couldn't decode this picture" }
            val total = sampled.width.toLong() * sampled.height
            bmp = if (total > maxPixels) {
                val s = sqrt(maxPixels.toDouble() / total)
                val smaller = Bitmap.createScaledBitmap(sampled,
                    maxOf(1, (sampled.width * s).toInt()),
                    maxOf(1, (sampled.height * s).toInt()), true)
                // createScaledBitmap can hand back the same instance, and this guard keeps the
                // returned bitmap from being recycled.
                if (smaller != sampled) sampled.recycle()
                smaller
            } else sampled
        }
        val oriented = applyOrientation(bmp, orientation)
        // The size comes from the header dimensions, not from the sampled bitmap, so it describes
        // the full-resolution upright image.
        val (outW, outH) = Orientation.outputSize(rawW, rawH, orientation)
        return Decoded(oriented, outW, outH)
    }

    /** Bakes an EXIF orientation into pixels via one affine draw. */
    fun applyOrientation(src: Bitmap, orientation: Int): Bitmap {
        // Orientation 1 and any value outside 2..8 return src unchanged and unrecycled.
        if (orientation !in 2..8) return src
        val (w, h) = Orientation.outputSize(src.width, src.height, orientation)
        val m = Orientation.affine(orientation, src.width, src.height)
        val matrix = Matrix().apply {
            // Matrix.setValues is row-major, so the six affine values fill the top two rows and 0,
            // 0, 1 completes the third.
            setValues(floatArrayOf(m[0], m[1], m[2], m[3], m[4], m[5], 0f, 0f, 1f))
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888, src.hasAlpha(),
            src.colorSpace ?: ColorSpace.get(ColorSpace.Named.SRGB))
        Canvas(out).drawBitmap(src, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        // After a rotating call the input is recycled, so callers must use only the returned
        // bitmap.
        src.recycle()
        return out
    }

    /** Draws the watermark in place. Placement and fit come from
     *  WatermarkLayout; tiled marks are rotated and never shrunk to fit. */
    fun drawWatermark(bmp: Bitmap, spec: WatermarkSpec, logo: Bitmap?) {
        // Nothing is drawn unless spec.active, told whether a logo exists, allows it.
        if (!spec.active(logo != null)) return
        val canvas = Canvas(bmp)
        val w = bmp.width
        val h = bmp.height
        // Opacity is clamped before it is converted to 0..255: 0.5 gives 128, and 0.01 becomes
        // 0.05, which gives 13.
        val alpha = (spec.opacity.coerceIn(0.05f, 1f) * 255).roundToInt()
        val tiled = spec.position == WmPosition.TILED
        when (spec.kind) {
            WmKind.TEXT -> {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                    typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                    color = spec.color
                    this.alpha = alpha
                    textSize = WatermarkLayout.textSizePx(w, h, spec.textSizePct)
                }
                var textW = paint.measureText(spec.text)
                var metrics = paint.fontMetrics
                var textH = metrics.descent - metrics.ascent
                val fit = if (tiled) 1f else WatermarkLayout.fitScale(w, h, textW, textH)
                // Re-measuring after the shrink gives place() the real extent at the reduced size,
                // not an estimate.
                if (fit < 1f) {
                    paint.textSize *= fit
                    textW = paint.measureText(spec.text)
                    metrics = paint.fontMetrics
                    textH = metrics.descent - metrics.ascent
                }
                // The shadow is added after any shrink, so blur (8%) and drop (4%) follow the
                // final size, in black at 60% of the mark's alpha (128 gives 77).
                if (spec.shadow) paint.setShadowLayer(paint.textSize * 0.08f,
                    0f, paint.textSize * 0.04f,
                    Color.argb((alpha * 0.6f).roundToInt(), 0, 0, 0))
                for (at in WatermarkLayout.place(w, h, textW, textH, spec.position)) {
                    if (tiled) {
                        // Saving and restoring around each rotation turns every tile 30°
                        // counter-clockwise about its own centre, without the rotations adding up.
                        canvas.save()
                        canvas.rotate(-30f,
                            at.x + at.w / 2, at.y + at.h / 2)
                    }
                    // drawText takes a baseline, and because ascent is negative this puts the top
                    // of the glyphs at at.y.
                    canvas.drawText(spec.text, at.x, at.y - metrics.ascent, paint)
                    if (tiled) canvas.restore()
                }
            }
            WmKind.IMAGE -> {
                // A missing logo ends the whole call.
                val source = logo ?: return
                val logoW = WatermarkLayout.logoWidthPx(w, h, spec.logoScalePct)
                // The height keeps the logo's aspect ratio, and coerceAtLeast(1) prevents a
                // division by zero.
                val logoH = logoW * source.height / source.width.coerceAtLeast(1)
                val fit = if (tiled) 1f else WatermarkLayout.fitScale(w, h, logoW, logoH.toFloat())
                val scaledW = logoW * fit
                val scaledH = logoH * fit
                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                    this.alpha = alpha
                }
                for (at in WatermarkLayout.place(w, h, scaledW, scaledH, spec.position)) {
                    if (tiled) {
                        canvas.save()
                        canvas.rotate(-30f,
                            at.x + at.w / 2, at.y + at.h / 2)
                    }
                    // A null source rect stretches the whole logo into the placed rectangle.
                    canvas.drawBitmap(source, null,
                        RectF(at.x, at.y, at.x + at.w, at.y + at.h), paint)
                    if (tiled) canvas.restore()
                }
            }
            WmKind.NONE -> {}
        }
    }

    /** Encodes to the target format; JPEG output with alpha is flattened onto white. */
    fun encode(bmp: Bitmap, format: ImageFormat, quality: Int): ByteArray {
        // Quality is held to 40..100, so 20 encodes as 40.
        val q = quality.coerceIn(40, 100)
        // Transparent pixels are composited over opaque white before JPEG encoding.
        val flat = if (format == ImageFormat.JPEG && bmp.hasAlpha()) {
            val out = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888,
                false, bmp.colorSpace ?: ColorSpace.get(ColorSpace.Named.SRGB))
            val c = Canvas(out)
            c.drawColor(Color.WHITE)
            c.drawBitmap(bmp, 0f, 0f, null)
            out
        } else bmp
        val compressFormat = when (format) {
            ImageFormat.PNG -> Bitmap.CompressFormat.PNG
            // From API 30, quality 100 selects lossless WebP and anything lower selects lossy.
            ImageFormat.WEBP -> if (Build.VERSION.SDK_INT >= 30) {
                if (q >= 100) Bitmap.CompressFormat.WEBP_LOSSLESS
                else Bitmap.CompressFormat.WEBP_LOSSY
            } else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
            else -> Bitmap.CompressFormat.JPEG
        }
        // The capacity is only a starting hint: a 4000×3000 ARGB bitmap (48,000,000 bytes) starts
        // at 8,000,000 bytes, and the stream grows as needed.
        val stream = ByteArrayOutputStream(maxOf(65_536, flat.byteCount / 6))
        val ok = flat.compress(compressFormat, q, stream)
        check(ok) { "Android couldn't encode the picture" }
        // Only the temporary flattened copy is recycled, and the caller's bitmap stays valid.
        if (flat !== bmp) flat.recycle()
        return stream.toByteArray()
    }

    /** A preview bitmap bounded to about maxSide × maxSide pixels, in sRGB. */
    @Throws(IOException::class)
    fun preview(bytes: ByteArray, format: ImageFormat, orientation: Int,
                maxSide: Int): Bitmap =
        decode(bytes, format, orientation, maxPixels = maxSide.toLong() * maxSide,
            srgb = true).bitmap
}
