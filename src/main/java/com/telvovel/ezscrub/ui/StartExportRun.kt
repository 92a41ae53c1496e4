/*
 * Exports the given photos one at a time. Each photo is read, processed, saved on the IO
 * dispatcher, read back and compared byte for byte, and its result is appended to the view model's
 * run state. Progress goes through update, which rewrites only the run part of that state.
 * Verified saves record their URI, MIME type and index/photo pair, which decide the share event or
 * planned deletes after the loop. A failure on one photo becomes a failed result, but cancellation
 * ends the whole run.
 */
package com.telvovel.ezscrub.ui

import android.net.Uri
import com.telvovel.ezscrub.core.Category
import com.telvovel.ezscrub.core.Names
import com.telvovel.ezscrub.data.ProcessOptions
import com.telvovel.ezscrub.data.Processor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Processes, saves and verifies every selected photo, then shares or plans deletes. */
internal class StartExportRun(
    private val photos: List<PhotoUi>,
    private val model: EzScrubViewModel,
    private val settings: ExportSettings,
    private val options: ProcessOptions,
) {
    suspend fun run() {
        // The stamp is formatted once, so every output name in this run gets the same value.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val saved = ArrayList<Uri>()
        // A LinkedHashSet holds one entry per distinct MIME type, so its size says whether the
        // outputs share a single type.
        val mimes = LinkedHashSet<String>()
        // Each entry pairs a photo's position in photos with the photo itself.
        val tracked = ArrayList<Pair<Int, PhotoUi>>()

        photos.forEachIndexed { index, photo ->
            update { run -> run.copy(current = photo.name) }
            val result = processOne(index, photo, stamp, saved, mimes, tracked)
            // done counts handled photos whether they succeeded or failed, so after the second
            // photo it is 2.
            update { run -> run.copy(done = index + 1, results = run.results + result) }
        }

        update { run -> run.copy(current = null, finished = true) }

        if (settings.destination == Destination.SHARE && saved.isNotEmpty()) {
            val mime = if (mimes.size == 1) mimes.first() else "image/*"
            model.events.send(UiEvent.Share(saved, mime))
        }
        // Only verified copies are offered for deleting their originals, and never for share exports.
        if (settings.deleteOriginals && settings.destination != Destination.SHARE) {
            model.planDeletes(tracked)
        }
    }

    /** Processes a single photo, converting any failure into a failed [ItemResult]. */
    private suspend fun processOne(
        index: Int,
        photo: PhotoUi,
        stamp: String,
        saved: MutableList<Uri>,
        mimes: MutableSet<String>,
        tracked: MutableList<Pair<Int, PhotoUi>>,
    ): ItemResult = try {
        val bytes = model.storage.read(Uri.parse(photo.uri))
        val processed = Processor.process(bytes, options)
        // The output name is built from the original name, the position, the naming setting, the
        // processed format and the run's shared stamp.
        val outName = Names.outputName(photo.name, index, settings.naming, processed.format, stamp)
        val uri = withContext(Dispatchers.IO) {
            saveExport(model, settings, outName, processed)
        }
        // Only confirm success once the bytes are read back intact.
        val back = withContext(Dispatchers.IO) { readBackBytes(model, uri) }
        if (!back.contentEquals(processed.bytes)) {
            throw IllegalStateException("Saved copy didn't match \u2014 original kept")
        }

        // These are added only after the read-back check passes, so a throw on any earlier step
        // leaves all three collections unchanged.
        saved += uri
        mimes += processed.format.mime
        tracked += index to photo

        // With keepColorProfile set, color-profile findings are not counted as removed.
        val findings = processed.before.findings.filterNot {
            settings.keepColorProfile && it.category == Category.COLOR_PROFILE
        }
        ItemResult(
            name = photo.name,
            outName = outName,
            ok = true,
            mode = processed.plan.mode,
            reason = processed.plan.reason,
            removed = findings.size,
            removedCategories = findings.map { it.category }.distinct(),
            bytesIn = bytes.size.toLong(),
            bytesOut = processed.bytes.size.toLong(),
            resized = processed.resized,
        )
    } catch (e: OutOfMemoryError) {
        // OutOfMemoryError is an Error rather than an Exception, so it needs its own catch to
        // become a failed result.
        ItemResult(
            name = photo.name,
            ok = false,
            error = "Not enough memory for this photo",
        )
    } catch (e: CancellationException) {
        // A cancelled run stops here instead of failing this photo and going on with the next.
        throw e
    } catch (e: Exception) {
        ItemResult(
            name = photo.name,
            ok = false,
            error = e.message ?: e.javaClass.simpleName,
        )
    }

    /**
     * If no run is active, run is null, the transform is skipped and the state keeps a null run.
     */
    private fun update(transform: (RunState) -> RunState) = model._state.update { state ->
        state.copy(run = state.run?.let(transform))
    }
}
