package com.telvovel.ezscrub.ui

import com.telvovel.ezscrub.data.WatermarkSpec

/*
 * One immutable snapshot the screen renders. [run] is null while no run is in progress.
 */
data class UiState(
    val photos: List<PhotoUi> = emptyList(),
    val previewId: Long? = null,
    val loading: Int = 0,
    val watermark: WatermarkSpec = WatermarkSpec(),
    val logoName: String? = null,
    val export: ExportSettings = ExportSettings(),
    val run: RunState? = null,
    val message: String? = null,
    val capture: CaptureUi = CaptureUi(),
)
