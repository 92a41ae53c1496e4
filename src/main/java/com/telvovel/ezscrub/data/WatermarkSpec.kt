/*
 * Holds watermark settings as one immutable value, with active telling whether anything would
 * draw.
 */
package com.telvovel.ezscrub.data

import android.graphics.Color
import com.telvovel.ezscrub.core.WmPosition

data class WatermarkSpec(
    val kind: WmKind = WmKind.NONE,
    val text: String = "© My photos",
    val textSizePct: Float = 6f,
    val color: Int = Color.WHITE,
    val opacity: Float = 0.7f,
    val position: WmPosition = WmPosition.BOTTOM_RIGHT,
    val shadow: Boolean = true,
    val logoScalePct: Float = 25f,
) {
    fun active(hasLogo: Boolean): Boolean = when (kind) {
        WmKind.NONE -> false
        WmKind.TEXT -> text.isNotBlank()
        // The spec stores no logo, so IMAGE relies on the caller's hasLogo.
        WmKind.IMAGE -> hasLogo
    }
}
