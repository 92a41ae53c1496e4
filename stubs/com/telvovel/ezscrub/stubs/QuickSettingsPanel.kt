/*
 * Stand-in for the Quick Settings panel (system UI), which binds tiles on a device and is absent
 * on the Robolectric host: a tile's request to open an activity and collapse the panel is carried
 * out by sending its PendingIntent, as the panel would. Installed in robolectric.properties.
 */
package com.telvovel.ezscrub.stubs

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class ShadowQuickSettingsPanel : ShadowTileService() {

    @Implementation(minSdk = 34)
    protected fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        pendingIntent.send()
    }
}
