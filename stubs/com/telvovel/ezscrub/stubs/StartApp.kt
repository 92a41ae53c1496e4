/*
 * The start command (README): runs MainActivity on the Robolectric host, with the stand-ins of
 * this folder installed, and writes a screenshot of the screen to target/screenshot.png.
 * Run with `mvn -q test -Dtest=StartApp`; it is not part of the normal test run.
 */
package com.telvovel.ezscrub.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.telvovel.ezscrub.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        val root = activity.window.decorView.rootView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target").mkdirs()
        File("target/screenshot.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }
}
