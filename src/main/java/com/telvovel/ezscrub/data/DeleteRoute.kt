package com.telvovel.ezscrub.data

import android.net.Uri

/**
 * What "delete the original" can reach for one source photo:
 *
 * - [mediaUri] set ⇒ the source is a MediaStore item that can be deleted.
 * - [document] ⇒ the source is a document that can be deleted.
 *
 * Both null/false ⇒ nothing to delete.
 */
data class DeleteRoute(
    val mediaUri: Uri?,
    val document: Boolean,
) {
    /**
     * True when either route is available.
     */
    val possible: Boolean get() = mediaUri != null || document

    companion object {
        /**
         * Shared value for sources with no delete route.
         */
        val NONE = DeleteRoute(mediaUri = null, document = false)
    }
}
