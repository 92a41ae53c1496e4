package com.telvovel.ezscrub.ui

import android.app.Application
import android.net.Uri
import com.telvovel.ezscrub.data.DeleteRoute

/**
 * Applies the user's answer to "remove the original after save?" and records
 * each picture's resulting fate.
 */
internal suspend fun confirmDocumentDeleteWork(
    model: EzScrubViewModel,
    docs: List<Triple<Int, Uri, DeleteRoute>>,
    confirmed: Boolean,
) {
    for ((index, uri, route) in docs) {
        // Declining marks every picture without touching storage.
        if (!confirmed) {
            model.setFate(index, OriginalFate.DELETE_DECLINED)
            continue
        }
        // Try the document handle first, then fall back to the media row.
        val ok = (route.document && model.storage.deleteDocument(uri)) || route.mediaUri?.let {
            runCatching { model.getApplication<Application>().contentResolver.delete(it, null, null) > 0 }
                .getOrDefault(false)
        } ?: false
        model.setFate(index, if (ok) OriginalFate.DELETED else OriginalFate.DELETE_FAILED)
    }
}
