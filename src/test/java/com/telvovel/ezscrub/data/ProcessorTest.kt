/*
 * Runs Processor.process end to end on Pictures fixtures and checks the chosen plan, the output
 * format and the before report. It also confirms that both Verifier and a fresh Scrubber.scan find
 * nothing left. The re-encode cases decode the output with BitmapFactory to check pixel colour and
 * size, and a non-picture input must be refused with ProcessException.
 */
package com.telvovel.ezscrub.data

import android.graphics.BitmapFactory
import com.telvovel.ezscrub.Pictures
import com.telvovel.ezscrub.core.Category
import com.telvovel.ezscrub.core.ImageFormat
import com.telvovel.ezscrub.core.Mode
import com.telvovel.ezscrub.core.OutputFormat
import com.telvovel.ezscrub.core.Scrubber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProcessorTest {

    @Test
    fun jpegIsStrippedLosslessly() {
        val input = Pictures.jpeg()
        val p = Processor.process(input, ProcessOptions())
        assertEquals(Mode.LOSSLESS, p.plan.mode)
        assertEquals(ImageFormat.JPEG, p.format)
        assertTrue(p.before.categories().contains(Category.LOCATION))
        assertTrue(p.verify.clean)
        assertTrue(Scrubber.scan(p.bytes).isClean)
        // Lossless: the entropy-coded image data is carried over byte for byte.
        assertEquals(input.size - p.bytes.size, input.size - Scrubber.strip(input).size)
    }

    @Test
    fun textWatermarkForcesReencodeAndChangesPixels() {
        val wm = WatermarkSpec(kind = WmKind.TEXT, text = "MINE", textSizePct = 25f, opacity = 1f,
            color = android.graphics.Color.RED)
        // A 400x300 picture gives a 25% text mark enough area to cover the sampled pixel; opacity
        // 1 and red make the red channel differ from the unmarked copy.
        val p = Processor.process(Pictures.jpeg(Pictures.bitmap(400, 300)), ProcessOptions(watermark = wm))
        assertEquals(Mode.REENCODE, p.plan.mode)
        assertEquals("watermark added", p.plan.reason)
        assertTrue(p.verify.clean)
        val plain = Processor.process(Pictures.jpeg(Pictures.bitmap(400, 300)), ProcessOptions())
        val a = BitmapFactory.decodeByteArray(p.bytes, 0, p.bytes.size)
        val b = BitmapFactory.decodeByteArray(plain.bytes, 0, plain.bytes.size)
        assertEquals(400, a.width)
        // The mark sits bottom right by default.
        assertNotEquals(b.getPixel(340, 270) and 0xFF0000, a.getPixel(340, 270) and 0xFF0000)
    }

    @Test
    fun rotationIsBakedIntoPixelsAndFormatsConvert() {
        // Tag 274 is EXIF Orientation, and 6 means rotate 90° clockwise; baking it in turns the
        // 64x48 fixture into the 48x64 output checked below.
        val rotated = Pictures.jpeg(exif = Pictures.tiff { listOf(listOf(Pictures.short(274, 6))) })
        val p = Processor.process(rotated, ProcessOptions(output = OutputFormat.WEBP))
        assertEquals(Mode.REENCODE, p.plan.mode)
        assertEquals(ImageFormat.WEBP, p.format)
        val b = BitmapFactory.decodeByteArray(p.bytes, 0, p.bytes.size)
        assertEquals(48 to 64, b.width to b.height)
        // Even without a format change the orientation alone forces re-encoding, and the reason
        // names the rotation rather than a conversion.
        assertEquals("rotation applied to pixels", Processor.process(rotated, ProcessOptions()).plan.reason)
    }

    @Test
    fun keptColorProfileSurvivesAndIsNotALeftover() {
        val p = Processor.process(Pictures.jpeg(), ProcessOptions(keepColorProfile = true))
        // With keepColorProfile the only finding left is the colour profile; the next line shows
        // the default run drops it as well.
        assertEquals(listOf(Category.COLOR_PROFILE), Scrubber.scan(p.bytes).findings.map { it.category })
        assertTrue(Scrubber.scan(Processor.process(Pictures.jpeg(), ProcessOptions()).bytes).isClean)
    }

    /**
     * Passes only if process throws ProcessException; plain text sniffs as ImageFormat.UNKNOWN, as
     * ScrubberTest shows.
     */
    @Test(expected = ProcessException::class)
    fun nonPictureIsRefused() {
        Processor.process("not a picture".toByteArray(), ProcessOptions())
    }
}
