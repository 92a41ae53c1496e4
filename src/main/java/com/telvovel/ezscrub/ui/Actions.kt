package com.telvovel.ezscrub.ui

import com.telvovel.ezscrub.data.WatermarkSpec

/** Callbacks passed together to the composables. */
class Actions(
    val pickFiles: () -> Unit = {},
    val pickGallery: () -> Unit = {},
    val remove: (Long) -> Unit = {},
    val clear: () -> Unit = {},
    val toggle: (Long) -> Unit = {},
    val setWatermark: (WatermarkSpec) -> Unit = {},
    val pickLogo: () -> Unit = {},
    val previewStep: (Int) -> Unit = {},
    val setExport: (ExportSettings) -> Unit = {},
    val pickFolder: () -> Unit = {},
    val start: () -> Unit = {},
    val closeRun: () -> Unit = {},
    val dismissMessage: () -> Unit = {},
    val startCapture: () -> Unit = {},
    val captureNow: () -> Unit = {},
    val stopCapture: () -> Unit = {},
    val setCaptureDelay: (Int) -> Unit = {},
    val setCaptureWatermark: (Boolean) -> Unit = {},
    val showCaptureLimits: () -> Unit = {},
    val addTile: () -> Unit = {},
)
