package com.telvovel.ezscrub.data

import android.graphics.Bitmap

/** A decoded, oriented, memory-capped bitmap plus the source's true
 *  dimensions. */
class Decoded(
    val bitmap: Bitmap,
    val sourceWidth: Int,
    val sourceHeight: Int,
) {
    /** True when the decoder downsampled to stay under the pixel cap. */
    val downscaled: Boolean
        get() = bitmap.width.toLong() * bitmap.height < sourceWidth.toLong() * sourceHeight - 4
}
