/*
 * Builds test pictures byte by byte with known metadata. tiff lays out big-endian TIFF directories
 * from E entries, and EXIF is one such block with a camera make, shot settings and a GPS directory
 * linked from the first directory. jpeg, png and webp splice EXIF, XMP and other extras into real
 * encoder output, while heif puts EXIF after a bare ftyp header. The screen and engine tests feed
 * these bytes in and expect the metadata to be found and then gone.
 */
package com.telvovel.ezscrub

import android.graphics.Bitmap
import android.graphics.Color
import com.telvovel.ezscrub.core.Png
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Small pictures with known metadata, made by the tests. */
object Pictures {

    /**
     * One directory entry. count is in units of type, and data is the raw big-endian value bytes.
     */
    class E(val tag: Int, val type: Int, val count: Int, val data: ByteArray)

    /**
     * count includes the NUL terminator, for example "Canon" gives 6. Two bytes or fewer, such as
     * "S", fit inline.
     */
    fun ascii(tag: Int, s: String) = E(tag, 2, s.length + 1, (s + "\u0000").toByteArray(Charsets.ISO_8859_1))
    /**
     * The value is in the first two bytes, big-endian, and padded to four so it fits in the
     * entry's value field.
     */
    fun short(tag: Int, v: Int) = E(tag, 3, 1, byteArrayOf((v shr 8).toByte(), v.toByte(), 0, 0))
    fun long(tag: Int, v: Int) = E(tag, 4, 1, ByteBuffer.allocate(4).putInt(v).array())
    /**
     * Each rational takes 8 bytes, so these are always larger than 4 bytes and written outside the
     * entry.
     */
    fun rationals(tag: Int, vararg v: Pair<Int, Int>) =
        E(tag, 5, v.size, ByteBuffer.allocate(8 * v.size).apply { v.forEach { putInt(it.first); putInt(it.second) } }.array())

    /** Big-endian TIFF; [ifds] gets each directory's offset so pointer tags can name them. */
    fun tiff(ifds: (IntArray) -> List<List<E>>): ByteArray {
        // The first call uses zero offsets only to learn each directory's entries. The second call
        // must return the same shape with the real offsets filled in.
        val shape = ifds(IntArray(8))
        val offsets = IntArray(shape.size)
        var at = 8
        shape.forEachIndexed { i, d ->
            offsets[i] = at
            // A directory takes 2 bytes of count, 12 per entry and 4 for the next pointer, plus
            // out-of-line data padded to even length. For the GPS directory: 6 + 12×5 = 66, plus
            // 24 + 24 + 8 = 56, giving 122.
            at += 6 + 12 * d.size + d.sumOf { if (it.data.size > 4) it.data.size + (it.data.size and 1) else 0 }
        }
        val out = ByteBuffer.allocate(at)
        // Byte-order mark, the magic 42, and the first directory placed right after this 8-byte
        // header.
        out.put("MM".toByteArray()).putShort(42).putInt(8)
        ifds(offsets).forEachIndexed { i, d ->
            var data = offsets[i] + 6 + 12 * d.size
            out.position(offsets[i]); out.putShort(d.size.toShort())
            for (e in d) {
                out.putShort(e.tag.toShort()).putShort(e.type.toShort()).putInt(e.count)
                // Values of 4 bytes or fewer are padded with zeros to 4 and stored inline in the
                // entry.
                if (e.data.size <= 4) out.put(e.data.copyOf(4)) else {
                    out.putInt(data)
                    // Writes the value at the data cursor, then goes back so the next entry
                    // follows this one.
                    val back = out.position(); out.position(data); out.put(e.data); out.position(back)
                    data += e.data.size + (e.data.size and 1)
                }
            }
            // A next-directory offset of 0 ends the chain, so the directories are reached only
            // through the pointer entries.
            out.putInt(0)
        }
        return out.array()
    }

    /** Camera make, shooting settings, and a GPS fix at 33°52' S, 151°12' W, 35 m. */
    val EXIF: ByteArray = tiff { o ->
        listOf(
            listOf(ascii(271, "Canon"), long(34665, o[1]), long(34853, o[2])),
            listOf(
                rationals(33434, 1 to 250), rationals(33437, 28 to 10), short(34855, 100),
                rationals(37386, 42 to 10),
            ),
            listOf(
                ascii(1, "S"), rationals(2, 33 to 1, 52 to 1, 0 to 1),
                ascii(3, "W"), rationals(4, 151 to 1, 12 to 1, 0 to 1), rationals(6, 35 to 1),
            ),
        )
    }

