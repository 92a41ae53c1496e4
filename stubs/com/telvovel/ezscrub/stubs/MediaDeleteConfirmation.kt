/*
 * Stand-in for Android's media provider delete request (MediaStore.createDeleteRequest) and the
 * system confirmation it opens, which the Robolectric host lacks: the request is a PendingIntent
 * for a confirmation that lists the Uris, and answer() gives the user's reply. Allow deletes the
 * listed rows through the content resolver and answers RESULT_OK; Deny deletes nothing and answers
 * RESULT_CANCELED. The shadow is installed in robolectric.properties.
 */
package com.telvovel.ezscrub.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaStore

@Implements(MediaStore::class)
class ShadowMediaDeleteRequest : ShadowMediaStore() {
    companion object {
        const val ACTION = "com.telvovel.ezscrub.stubs.CONFIRM_MEDIA_DELETE"

        @JvmStatic
        @Implementation(minSdk = 30)
        fun createDeleteRequest(resolver: ContentResolver, uris: Collection<Uri>): PendingIntent {
            val confirm = Intent(ACTION).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            return PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, confirm,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }
}

object MediaDeleteConfirmation {

    /** True while the system confirmation that the activity opened waits for an answer. */
    fun isOpen(activity: Activity) =
        shadowOf(activity).peekNextStartedActivity()?.action == ShadowMediaDeleteRequest.ACTION

    /** Answers the open confirmation; returns the Uris that it listed. */
    fun answer(activity: ComponentActivity, allow: Boolean): List<Uri> {
        check(isOpen(activity)) { "no delete request is open" }
        val confirm = shadowOf(activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val uris = confirm.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
        if (allow) uris.forEach { activity.contentResolver.delete(it, null, null) }
        activity.activityResultRegistry.dispatchResult(shadowOf(activity).lastIntentSenderRequest.requestCode,
            if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        return uris
    }
}
