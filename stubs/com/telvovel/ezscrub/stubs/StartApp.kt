/*
 * The start command (README): runs MainActivity on the Robolectric host, with the stand-ins of
 * this folder installed, turns screen capture on (consent granted) and captures the screen once,
 * so the capture is listed, then writes a screenshot of the screen to target/screenshot.png.
 * Run with `mvn -q test -Dtest=StartApp`; it is not part of the normal test run.
 */
package com.telvovel.ezscrub.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.telvovel.ezscrub.MainActivity
import com.telvovel.ezscrub.capture.CaptureConsentActivity
import com.telvovel.ezscrub.capture.CaptureService
import com.telvovel.ezscrub.ui.EzScrubViewModel
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val activity = app.activity
        FolderDocumentsProvider.install(activity, File(activity.filesDir, "documents"))
        app.waitForIdle()
        val model = ViewModelProvider(activity)[EzScrubViewModel::class.java]
        model.setCaptureDelay(0)
        ShadowMediaProjectionManager.grant(Robolectric.buildActivity(CaptureConsentActivity::class.java).setup().get())
        StartedComponents.services(activity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        CaptureService.send(activity, CaptureService.ACTION_CAPTURE)
        StartedComponents.services(activity)
        app.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            model.thumbs.value.isNotEmpty()
        }
        app.waitForIdle()
        val root = activity.window.decorView.rootView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target").mkdirs()
        File("target/screenshot.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}