    /**
     * Carries a GPSLatitude element, so location also appears in XMP and not only in EXIF.
     */
    const val XMP = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><exif:GPSLatitude>1</exif:GPSLatitude></x:xmpmeta>"

    fun bitmap(w: Int = 64, h: Int = 48): Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        // A gradient, so that pixels differ by position and changes such as rotation or a
        // watermark can be seen.
        for (y in 0 until h) for (x in 0 until w) setPixel(x, y, Color.rgb(x * 4, y * 5, 128))
    }

    fun encode(format: Bitmap.CompressFormat, bmp: Bitmap = bitmap()): ByteArray =
        ByteArrayOutputStream().also { bmp.compress(format, 90, it) }.toByteArray()

    /**
     * The length field counts its own two bytes but not the marker, so a 10-byte payload is
     * written as 12.
     */
    private fun segment(marker: Int, payload: ByteArray) = byteArrayOf(
        0xFF.toByte(), marker.toByte(), ((payload.size + 2) shr 8).toByte(), (payload.size + 2).toByte(),
    ) + payload

    /** A JPEG with EXIF (GPS unless [exif] says otherwise), XMP, a comment and an ICC profile after its SOI. */
    fun jpeg(bmp: Bitmap = bitmap(), exif: ByteArray = EXIF): ByteArray {
        // The segments are inserted right after the 2-byte SOI marker, ahead of the encoder's own
        // segments.
        val plain = encode(Bitmap.CompressFormat.JPEG, bmp)
        return plain.copyOfRange(0, 2) +
            segment(0xE1, "Exif\u0000\u0000".toByteArray(Charsets.ISO_8859_1) + exif) +
            segment(0xE2, "ICC_PROFILE\u0000\u0001\u0001".toByteArray(Charsets.ISO_8859_1) + ByteArray(128)) +
            segment(0xE1, "http://ns.adobe.com/xap/1.0/\u0000".toByteArray() + XMP.toByteArray()) +
            segment(0xFE, "hello from the camera".toByteArray()) +
            plain.copyOfRange(2, plain.size)
    }

    /** A PNG with tEXt and eXIf chunks before its IEND. */
    fun png(): ByteArray {
        val plain = encode(Bitmap.CompressFormat.PNG)
        // A PNG's IEND chunk is its last 12 bytes: length, type and CRC with no data. The chunks
        // are added just before it.
        val iend = plain.size - 12
        return plain.copyOfRange(0, iend) +
            Png.chunk("tEXt", "Author\u0000Jane".toByteArray()) + Png.chunk("eXIf", EXIF) +
            plain.copyOfRange(iend, plain.size)
    }

    private fun riff(id: String, data: ByteArray): ByteArray {
        // RIFF chunk data is padded to an even length, and the padding is not counted in the size.
        val pad = if (data.size % 2 == 1) byteArrayOf(0) else byteArrayOf()
        return id.toByteArray() + ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(data.size).array() + data + pad
    }

    /** An extended WebP (the encoder writes VP8X) with EXIF and XMP chunks and their flags set. */
    fun webp(): ByteArray {
        // Drops the 12-byte RIFF header, leaving the chunks, which must begin with VP8X.
        val chunks = encode(Bitmap.CompressFormat.WEBP_LOSSLESS).let { it.copyOfRange(12, it.size) }
        check(String(chunks, 0, 4) == "VP8X")
        // Byte 8 is the first byte of the VP8X payload. Setting these bits marks the EXIF and XMP
        // chunks that are appended below.
        chunks[8] = (chunks[8].toInt() or 0x0C).toByte()
        // The outer RIFF is rebuilt around all the chunks, so its size covers the added ones too.
        return riff("RIFF", "WEBP".toByteArray() + chunks + riff("EXIF", EXIF) + riff("XMP ", XMP.toByteArray()))
    }

    /** A HEIF header (ftyp mif1) followed by an Exif block. */
    fun heif(): ByteArray =
        byteArrayOf(0, 0, 0, 16) + "ftypmif1\u0000\u0000\u0000\u0000".toByteArray() +
            "Exif\u0000\u0000".toByteArray(Charsets.ISO_8859_1) + EXIF
}
