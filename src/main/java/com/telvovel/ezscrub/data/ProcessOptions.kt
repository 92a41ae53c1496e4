package com.telvovel.ezscrub.data

import android.graphics.Bitmap
import com.telvovel.ezscrub.core.OutputFormat

/** @param keepColorProfile keep the colour profile when stripping and
 *  re-encoding. */
data class ProcessOptions(
    val output: OutputFormat = OutputFormat.SAME,
    val quality: Int = 92,
    val keepColorProfile: Boolean = false,
    val watermark: WatermarkSpec = WatermarkSpec(),
    val logo: Bitmap? = null,
    val maxPixels: Long = Render.MAX_PIXELS,
)
