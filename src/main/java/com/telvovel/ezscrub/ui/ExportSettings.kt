/*
 * Holds export choices as an immutable value whose defaults describe saving to Pictures with the
 * same format at quality 92, keeping originals.
 */
package com.telvovel.ezscrub.ui

import com.telvovel.ezscrub.core.Naming
import com.telvovel.ezscrub.core.OutputFormat

/**
 * Folder URI and name default to null, so these settings can exist before any folder is chosen.
 */
data class ExportSettings(
    val destination: Destination = Destination.PICTURES,
    val folderUri: String? = null,
    val folderName: String? = null,
    val format: OutputFormat = OutputFormat.SAME,
    val quality: Int = 92,
    val naming: Naming = Naming.GENERIC,
    val deleteOriginals: Boolean = false,
    val keepColorProfile: Boolean = false,
)
