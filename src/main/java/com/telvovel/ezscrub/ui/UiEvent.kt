package com.telvovel.ezscrub.ui

import android.content.IntentSender
import android.net.Uri

/**
 * One-shot actions the UI layer must perform (not durable state):
 * - [DeleteRequest] → launch the system consent dialog for the given sender.
 * - [ConfirmDocumentDelete] → ask the user to confirm deleting [ConfirmDocumentDelete.count] documents.
 * - [NeedLegacyWritePermission] → request the legacy write permission.
 * - [Share] → share the given URIs with the given MIME type.
 */
sealed interface UiEvent {
    /**
     * The sender must be launched from an Activity, which is why this is handed to the UI layer.
     */
    data class DeleteRequest(val sender: IntentSender) : UiEvent
    data class ConfirmDocumentDelete(val count: Int) : UiEvent
    data object NeedLegacyWritePermission : UiEvent
    /**
     * A single MIME type covers every URI in the list.
     */
    data class Share(val uris: List<Uri>, val mime: String) : UiEvent
}
