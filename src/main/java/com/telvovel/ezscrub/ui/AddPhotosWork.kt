/*
 * Processes each new URI in turn: reads and scans its bytes, builds a PhotoUi with size, report,
 * error and delete permission, then appends it to the model's state and lowers the loading count.
 * Any read or scan failure becomes an error text on that entry, and the loop moves on to the next
 * picture. The preview is refreshed only after the state update, so it sees the new entry.
 */
package com.telvovel.ezscrub.ui

import android.net.Uri
import com.telvovel.ezscrub.core.ImageFormat
import com.telvovel.ezscrub.core.Scrubber
import com.telvovel.ezscrub.data.Render
import kotlinx.coroutines.flow.update

/** Reads and scans pictures into the working list. */
internal suspend fun addPhotosWork(model: EzScrubViewModel, fresh: List<Uri>, fromPicker: Boolean) {
    for (uri in fresh) {
        val id = model.ids.getAndIncrement()
        var (name, size) = model.storage.displayName(uri)
        var photo = PhotoUi(id = id, uri = uri.toString(), name = name, size = size, fromPicker = fromPicker)
        try {
            val bytes = model.storage.read(uri)
            val report = Scrubber.scan(bytes)
            // If displayName gave zero or less, the byte count is used instead, so 0 becomes
            // bytes.size.
            if (size <= 0) size = bytes.size.toLong()
            // Whether the original can be deleted is decided once here; a picker picture never is.
            val deletable = !fromPicker && model.storage.deleteRoute(uri).possible
            photo = photo.copy(
                size = size,
                report = report,
                error = if (report.format == ImageFormat.UNKNOWN) "Not a JPEG, PNG, WebP or HEIC picture" else null,
                canDelete = deletable,
            )
            if (photo.error == null) {
                // A failed thumbnail is dropped silently, and the picture stays listed without
                // one.
                runCatching { Render.preview(bytes, report.format, report.orientation, 192) }
                    .getOrNull()?.let { thumb -> model._thumbs.update { m -> m + (id to thumb) } }
            }
        } catch (oom: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
            photo = photo.copy(error = "Too large to read")
        } catch (e: Exception) {
            photo = photo.copy(error = e.message ?: "Couldn't read this picture")
        }
        // The loading count stays at zero or above. previewId is set only when it is empty and
        // this picture has no error.
        model._state.update { s ->
            s.copy(
                photos = s.photos + photo,
                loading = (s.loading - 1).coerceAtLeast(0),
                previewId = s.previewId ?: photo.id.takeIf { photo.error == null },
            )
        }
        // Render the preview when this picture is the one being previewed.
        if (model._state.value.previewId == id) model.refreshPreview()
    }
}
