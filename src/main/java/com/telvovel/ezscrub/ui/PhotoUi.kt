package com.telvovel.ezscrub.ui

import com.telvovel.ezscrub.core.ImageFormat
import com.telvovel.ezscrub.core.MetadataReport

/** Everything the UI knows about one picked photo. */
data class PhotoUi(
    val id: Long,
    val uri: String,          // content Uri string
    val name: String,
    val size: Long,           // bytes
    val report: MetadataReport? = null,
    val error: String? = null, // read failure
    val canDelete: Boolean = false,
    val fromPicker: Boolean = false,
    val expanded: Boolean = false,
) {
    /**
     * Falls back to UNKNOWN while report is null, for example after a read failure recorded in
     * error.
     */
    val format get() = report?.format ?: ImageFormat.UNKNOWN
}
