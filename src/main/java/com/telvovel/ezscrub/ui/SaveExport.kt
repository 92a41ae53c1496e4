package com.telvovel.ezscrub.ui

import android.net.Uri
import com.telvovel.ezscrub.data.Processed

/** Saves one cleaned picture to its destination and returns where it went. */
internal suspend fun saveExport(
    model: EzScrubViewModel,
    ex: ExportSettings,
    name: String,
    r: Processed,
): Uri = when (ex.destination) {
    // Share saves take no MIME type, unlike the other two destinations.
    Destination.PICTURES -> model.storage.saveToPictures(name, r.format.mime, r.bytes)
    Destination.FOLDER -> model.storage.saveToTree(Uri.parse(ex.folderUri), name, r.format.mime, r.bytes)
    Destination.SHARE -> model.storage.saveForShare(name, r.bytes)
}
