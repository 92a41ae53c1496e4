package com.telvovel.ezscrub.capture

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import com.telvovel.ezscrub.MainActivity
import com.telvovel.ezscrub.R
import com.telvovel.ezscrub.core.Names
import com.telvovel.ezscrub.core.Naming
import com.telvovel.ezscrub.data.CapturePipeline
import com.telvovel.ezscrub.data.FrameConvert
import com.telvovel.ezscrub.data.ProcessOptions
import com.telvovel.ezscrub.data.SavedSettings
import com.telvovel.ezscrub.data.Storage
import com.telvovel.ezscrub.data.WatermarkSpec
import com.telvovel.ezscrub.data.WmKind
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen capture as a foreground service: holds the projection Android granted, mirrors the
 * screen into an ImageReader, and on Capture now saves the latest frame, scrubbed, to
 * Pictures/EzScrub. CaptureState tells the app what it is doing.
 */
class CaptureService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var work: Job? = null
    private var lastMessage: String? = null
    private val prefs by lazy { getSharedPreferences("ezscrub", Context.MODE_PRIVATE) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(intent)
            ACTION_CAPTURE -> capture()
            ACTION_STOP -> stop()
        }
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        if (projection != null) return
        // Android 14 wants the service in the foreground before the projection is taken.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification())
        }
        @Suppress("DEPRECATION")
        val data = intent.getParcelableExtra<Intent>(EXTRA_DATA)
        val manager = getSystemService(MediaProjectionManager::class.java)
        val p = data?.let { manager?.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED), it) }
        if (p == null) {
            CaptureState.set(CaptureState.S.Error("Android didn't allow screen capture", active = false))
            stop()
            return
        }
        // Android ends the projection on its own, for instance from its status-bar chip.
        p.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                if (projection != null) stop()
            }
        }, Handler(mainLooper))
        val metrics = resources.displayMetrics
        val r = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        projection = p
        reader = r
        display = p.createVirtualDisplay("EzScrub capture", metrics.widthPixels, metrics.heightPixels,
            metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, null)
        lastMessage = null
        CaptureState.set(CaptureState.S.Status(active = true))
    }

    private fun capture() {
        if (projection == null || work?.isActive == true) return
        work = scope.launch {
            // The countdown lets the notification shade close before the frame is taken.
            for (left in SavedSettings.captureDelay(prefs) downTo 1) {
                CaptureState.set(CaptureState.S.Status(true, countdown = left, busy = true, lastMessage = lastMessage))
                delay(1000)
            }
            CaptureState.set(CaptureState.S.Status(true, busy = true, lastMessage = lastMessage))
            try {
                val image = checkNotNull(reader?.acquireLatestImage()) { "No screen frame yet, try again" }
                val bitmap = image.use {
                    val plane = it.planes[0]
                    FrameConvert.toBitmap(plane.buffer, it.width, it.height, plane.pixelStride, plane.rowStride)
                }
                val (inbox, message) = try {
                    withContext(Dispatchers.IO) { save(bitmap) }
                } finally {
                    bitmap.recycle()
                }
                lastMessage = message
                CaptureState.set(
                    if (inbox != null) CaptureState.S.Saved(listOf(inbox), active = projection != null, message)
                    else CaptureState.S.Status(projection != null, lastMessage = message),
                )
            } catch (e: CancellationException) {
                // Stop cancels the capture; the stopped state it set stays, not a capture error.
                throw e
            } catch (e: Exception) {
                CaptureState.set(CaptureState.S.Error(e.message ?: "Capture failed", active = projection != null))
            }
        }
    }

    /** Scrubs the frame with the Save settings; returns the inbox copy (none for a black frame) and the message. */
    private fun save(bitmap: Bitmap): Pair<Uri?, String> {
        val storage = Storage(this)
        val mark = SavedSettings.captureWatermark(prefs)
        val spec = if (mark) SavedSettings.watermark(prefs) else WatermarkSpec()
        val logo = if (mark && spec.kind == WmKind.IMAGE) {
            prefs.getString("logoUri", null)?.let { uri ->
                runCatching { SavedSettings.decodeLogo(storage.read(Uri.parse(uri), 20L * 1024 * 1024)) }.getOrNull()
            }
        } else null
        val opts = ProcessOptions(SavedSettings.outputFormat(prefs), SavedSettings.quality(prefs), watermark = spec, logo = logo)
        val outcome = CapturePipeline.process(bitmap, opts)
        if (outcome.black.likelyProtected) {
            return null to "The capture came out black: the screen is probably protected. Nothing was saved."
        }
        val p = outcome.processed
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val name = Names.outputName("capture", 0, Naming.GENERIC, p.format, stamp)
        storage.saveToPictures(name, p.format.mime, p.bytes)
        return storage.saveCaptureInbox(name, p.bytes) to "Saved to Pictures/EzScrub as $name"
    }

    private fun stop() {
        val p = projection
        projection = null
        work?.cancel()
        display?.release()
        display = null
        reader?.close()
        reader = null
        p?.stop()
        CaptureState.set(CaptureState.S.Status(active = false, lastMessage = lastMessage))
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, "Screen capture", NotificationManager.IMPORTANCE_LOW))
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        fun action(a: String, code: Int) = PendingIntent.getService(this, code, Intent(this, CaptureService::class.java).setAction(a), flags)
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), flags)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_capture)
            .setContentTitle("Screen capture is on")
            .setContentText("Captures are saved with no metadata")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Capture now", action(ACTION_CAPTURE, 1)).build())
            .addAction(Notification.Action.Builder(null, "Stop", action(ACTION_STOP, 2)).build())
            .build()
    }

    companion object {
        const val ACTION_START = "com.telvovel.ezscrub.capture.START"
        const val ACTION_CAPTURE = "com.telvovel.ezscrub.capture.CAPTURE"
        const val ACTION_STOP = "com.telvovel.ezscrub.capture.STOP"
        const val EXTRA_RESULT_CODE = "resultCode"
        const val EXTRA_DATA = "data"
        private const val CHANNEL = "capture"
        private const val NOTIFICATION_ID = 1

        /** Sends Capture now or Stop to the running service. */
        fun send(context: Context, action: String) {
            context.startService(Intent(context, CaptureService::class.java).setAction(action))
        }
    }
}
