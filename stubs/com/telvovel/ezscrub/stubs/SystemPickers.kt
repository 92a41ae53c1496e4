/*
 * Stand-in for Android's system pickers (the document picker, the photo picker and the folder
 * picker), which are other apps' screens and absent on the Robolectric host: it answers the
 * activity's last pending pick with the given Uris, as the picker would on a device.
 */
package com.telvovel.ezscrub.stubs

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import org.robolectric.Shadows.shadowOf

object SystemPickers {

    /** Answers the pending pick with [uris]; returns the request's action. */
    fun answer(activity: Activity, uris: List<Uri>): String? {
        val shadow = shadowOf(activity)
        val request = checkNotNull(shadow.nextStartedActivityForResult) { "no picker is open" }
        val data = Intent()
        if (uris.size == 1) data.data = uris[0]
        if (uris.isNotEmpty() && request.intent.action != Intent.ACTION_OPEN_DOCUMENT_TREE) {
            data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        shadow.receiveResult(request.intent, if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        return request.intent.action
    }
}
