/*
 * Reads or strips image metadata by sniffing the format and routing JPEG, PNG and WebP bytes to
 * their chunk walkers. Each walker returns a Walk. scan uses only its report, and strip uses only
 * its output bytes. strip rethrows or wraps every walker failure as a ScrubException so callers
 * catch a single type.
 */
package com.telvovel.ezscrub.core

/**
 * Format dispatcher.
 *
 * [scan] reads metadata without changing anything.
 * [strip] returns the bytes with metadata segments dropped, or throws when the
 * format can't be handled losslessly (caller should reencode through a decoder).
 */
object Scrubber {

    fun scan(bytes: ByteArray): MetadataReport {
        val f = ImageFormat.sniff(bytes)
        return when (f) {
            // With write=false no output is built. Any exception while walking is turned into the
            // single damaged-file finding rather than propagated.
            ImageFormat.JPEG -> runCatching { Jpeg.walk(bytes, true, false).report }.getOrElse { malformed(f) }
            ImageFormat.PNG -> runCatching { Png.walk(bytes, true, false).report }.getOrElse { malformed(f) }
            ImageFormat.WEBP -> runCatching { Webp.walk(bytes, true, false).report }.getOrElse { malformed(f) }
            // HEIF goes to Heif.scan outside runCatching, so a failure there is not converted to a
            // malformed report.
            ImageFormat.HEIF -> Heif.scan(bytes)
            ImageFormat.UNKNOWN -> MetadataReport(f, emptyList())
        }
    }

    /** Strip losslessly. */
    fun strip(bytes: ByteArray, keepColorProfile: Boolean = false): ByteArray {
        val f = ImageFormat.sniff(bytes)
        val walk = try {
            when (f) {
                ImageFormat.JPEG -> Jpeg.walk(bytes, keepColorProfile, true)
                ImageFormat.PNG -> Png.walk(bytes, keepColorProfile, true)
                ImageFormat.WEBP -> Webp.walk(bytes, keepColorProfile, true)
                else -> throw ScrubException("${f.label} can't be stripped losslessly; re-encode it")
            }
        } catch (e: ScrubException) {
            // Rethrown as-is so walker messages such as "Bad chunk length" are not replaced by the
            // generic damaged-file text.
            throw e
        } catch (e: Exception) {
            // Only the exception class name is kept, e.g. "Damaged WebP file
            // (IndexOutOfBoundsException)".
            throw ScrubException("Damaged ${f.label} file (${e.javaClass.simpleName})")
        }
        return walk.out ?: throw ScrubException("No output")
    }

    private fun malformed(f: ImageFormat) = MetadataReport(
        f, listOf(Finding(Category.OTHER, "File structure", "Damaged or unusual file — EzScrub will re-encode it"))
    )
}
