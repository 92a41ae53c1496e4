/*
 * Holds the state for a photo-scrubbing screen: the photo list, watermark and export settings, a
 * live preview and the export run, exposed as StateFlows plus a buffered one-shot event channel.
 * Photos come from the picker or from CaptureState Saved events through addPhotos, which hands
 * loading to addPhotosWork on the IO dispatcher. Watermark edits and preview moves all go through
 * the debounced refreshPreview, which caches one downscaled base per previewed photo. start
 * launches an export run on Default. planDeletes, onDeleteRequestResult and
 * onConfirmDocumentDelete then take originals through a MediaStore delete request and an in-app
 * document confirmation, recording each outcome with setFate. Watermark and export settings are
 * written to the "ezscrub" preferences on each change and read back at construction.
 */
package com.telvovel.ezscrub.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovel.ezscrub.capture.CaptureState
import com.telvovel.ezscrub.core.Naming
import com.telvovel.ezscrub.core.OutputFormat
import com.telvovel.ezscrub.data.DeleteRoute
import com.telvovel.ezscrub.data.ProcessOptions
import com.telvovel.ezscrub.data.Render
import com.telvovel.ezscrub.data.SavedSettings
import com.telvovel.ezscrub.data.Storage
import com.telvovel.ezscrub.data.WatermarkSpec
import com.telvovel.ezscrub.data.WmKind
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class EzScrubViewModel(app: Application) : AndroidViewModel(app) {

    internal val storage = Storage(app)
    private val prefs = app.getSharedPreferences("ezscrub", Context.MODE_PRIVATE)
    /**
     * AtomicLong starting at 1, so values can be drawn from coroutines on any dispatcher without
     * extra locking.
     */
    internal val ids = AtomicLong(1)

    /**
     * Built during property initialization, so prefs must be declared above it: loadWatermark and
     * loadExport read prefs while this initializer runs.
     */
    internal val _state = MutableStateFlow(
        UiState(
            watermark = loadWatermark(),
            export = loadExport(),
            logoName = prefs.getString("logoName", null),
        )
    )
    val state: StateFlow<UiState> = _state

    internal val _thumbs = MutableStateFlow<Map<Long, Bitmap>>(emptyMap())
    val thumbs: StateFlow<Map<Long, Bitmap>> = _thumbs

    private val _preview = MutableStateFlow<Bitmap?>(null)
    val preview: StateFlow<Bitmap?> = _preview

    /**
     * BUFFERED keeps events sent while nothing is collecting, and receiveAsFlow hands each event
     * to a single collector rather than broadcasting it.
     */
    internal val events = Channel<UiEvent>(Channel.BUFFERED)
    val eventFlow: Flow<UiEvent> = events.receiveAsFlow()

    /**
     * Decoded logo, null until loadLogo succeeds. Both the preview and ProcessOptions read it.
     */
    private var logo: Bitmap? = null
    private var previewBase: Pair<Long, Bitmap>? = null   // downscaled source, reused while the previewed photo stays the same
    private var runJob: Job? = null
    private var previewJob: Job? = null

    /**
     * Capture settings come from prefs. canAddTile is true only from API 33.
     */
    init {
        _state.update { it.copy(capture = it.capture.copy(
            delay = SavedSettings.captureDelay(prefs),
            applyWatermark = SavedSettings.captureWatermark(prefs),
            canAddTile = Build.VERSION.SDK_INT >= 33,
        )) }
        viewModelScope.launch { CaptureState.state.collect(StateCollector(this@EzScrubViewModel)) }
        // Mirror capture events into the photo list.
        viewModelScope.launch {
            CaptureState.state.collect { s ->
                when (s) {
                    is CaptureState.S.Saved -> addPhotos(s.uris, fromPicker = false)
                    is CaptureState.S.Error -> showMessage("Capture error: ${s.message}")
                    else -> {}
                }
            }
        }
        // Clear stale cache files and restore the saved logo.
        viewModelScope.launch(Dispatchers.IO) {
            storage.cleanShareCache()
            storage.cleanCaptureInbox()

            // The logo is restored with name = null, so loadLogo neither rewrites the stored logo
            // keys nor switches the watermark to IMAGE, and a failed restore shows no message.
            prefs.getString("logoUri", null)?.let { loadLogo(Uri.parse(it), name = null) }
        }
    }

    // ─── photos ──────────────────────────────────────────────────────────────
    fun addPhotos(uris: List<Uri>, fromPicker: Boolean) {
        // Stored photo URIs are strings, so incoming Uris are compared by toString(). Picking the
        // same two images twice leaves fresh empty, and the second call returns without touching
        // loading.
        val known = _state.value.photos.map { it.uri }.toSet()
        val fresh = uris.distinct().filterNot { known.contains(it.toString()) }
        if (fresh.isEmpty()) return
        // loading grows by the number of new URIs only, and any old message is cleared.
        _state.update { it.copy(loading = it.loading + fresh.size, message = null) }
        viewModelScope.launch(Dispatchers.IO) { addPhotosWork(this@EzScrubViewModel, fresh, fromPicker) }
    }

    fun removePhoto(id: Long) {
        _state.update { s ->
            val rest = s.photos.filterNot { it.id == id }
            // If the removed photo was the one previewed, the preview moves to the first remaining
            // photo without an error, or to null if none is left.
            s.copy(photos = rest, previewId = if (s.previewId == id) rest.firstOrNull { it.error == null }?.id else s.previewId)
        }
        _thumbs.update { it - id }
        refreshPreview()
    }

    fun clearPhotos() {
        _state.update { it.copy(photos = emptyList(), previewId = null, run = null) }
        // Dropping previewBase forces the next preview to decode its source again instead of
        // reusing a bitmap of a removed photo.
        _thumbs.value = emptyMap(); previewBase = null; _preview.value = null
    }

    fun toggleExpanded(id: Long) = _state.update { s ->
        s.copy(photos = s.photos.map { if (it.id == id) it.copy(expanded = !it.expanded) else it })
    }

    fun previewNext(step: Int) {
        val good = _state.value.photos.filter { it.error == null }
        if (good.isEmpty()) return
        // A previewId that is missing from the error-free list gives -1, which is raised to index
        // 0.
        val cur = good.indexOfFirst { it.id == _state.value.previewId }.coerceAtLeast(0)
        // Adding good.size keeps the index non-negative for backward steps. With 3 photos, cur 0
        // and step -1 gives (0 - 1 + 3) % 3 = 2, and cur 2 with step 1 wraps to 0.
        val next = good[(cur + step + good.size) % good.size]
        _state.update { it.copy(previewId = next.id) }
        refreshPreview()
    }

    // ─── watermark ───────────────────────────────────────────────────────────
    fun setWatermark(w: WatermarkSpec) {
        _state.update { it.copy(watermark = w) }
        // Saved on every change, so the watermark survives restarts through loadWatermark.
        saveWatermark(w)
        refreshPreview()
    }

    fun setLogo(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val name = storage.displayName(uri).first
            loadLogo(uri, name)
        }
    }

    /**
     * A non-null name marks a logo the user just picked. Only then are the URI and name persisted,
     * the watermark switched to IMAGE and errors shown.
     */
    private suspend fun loadLogo(uri: Uri, name: String?) {
        try {
            // The read is capped at 20 * 1024 * 1024 = 20,971,520 bytes.
            val bytes = storage.read(uri, 20L * 1024 * 1024)
            logo = SavedSettings.decodeLogo(bytes)
            if (name != null) prefs.edit().putString("logoUri", uri.toString()).putString("logoName", name).apply()
            // State updates and the preview refresh run on Main after decoding on IO.
            withContext(Dispatchers.Main) {
                _state.update {
                    it.copy(
                        watermark = if (name != null) it.watermark.copy(kind = WmKind.IMAGE) else it.watermark,
                        logoName = name ?: it.logoName,
                    )
                }
                refreshPreview()
            }
        } catch (e: Exception) {
            if (name != null) _state.update { it.copy(message = "Couldn't open that logo: ${e.message}") }
        }
    }

    // The preview is a downscaled source with the live watermark drawn over it. Debounced so a
    // slider drag doesn't re-render every frame; the downscaled base is reused while the
    // previewed photo stays the same.
    internal fun refreshPreview() {
        // Each call cancels the pending job, so within a 60 ms burst of calls only the last one
        // renders.
        previewJob?.cancel()
        previewJob = viewModelScope.launch(Dispatchers.Default) {
            delay(60)
            // State is read after the delay, so the render uses the newest watermark and
            // selection.
            val s = _state.value
            val id = s.previewId
            if (id == null) { _preview.value = null; return@launch }
            // If the previewed photo was removed meanwhile, the current preview bitmap is left as
            // it is.
            val item = s.photos.firstOrNull { it.id == id } ?: return@launch
            // The cached base is reused only when it belongs to the same photo id.
            var base = previewBase?.takeIf { it.first == id }?.second
            if (base == null) {
                try {
                    val bytes = withContext(Dispatchers.IO) { readPhotoBytes(this@EzScrubViewModel, item) }
                    // A photo without a report is rendered with orientation 1, scaled so its
                    // longer side is at most 1280.
                    base = Render.preview(bytes, item.format, item.report?.orientation ?: 1, maxSide = 1280)
                    previewBase = id to base
                } catch (e: Throwable) {
                    _preview.value = null; return@launch
                }
            }
            // The watermark is drawn on a mutable copy so the cached base stays clean. Drawing on
            // base directly would stack watermarks on each refresh.
            val frame = base!!.copy(Bitmap.Config.ARGB_8888, true)
            Render.drawWatermark(frame, s.watermark, logo)
            _preview.value = frame
        }
    }

    // ─── export ──────────────────────────────────────────────────────────────
    fun setExport(e: ExportSettings) {
        // Share exports always clear keepColorProfile.
        val normalized = if (e.destination == Destination.SHARE) e.copy(keepColorProfile = false) else e
        _state.update { it.copy(export = normalized) }
        // The normalized settings are both shown and persisted, so a share export never stores
        // keepColorProfile as true.
        saveExport(normalized)
    }

    fun setFolder(uri: Uri) {
        val name = storage.treeName(uri)
        // Picking a folder also switches the destination to FOLDER and keeps the tree's name for
        // the run label.
        setExport(_state.value.export.copy(destination = Destination.FOLDER, folderUri = uri.toString(), folderName = name))
    }

    fun dismissMessage() = _state.update { it.copy(message = null) }

    fun showMessage(m: String) = _state.update { it.copy(message = m) }

    fun setCaptureDelay(d: Int) {
        // The value is written to prefs before the state changes, under the same SavedSettings key
        // that init reads.
        prefs.edit().putInt(SavedSettings.CAP_DELAY, d).apply()
        _state.update { it.copy(capture = it.capture.copy(delay = d)) }
    }

    fun setCaptureWatermark(on: Boolean) {
        prefs.edit().putBoolean(SavedSettings.CAP_WATERMARK, on).apply()
        _state.update { it.copy(capture = it.capture.copy(applyWatermark = on)) }
    }

    // ─── run ─────────────────────────────────────────────────────────────────
    fun start(legacyPermissionOk: Boolean = Build.VERSION.SDK_INT >= 29) {
        // Calls made while a run is active are ignored.
        if (runJob?.isActive == true) return
        val s = _state.value
        // Only photos with no error and a finished report are exported, and silently nothing
        // happens if there are none.
        val batch = s.photos.filter { it.error == null && it.report != null }
        if (batch.isEmpty()) return
        val exp = s.export
        // A folder destination needs a chosen folder.
        if (exp.destination == Destination.FOLDER && exp.folderUri == null) {
            _state.update { it.copy(message = "Choose a folder first") }
            return
        }
        // Below API 29, writing to Pictures needs the legacy write permission.
        if (exp.destination == Destination.PICTURES && !legacyPermissionOk) {
            events.trySend(UiEvent.NeedLegacyWritePermission)
            return
        }
        // Options are captured now, so logo or watermark changes during the run don't affect it.
        val opts = ProcessOptions(exp.format, exp.quality, exp.keepColorProfile, s.watermark, logo)
        // Text used only as the run's destination label.
        val target = when (exp.destination) {
            Destination.PICTURES -> "Pictures/EzScrub"
            Destination.FOLDER -> exp.folderName ?: "chosen folder"
            Destination.SHARE -> "share sheet"
        }
        _state.update { it.copy(run = RunState(batch.size, destinationLabel = target)) }
        // The index of a photo in batch matches its position in run.results because results are
        // appended in batch order; setFate relies on this to find the right row.
        runJob = viewModelScope.launch(Dispatchers.Default) { StartExportRun(batch, this@EzScrubViewModel, exp, opts).run() }
    }

    // ─── originals deletion after the run ────────────────────────────────────
    private var pendingMedia: List<Pair<Int, Uri>> = emptyList()
    /**
     * Each pending entry keeps its row index in run.results so setFate can update the right row
     * later.
     */
    private var pendingDocs: List<Triple<Int, Uri, DeleteRoute>> = emptyList()

    /** Resolve each processed original's delete route and batch the MediaStore originals
     *  into a single system delete request. */
    internal suspend fun planDeletes(ok: List<Pair<Int, PhotoUi>>) {
        val media = mutableListOf<Pair<Int, Uri>>()
        val docs = mutableListOf<Triple<Int, Uri, DeleteRoute>>()
        for ((idx, photo) in ok) {
            val original = Uri.parse(photo.uri)
            // Picker photos get no delete route, so no lookup is made.
            val route = if (photo.fromPicker) DeleteRoute.NONE
            else withContext(Dispatchers.IO) { storage.deleteRoute(original) }
            val mediaUri = route.mediaUri
            // On API 30 a non-picker photo with a mediaUri joins the batch request, on API 29 the
            // same photo is confirmed in-app instead, and a route with neither a mediaUri nor
            // document set becomes DELETE_UNAVAILABLE.
            when {
                // Android 11+: MediaStore originals go into one system delete request.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mediaUri != null ->
                    media += idx to mediaUri
                // Documents, and media originals below Android 11, are confirmed in-app.
                route.document || mediaUri != null ->
                    docs += Triple(idx, original, route)
                // No delete route at all.
                else -> setFate(idx, OriginalFate.DELETE_UNAVAILABLE)
            }
        }
        pendingMedia = media
        pendingDocs = docs

        // Rows are marked PENDING only after every photo is classified.
        for ((idx, _) in media) setFate(idx, OriginalFate.PENDING)
        for ((idx, _, _) in docs) setFate(idx, OriginalFate.PENDING)

        if (media.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // One system request covers all media URIs, so the user confirms a single dialog
                // for the whole batch.
                val pi = MediaStore.createDeleteRequest(
                    getApplication<Application>().contentResolver, media.map { it.second })
                events.send(UiEvent.DeleteRequest(pi.intentSender))
                return  // continues in onDeleteRequestResult
            } catch (e: Exception) {
                // The request couldn't be started; these originals stay.
                for ((idx, _) in media) setFate(idx, OriginalFate.DELETE_FAILED)
                pendingMedia = emptyList()
            }
        }
        // Document confirmation is asked here when there was no media request or the request
        // failed. Otherwise it is asked from onDeleteRequestResult.
        askDocs()
    }

    private suspend fun askDocs() {
        if (pendingDocs.isNotEmpty()) events.send(UiEvent.ConfirmDocumentDelete(pendingDocs.size))
    }

    fun onDeleteRequestResult(confirmed: Boolean) {
        // The user's single answer applies to every media original in the request.
        for ((idx, _) in pendingMedia) {
            setFate(idx, if (confirmed) OriginalFate.DELETED else OriginalFate.DELETE_DECLINED)
        }
        pendingMedia = emptyList()
        // Document deletions are offered only after the media request is answered.
        viewModelScope.launch { askDocs() }
    }

    fun onConfirmDocumentDelete(confirmed: Boolean) {
        // The list is copied and cleared before the work starts, so a repeated call gets an empty
        // list.
        val docs = pendingDocs
        pendingDocs = emptyList()
        viewModelScope.launch(Dispatchers.IO) { confirmDocumentDeleteWork(this@EzScrubViewModel, docs, confirmed) }
    }

    /**
     * Does nothing when no run exists, and an index outside results changes no row.
     */
    internal fun setFate(index: Int, fate: OriginalFate) {
        _state.update { s ->
            val run = s.run ?: return@update s
            val results = run.results.mapIndexed { i, r -> if (i == index) r.copy(original = fate) else r }
            s.copy(run = run.copy(results = results))
        }
    }

    /**
     * Only a finished run can be closed.
     */
    fun closeRun() {
        val run = _state.value.run ?: return
        if (!run.finished) return
        // If every result succeeded, or there were none, the whole photo list is cleared.
        // Otherwise only the run is dropped and the photos stay listed.
        if (run.results.isEmpty() || run.results.all { it.ok }) clearPhotos() else _state.update { it.copy(run = null) }
    }

    // ─── persistence ─────────────────────────────────────────────────────────
    private fun loadWatermark(): WatermarkSpec = SavedSettings.watermark(prefs)

    /**
     * Each field has its own key. Enum fields are stored by name so SavedSettings can read them
     * back.
     */
    private fun saveWatermark(w: WatermarkSpec) = prefs.edit()
        .putString("wmKind", w.kind.name)
        .putString("wmText", w.text)
        .putFloat("wmSize", w.textSizePct)
        .putInt("wmColor", w.color)
        .putFloat("wmOpacity", w.opacity)
        .putString("wmPos", w.position.name)
        .putBoolean("wmShadow", w.shadow)
        .putFloat("wmLogo", w.logoScalePct)
        .apply()

    private fun loadExport(): ExportSettings {
        // A missing or unknown stored name falls back to the default through runCatching instead
        // of throwing.
        val dest = runCatching { Destination.valueOf(prefs.getString("dest", "PICTURES")!!) }.getOrDefault(Destination.PICTURES)
        val folderUri = prefs.getString("folderUri", null)
        val folderName = prefs.getString("folderName", null)
        val saved = ExportSettings(
            destination = dest,
            folderUri = folderUri,
            folderName = folderName,
            format = runCatching { OutputFormat.valueOf(prefs.getString("fmt", "SAME")!!) }.getOrDefault(OutputFormat.SAME),
            quality = prefs.getInt("quality", 92),
            naming = runCatching { Naming.valueOf(prefs.getString("naming", "GENERIC")!!) }.getOrDefault(Naming.GENERIC),
            keepColorProfile = prefs.getBoolean("keepIcc", false),
        )
        // A saved FOLDER destination without a folder URI is loaded as PICTURES, so start won't
        // stop at "Choose a folder first".
        return if (saved.destination == Destination.FOLDER && saved.folderUri == null) {
            saved.copy(destination = Destination.PICTURES)
        } else {
            saved
        }
    }

    /**
     * A null folderUri or folderName passed to putString removes that key.
     */
    private fun saveExport(e: ExportSettings) = prefs.edit()
        .putString("dest", e.destination.name)
        .putString("folderUri", e.folderUri)
        .putString("folderName", e.folderName)
        .putString("fmt", e.format.name)
        .putInt("quality", e.quality)
        .putString("naming", e.naming.name)
        .putBoolean("keepIcc", e.keepColorProfile)
        .apply()
}
