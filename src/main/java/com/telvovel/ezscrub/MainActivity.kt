package com.telvovel.ezscrub

import android.Manifest
import android.app.Activity
import android.app.StatusBarManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.telvovel.ezscrub.capture.CaptureConsentActivity
import com.telvovel.ezscrub.capture.CaptureService
import com.telvovel.ezscrub.capture.CaptureTileService
import com.telvovel.ezscrub.data.SavedSettings
import com.telvovel.ezscrub.ui.Actions
import com.telvovel.ezscrub.ui.CaptureLimitsDialog
import com.telvovel.ezscrub.ui.EzScrubTheme
import com.telvovel.ezscrub.ui.EzScrubViewModel
import com.telvovel.ezscrub.ui.MainScreen
import com.telvovel.ezscrub.ui.UiEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's one screen: wires the pickers, the system requests and the view model to MainScreen. */
class MainActivity : ComponentActivity() {

    private val model: EzScrubViewModel by viewModels()

    /** Keeps access to a picked Uri across restarts where the provider allows it. */
    private fun keep(uri: Uri, flags: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION) {
        runCatching { contentResolver.takePersistableUriPermission(uri, flags) }
    }

    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.forEach { keep(it) }
        model.addPhotos(uris, fromPicker = false)
    }
    private val pickGallery = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        model.addPhotos(uris, fromPicker = true)
    }
    private val pickLogo = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) { keep(uri); model.setLogo(uri) }
    }
    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            keep(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            model.setFolder(uri)
        }
    }
    private val deleteRequest = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        model.onDeleteRequestResult(it.resultCode == Activity.RESULT_OK)
    }
    private val legacyWrite = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) model.start(true) else model.showMessage("Saving to Pictures needs the storage permission")
    }
    private val notifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        openCaptureConsent()
    }

    private val prefs by lazy { getSharedPreferences("ezscrub", MODE_PRIVATE) }

    /** Android's own consent comes next; the notification permission is asked once, on Android 13+. */
    private fun beginCapture() {
        prefs.edit().putBoolean(SavedSettings.CAP_NOTICE, true).apply()
        if (Build.VERSION.SDK_INT >= 33 && !prefs.getBoolean(SavedSettings.CAP_NOTIF_ASKED, false)) {
            prefs.edit().putBoolean(SavedSettings.CAP_NOTIF_ASKED, true).apply()
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            openCaptureConsent()
        }
    }

    private fun openCaptureConsent() = startActivity(Intent(this, CaptureConsentActivity::class.java))

    private fun addTile() {
        if (Build.VERSION.SDK_INT < 33) return
        getSystemService(StatusBarManager::class.java)?.requestAddTileService(
            ComponentName(this, CaptureTileService::class.java), "Capture screen",
            Icon.createWithResource(this, R.drawable.ic_stat_capture), mainExecutor,
        ) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            EzScrubTheme {
                // The view model emits from worker threads; its flows are collected on the main
                // thread, where the screen's state and Android's launchers belong.
                val state by model.state.collectAsState(Dispatchers.Main.immediate)
                val thumbs by model.thumbs.collectAsState(Dispatchers.Main.immediate)
                val preview by model.preview.collectAsState(Dispatchers.Main.immediate)
                var confirmDocs by remember { mutableStateOf<Int?>(null) }
                // The limits dialog, plain or (before the first capture) as the notice with Continue.
                var showLimits by remember { mutableStateOf(false) }
                var captureNotice by remember { mutableStateOf(false) }

                LaunchedEffect(Unit) {
                    withContext(Dispatchers.Main.immediate) { model.eventFlow.collect { e ->
                        when (e) {
                            is UiEvent.DeleteRequest -> deleteRequest.launch(IntentSenderRequest.Builder(e.sender).build())
                            is UiEvent.ConfirmDocumentDelete -> confirmDocs = e.count
                            UiEvent.NeedLegacyWritePermission -> legacyWrite.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            is UiEvent.Share -> share(e.uris, e.mime)
                        }
                    } }
                }

                MainScreen(
                    state, thumbs, preview,
                    Actions(
                        pickFiles = { pickFiles.launch(arrayOf("image/*")) },
                        pickGallery = {
                            pickGallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        remove = model::removePhoto,
                        clear = model::clearPhotos,
                        toggle = { model.toggleExpanded(it) },
                        setWatermark = model::setWatermark,
                        pickLogo = { pickLogo.launch(arrayOf("image/*")) },
                        previewStep = model::previewNext,
                        setExport = model::setExport,
                        pickFolder = { pickFolder.launch(null) },
                        start = { model.start() },
                        closeRun = model::closeRun,
                        dismissMessage = { model.dismissMessage() },
                        setCaptureDelay = model::setCaptureDelay,
                        setCaptureWatermark = model::setCaptureWatermark,
                        showCaptureLimits = { showLimits = true },
                        startCapture = {
                            if (prefs.getBoolean(SavedSettings.CAP_NOTICE, false)) beginCapture() else captureNotice = true
                        },
                        captureNow = { CaptureService.send(this, CaptureService.ACTION_CAPTURE) },
                        stopCapture = { CaptureService.send(this, CaptureService.ACTION_STOP) },
                        addTile = ::addTile,
                    ),
                )

                confirmDocs?.let { count ->
                    val answer = { yes: Boolean -> confirmDocs = null; model.onConfirmDocumentDelete(yes) }
                    AlertDialog(
                        onDismissRequest = { answer(false) },
                        title = { Text("Delete the originals?") },
                        text = { Text("The cleaned copies are saved. Delete $count original file(s)?") },
                        confirmButton = { TextButton(onClick = { answer(true) }) { Text("Delete") } },
                        dismissButton = { TextButton(onClick = { answer(false) }) { Text("Keep") } },
                    )
                }
                if (showLimits) CaptureLimitsDialog(onConfirm = { showLimits = false }, onDismiss = { showLimits = false })
                if (captureNotice) {
                    CaptureLimitsDialog("Continue", onConfirm = { captureNotice = false; beginCapture() }, onDismiss = { captureNotice = false })
                }
            }
        }
    }

    private fun share(uris: List<Uri>, mime: String) {
        val send = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        send.type = mime
        send.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, null))
    }
}
