package com.telvovel.ezscrub.core

/**
 * Re-scans output and checks that nothing the target profile wasn't supposed
 * to keep survived: no parsed metadata findings and no raw signature bytes.
 */
object Verifier {

    /**
     * Each raw marker is paired with a printable label in which NUL is shown as "\0".
     */
    private val signatures = listOf(
        "Exif\u0000\u0000", "<x:xmpmeta", "http://ns.adobe.com/xap/1.0/",
        "Photoshop 3.0\u0000", "<?xpacket"
    ).map { it.toByteArray(Charsets.ISO_8859_1) to it.replace("\u0000", "\\0") }

    data class Result(
        val clean: Boolean,
        val leftovers: List<Finding>,
        val rawHits: List<String>,
        val format: ImageFormat,
    )

    /**
     * [keepColorProfile] mirrors the save request: when kept, the ICC profile is
     * intended metadata and doesn't count as a leftover.
     */
    fun verify(bytes: ByteArray, keepColorProfile: Boolean = false): Result {
        val report = Scrubber.scan(bytes)
        val allowed = if (keepColorProfile) setOf(Category.COLOR_PROFILE) else emptySet()
        val leftovers = report.findings.filter { it.category !in allowed }
        // A raw byte search catches metadata the parsers missed or couldn't read.
        val rawHits = signatures.filter { (sig, _) ->
            indexOf(bytes, sig) >= 0
        }.map { it.second }
        // UNKNOWN output has no parsed findings, so it is never counted clean.
        return Result(
            clean = report.format != ImageFormat.UNKNOWN && leftovers.isEmpty() && rawHits.isEmpty(),
            leftovers = leftovers,
            rawHits = rawHits,
            format = report.format,
        )
    }
}
