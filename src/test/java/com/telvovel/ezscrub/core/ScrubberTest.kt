/*
 * Feeds generated JPEG, PNG, WebP and HEIF bytes from Pictures through Scrubber.scan and
 * Scrubber.strip. It checks the findings by their label, that Verifier finds the stripped output
 * clean and in the same format, and that the output still decodes. The last test pins the mode,
 * output format and reason Planner gives for each mix of source format, orientation value,
 * watermark flag and output format.
 */
package com.telvovel.ezscrub.core

import android.graphics.BitmapFactory
import com.telvovel.ezscrub.Pictures
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScrubberTest {

    /**
     * Uses first, so a missing label throws NoSuchElementException and fails the test instead of
     * yielding null; if labels repeat, the first finding wins.
     */
    private fun value(r: MetadataReport, label: String) = r.findings.first { it.label == label }.value

    /** Strips [bytes], checks the output re-scans clean and still decodes, and returns the report. */
    private fun scanAndStrip(bytes: ByteArray, format: ImageFormat): MetadataReport {
        val report = Scrubber.scan(bytes)
        assertEquals(format, report.format)
        val out = Scrubber.strip(bytes)
        val check = Verifier.verify(out)
        // On failure the message shows both the leftovers and rawHits lists, so the assertion says
        // what survived the strip.
        assertTrue("${check.leftovers} ${check.rawHits}", check.clean)
        assertEquals(format, check.format)
        val bmp = BitmapFactory.decodeByteArray(out, 0, out.size)
        assertNotNull(bmp)
        // The default fixtures are 64x48 (see also the width and height check on the report), so
        // stripping must leave the dimensions unchanged.
        assertEquals(64, bmp.width); assertEquals(48, bmp.height)
        return report
    }

    @Test
    fun jpegExifXmpAndCommentAreFoundAndStripped() {
        val r = scanAndStrip(Pictures.jpeg(), ImageFormat.JPEG)
        assertEquals("-33.86667, -151.20000", value(r, "GPS coordinates"))
        // The text form is pinned to five decimals, while the parsed latitude is checked
        // separately within 1e-4.
        assertEquals(-33.86667, r.latitude!!, 1e-4)
        assertEquals("35 m", value(r, "GPS altitude"))
        assertEquals("Canon", value(r, "Camera make"))
        assertEquals("f/2.8, 1/250 s, ISO 100, 4.2 mm", value(r, "Camera settings"))
        assertEquals("hello from the camera", value(r, "JPEG comment"))
        assertTrue(value(r, "XMP metadata").contains("location"))
        assertEquals(64 to 48, r.width to r.height)
    }

    @Test
    fun pngTextAndExifChunksAreFoundAndStripped() {
        val r = scanAndStrip(Pictures.png(), ImageFormat.PNG)
        assertEquals("Jane", value(r, "Author"))
        assertEquals("-33.86667, -151.20000", value(r, "GPS coordinates"))
    }

    @Test
    fun webpExifAndXmpAreFoundAndStripped() {
        val r = scanAndStrip(Pictures.webp(), ImageFormat.WEBP)
        assertTrue(r.hasGps)
        assertEquals("Canon", value(r, "Camera make"))
        assertTrue(r.categories().contains(Category.LOCATION))
    }

    @Test
    fun heifIsDetectedButNotStrippedLosslessly() {
        val bytes = Pictures.heif()
        val r = Scrubber.scan(bytes)
        assertEquals(ImageFormat.HEIF, r.format)
        assertEquals("-33.86667, -151.20000", value(r, "GPS coordinates"))
        assertFalse(ImageFormat.HEIF.losslessStrip)
        // runCatching turns a successful strip into a null exception, which fails the is check;
        // only a thrown ScrubException passes.
        assertTrue(runCatching { Scrubber.strip(bytes) }.exceptionOrNull() is ScrubException)
        // Plain bytes are no picture at all.
        assertEquals(ImageFormat.UNKNOWN, ImageFormat.sniff("just some text".toByteArray()))
    }

    @Test
    fun plannerGivesTheReasonForEachMode() {
        assertEquals(ProcessPlan(Mode.LOSSLESS, ImageFormat.JPEG, "lossless — pixels untouched"),
            Planner.plan(ImageFormat.JPEG, 1, false, OutputFormat.SAME))
        assertEquals("watermark added", Planner.plan(ImageFormat.PNG, 1, true, OutputFormat.SAME).reason)
        assertEquals("rotation applied to pixels", Planner.plan(ImageFormat.JPEG, 6, false, OutputFormat.SAME).reason)
        assertEquals("converted to PNG", Planner.plan(ImageFormat.JPEG, 1, false, OutputFormat.PNG).reason)
        // With output SAME, HEIF still leaves as JPEG through re-encoding, matching losslessStrip
        // being false above.
        assertEquals(ProcessPlan(Mode.REENCODE, ImageFormat.JPEG, "HEIC/HEIF is converted to JPEG"),
            Planner.plan(ImageFormat.HEIF, 1, false, OutputFormat.SAME))
    }
}
