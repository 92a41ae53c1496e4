/*
 * Checks the engine rules that the screen jobs rely on, with plain JUnit and no Android: output
 * naming, orientation of pixel arrays, watermark placement and scale, black-frame detection, EXIF
 * parsing of a directory that loops, and the verifier's raw scan. Each test passes small hand-made
 * inputs and compares exact results.
 */
package com.telvovel.ezscrub.core

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The engine's rules that the jobs rest on, without Android. */
class RulesTest {

    @Test
    fun outputNamesAreNeutralOrKeepASafeStem() {
        // GENERIC ignores the source name and uses the stamp and a 1-based index of at least three
        // digits: index 0 becomes 001.
        assertEquals("EzScrub_20260101_120000_001.jpg",
            Names.outputName("IMG_1.heic", 0, Naming.GENERIC, ImageFormat.JPEG, "20260101_120000"))
        // Index 999 becomes 1000, so the number grows past three digits instead of wrapping.
        assertEquals("EzScrub_s_1000.png", Names.outputName("a.png", 999, Naming.GENERIC, ImageFormat.PNG, "s"))
        // KEEP drops the directory, replaces the colon with an underscore, adds _clean and takes
        // the extension from the output format.
        assertEquals("My_trip_clean.webp", Names.outputName("dir/My:trip.jpg", 0, Naming.KEEP, ImageFormat.WEBP, "s"))
        // A name with an empty stem falls back to photo.
        assertEquals("photo_clean.jpg", Names.outputName("/.jpg", 0, Naming.KEEP, ImageFormat.JPEG, "s"))
    }

    @Test
    fun orientationSixTurnsThePixelsClockwise() {
        // A B / C D turned a quarter clockwise is C A / D B.
        assertEquals(listOf(3, 1, 4, 2), Orientation.applyToPixels(intArrayOf(1, 2, 3, 4), 2, 2, 6).toList())
        // Orientation 8 swaps the dimensions: 4×3 becomes 3×4.
        assertEquals(3 to 4, Orientation.outputSize(4, 3, 8))
        // Orientation 2 mirrors each row, so 1 2 becomes 2 1.
        assertEquals(listOf(2, 1), Orientation.applyToPixels(intArrayOf(1, 2), 2, 1, 2).toList())
    }

    @Test
    fun watermarkPlacementKeepsTheMarginAndCapsTiles() {
        // 1000×800: the margin is 3% of 800, 24 px.
        assertEquals(listOf(Box(876f, 726f, 100f, 50f)), WatermarkLayout.place(1000, 800, 100f, 50f, WmPosition.BOTTOM_RIGHT))
        assertEquals(listOf(Box(24f, 24f, 100f, 50f)), WatermarkLayout.place(1000, 800, 100f, 50f, WmPosition.TOP_LEFT))
        assertEquals(listOf(Box(450f, 375f, 100f, 50f)), WatermarkLayout.place(1000, 800, 100f, 50f, WmPosition.CENTER))
        // The width available inside both margins is 1000 − 2×24 = 952, and 952/1904 = 0.5.
        assertEquals(0.5f, WatermarkLayout.fitScale(1000, 800, 1904f, 100f), 1e-6f)
        val tiles = WatermarkLayout.place(4000, 4000, 2f, 1f, WmPosition.TILED)
        // A 2×1 mark on a 4000×4000 picture would repeat far too often, so the count must stop at
        // MAX_TILES but still be at least 100.
        assertTrue(tiles.size in 100..WatermarkLayout.MAX_TILES)
    }

    @Test
    fun blackFrameIgnoresTheBarsAndNeedsAlmostAllBlack() {
        val w = 100; val h = 100
        val black = IntArray(w * h) { 0xFF000000.toInt() }
        // A white status bar at the top doesn't count.
        for (i in 0 until w * 5) black[i] = -1
        assertTrue(BlackFrame.analyze(black, w, h).likelyProtected)
        // An all-zero array, which is transparent black, also counts as protected.
        assertTrue(BlackFrame.analyze(IntArray(w * h), w, h).likelyProtected)
        // Two white rows in the middle, 2% of the pixels, are enough to count as content.
        val content = black.copyOf().also { for (i in w * 50 until w * 52) it[i] = -1 }
        assertFalse(BlackFrame.analyze(content, w, h).likelyProtected)
    }

    @Test
    fun exifWithALoopingDirectoryStillParses() {
        // IFD0 at 8 names itself as the next directory and as its EXIF sub-directory.
        val tiff = ByteBuffer.allocate(26).put("MM".toByteArray()).putShort(42).putInt(8)
            .putShort(1).putShort(34665.toShort()).putShort(4).putInt(1).putInt(8).putInt(8).array()
        assertNotNull(Exif.parse(tiff))
        // Three bytes are too short for a TIFF header, so the result is null.
        assertEquals(null, Exif.parse("II*".toByteArray()))
    }

    @Test
    fun verifierFlagsRawMetadataTheParsersMissed() {
        // The smallest PNG shape, with only IHDR and IEND, must be clean.
        val png = ImageFormat.PNG_SIG + Png.chunk("IHDR", ByteArray(13)) + Png.chunk("IEND", ByteArray(0))
        assertTrue(Verifier.verify(png).clean)
        val hidden = png + "<x:xmpmeta>".toByteArray()
        val r = Verifier.verify(hidden)
        assertFalse(r.clean)
        // A marker appended after IEND is not in any chunk the parsers read, so only the raw scan
        // reports it.
        assertEquals(listOf("<x:xmpmeta"), r.rawHits)
        // Bytes that are not an image are never reported clean.
        assertFalse(Verifier.verify("plain text".toByteArray()).clean)
    }
}
