package com.telvovel.ezscrub.ui

/** In-session capture control state. */
data class CaptureUi(
    val active: Boolean = false,
    val countdown: Int = 0,
    val busy: Boolean = false,
    val delay: Int = 3,
    val applyWatermark: Boolean = true,
    val lastMessage: String? = null,
    val canAddTile: Boolean = false,
)
