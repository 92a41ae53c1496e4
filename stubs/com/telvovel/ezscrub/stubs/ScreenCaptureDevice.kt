/*
 * Stand-in for Android's screen-capture device (MediaProjection), which Robolectric does not
 * have: the consent dialog is answered by grant(), and the projection's virtual display shows the
 * current top activity, drawn into the display's surface ten times a second, so an ImageReader
 * behind it yields real frames of what is on screen. A screen with no activity on it is black.
 * Robolectric's ImageReader always has one more frame to hand out, so acquireLatestImage, which
 * reads until none is left, never returns; here it takes the frame the surface holds now.
 * The shadows are installed for every run in robolectric.properties.
 */
package com.telvovel.ezscrub.stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNativeImageReader
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(MediaProjectionManager::class)
class ShadowMediaProjectionManager {

    /** The system's consent dialog. */
    @Implementation
    protected fun createScreenCaptureIntent(): Intent = Intent(ACTION_CONSENT)

    @Implementation
    protected fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? =
        if (resultCode != Activity.RESULT_OK) null
        else ReflectionHelpers.callConstructor(MediaProjection::class.java,
            ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication()),
            ClassParameter.from(IMediaProjection::class.java, null))

    companion object {
        const val ACTION_CONSENT = "com.telvovel.ezscrub.stubs.SCREEN_CAPTURE_CONSENT"

        /** Answers the consent dialog that [activity] opened: "Start now". */
        fun grant(activity: Activity) {
            val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no consent asked" }
            check(request.intent.action == ACTION_CONSENT)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        }
    }
}

@Implements(MediaProjection::class)
class ShadowMediaProjection {

    private val callbacks = ArrayList<Pair<MediaProjection.Callback, Handler>>()
    private var display: VirtualDisplay? = null
    private var surface: Surface? = null
    private val main = Handler(Looper.getMainLooper())
    private val frame = object : Runnable {
        override fun run() {
            draw()
            main.postDelayed(this, 100)
        }
    }

    @Implementation
    protected fun __constructor__(context: Context, impl: IMediaProjection?) {}

    @Implementation
    protected fun __constructor__(context: Context, impl: IMediaProjection?, displays: DisplayManager?) {}

    @Implementation
    protected fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {
        callbacks += callback to (handler ?: main)
    }

    @Implementation
    protected fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
        callback: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay? {
        val displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)
        display = displays!!.createVirtualDisplay(name, width, height, dpi, surface, 0)
        this.surface = surface
        main.post(frame)
        return display
    }

    @Implementation
    protected fun stop() {
        main.removeCallbacks(frame)
        surface = null
        callbacks.forEach { (cb, h) -> h.post { cb.onStop() } }
        callbacks.clear()
    }

    /** One frame of the screen: the resumed activity's window, scaled to the display. */
    private fun draw() {
        val s = surface?.takeIf { it.isValid } ?: return
        val top = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).firstOrNull { !it.isFinishing }
        val canvas = s.lockHardwareCanvas()
        try {
            canvas.drawColor(Color.BLACK)
            val root = top?.window?.decorView?.rootView
            if (root != null && root.width > 0 && root.height > 0) {
                canvas.scale(canvas.width.toFloat() / root.width, canvas.height.toFloat() / root.height)
                root.draw(canvas)
            }
        } finally {
            s.unlockCanvasAndPost(canvas)
        }
    }
}

@Implements(value = ImageReader::class, minSdk = 28, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class ShadowScreenImageReader : ShadowNativeImageReader() {

    @RealObject
    private lateinit var reader: ImageReader

    @Implementation
    protected fun acquireLatestImage(): Image? = reader.acquireNextImage()
}
