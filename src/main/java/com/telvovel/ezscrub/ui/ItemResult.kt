package com.telvovel.ezscrub.ui

import com.telvovel.ezscrub.core.Category
import com.telvovel.ezscrub.core.Mode

/** Result of processing one photo. */
data class ItemResult(
    val name: String,
    val outName: String? = null,
    val ok: Boolean,
    val mode: Mode? = null,
    val reason: String? = null,
    val removed: Int = 0,
    val removedCategories: List<Category> = emptyList(),
    val bytesIn: Long = 0,
    val bytesOut: Long = 0,
    val error: String? = null,
    /** Non-null when the photo was resized. */
    val resized: String? = null,
    /** What happened to the original file. */
    val original: OriginalFate = OriginalFate.KEPT,
)
