/*
 * Covers the main photo jobs through the real screen: adding files and gallery photos, viewing
 * findings, stepping the preview, the watermark, and running scrubs to Pictures, to a chosen
 * folder or to the share sheet. The run also covers deleting originals and asking for the legacy
 * storage permission. Files are served by FolderDocumentsProvider from a private documents folder,
 * pickers are answered with SystemPickers, and MediaStore is Robolectric's shadow, so each test
 * can read back exactly what was saved or deleted. Checks go against the view model's state flow,
 * and most actions are followed by until because loading and saving run on worker threads.
 */
package com.telvovel.ezscrub

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.telvovel.ezscrub.core.OutputFormat
import com.telvovel.ezscrub.core.Verifier
import com.telvovel.ezscrub.data.WmKind
import com.telvovel.ezscrub.stubs.FolderDocumentsProvider
import com.telvovel.ezscrub.stubs.MediaDeleteConfirmation
import com.telvovel.ezscrub.stubs.SystemPickers
import com.telvovel.ezscrub.ui.EzScrubViewModel
import com.telvovel.ezscrub.ui.OriginalFate
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    /**
     * Folder behind FolderDocumentsProvider. Tests read from it to see which files were written or
     * deleted.
     */
    private lateinit var docs: File
    private val state get() = model.state.value

    /**
     * Runs after the rules have created the activity, so each test gets a new provider folder with
     * two pictures and one non-picture.
     */
    @Before
    fun setUp() {
        docs = File(app.activity.filesDir, "documents")
        FolderDocumentsProvider.install(app.activity, docs)
        File(docs, "photo.jpg").writeBytes(Pictures.jpeg())
        File(docs, "shot.png").writeBytes(Pictures.png())
        File(docs, "notes.txt").writeText("not a picture")
    }

    /**
     * Answers the picker that is currently open. The tests compare its result to an intent action,
     * such as PICK_IMAGES or OPEN_DOCUMENT_TREE.
     */
    private fun pick(vararg names: String) =
        SystemPickers.answer(app.activity, names.map { FolderDocumentsProvider.documentUri(it) })

    private fun add(vararg names: String) = add(names.map { FolderDocumentsProvider.documentUri(it) })

    private fun add(uris: List<Uri>) {
        click("Add files")
        SystemPickers.answer(app.activity, uris)
        // The preview renders after the list and moves the screen; later clicks wait for it.
        until { state.loading == 0 && state.photos.size >= uris.size && (state.previewId == null || model.preview.value != null) }
    }

    /**
     * The button label follows the count, for example 1 gives "Scrub 1 photo" and 2 gives "Scrub 2
     * photos", so the click has to match it.
     */
    private fun runAll(): Unit {
        click(if (state.photos.size == 1) "Scrub 1 photo" else "Scrub ${state.photos.size} photos")
        until { state.run?.finished == true }
    }

    @Test
    fun addsFilesAndGalleryPhotos() {
        // notes.txt is added along with the picture, to check how a file that is not an image
        // appears in the list.
        add("photo.jpg", "notes.txt")
        click("From gallery")
        assertEquals("android.provider.action.PICK_IMAGES", pick("shot.png"))
        until { state.photos.size == 3 && state.loading == 0 }
        // The expected count is read from the model's own report, so the label check does not
        // depend on how many findings the engine reports.
        val n = Pictures.let { state.photos.first { it.name == "photo.jpg" }.report!!.findings.size }
        app.onNodeWithText("JPEG · $n findings", substring = true).assertExists()
        app.onNodeWithText("Not a JPEG, PNG, WebP or HEIC picture").assertExists()
        // Order is files first, then the gallery pick. The middle entry is the text file and is
        // skipped.
        val (jpg, _, png) = state.photos
        assertTrue(jpg.canDelete)
        // Photos that come from the gallery picker can't be deleted, while document files can.
        assertTrue(png.fromPicker && !png.canDelete)
        // Only the two pictures get thumbnails and the text file gets none.
        until { model.thumbs.value.keys == setOf(jpg.id, png.id) }
    }

    @Test
    fun opensFindingsRemovesAndClears() {
        add("photo.jpg", "shot.png")
        click("photo.jpg")
        app.onNodeWithText("Location").assertExists()
        // Built from Pictures.EXIF: 33°52' S gives -(33 + 52/60) = -33.86667, and 151°12' W gives
        // -151.2.
        app.onNodeWithText("GPS coordinates: -33.86667, -151.20000").assertExists()
        app.onNodeWithContentDescription("Remove photo.jpg").performScrollTo().performClick()
        app.waitForIdle()
        app.onNodeWithText("photo.jpg").assertDoesNotExist()
        assertEquals(listOf("shot.png"), state.photos.map { it.name })
        click("Clear")
        assertTrue(state.photos.isEmpty())
    }

    /**
     * Adds up the RGB values of every pixel and ignores alpha. This gives a cheap fingerprint that
     * changes when a watermark is drawn on the preview.
     */
    private fun sum(b: Bitmap): Long {
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return px.sumOf { (it and 0xFFFFFF).toLong() }
    }

    @Test
    fun previewStepsAndShowsTheWatermark() {
        add("photo.jpg", "shot.png")
        until { model.preview.value != null }
        assertEquals("photo.jpg", state.photos.first { it.id == state.previewId }.name)
        click("Next")
        assertEquals("shot.png", state.photos.first { it.id == state.previewId }.name)
        click("Previous")
        until { model.preview.value != null }
        // Fingerprint of the preview without a watermark, taken after Previous so it belongs to
        // photo.jpg again.
        val plain = sum(model.preview.value!!)
        click("Text")
        assertEquals(WmKind.TEXT, state.watermark.kind)
        // The preview is rendered again off the main thread, so the test waits until the
        // fingerprint changes.
        until { model.preview.value?.let { sum(it) != plain } == true }
    }

    @Test
    fun runSavesCleanCopiesToPictures() {
        add("photo.jpg", "shot.png")
        runAll()
        app.onNodeWithText("Done: 2 of 2 saved to Pictures/EzScrub").assertExists()
        val results = state.run!!.results
        // With the default settings each original is kept, and each result removed at least one
        // item.
        assertTrue(results.all { it.ok && it.removed > 0 && it.original == OriginalFate.KEPT })
        app.onAllNodesWithText("Lossless: lossless — pixels untouched").assertCountEquals(2)
        val inserts = shadowOf(app.activity.contentResolver).insertStatements
        assertEquals(listOf("Pictures/EzScrub", "Pictures/EzScrub"), inserts.map { it.contentValues.getAsString("relative_path") })
        // The shadow MediaStore gives the two saved files rows 1 and 2, and each one must pass the
        // Verifier.
        for (id in 1..2) {
            val saved = app.activity.contentResolver.openInputStream(Uri.parse("content://media/external_primary/images/media/$id"))!!.readBytes()
            assertTrue(Verifier.verify(saved).clean)
        }
        click("Close")
        assertTrue(state.photos.isEmpty() && state.run == null)
    }

    @Test
    fun runSavesToAChosenFolder() {
        add("photo.jpg")
        click("Choose a folder")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, SystemPickers.answer(app.activity, listOf(FolderDocumentsProvider.treeUri())))
        app.waitForIdle()
        // The label shows the name of the chosen tree, which is the documents folder.
        app.onNodeWithText("Folder: documents").assertExists()
        // Keep file name makes the output the source name with _clean added, so the result can be
        // found as photo_clean.jpg.
        click("Keep file name")
        runAll()
        assertTrue(state.run!!.results.single().ok)
        val out = File(docs, "photo_clean.jpg")
        assertTrue(Verifier.verify(out.readBytes()).clean)
    }

    @Test
    fun shareDestinationOpensTheShareSheet() {
        add("photo.jpg", "shot.png")
        click("Share to an app")
        runAll()
        // Each poll takes the next started activity. The elvis keeps an intent that was already
        // found when a later poll returns null.
        var chooser: Intent? = null
        until {
            chooser = shadowOf(app.activity).nextStartedActivity ?: chooser
            chooser?.action == Intent.ACTION_CHOOSER
        }
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals("image/*", send.type)
        @Suppress("DEPRECATION")
        val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(2, uris.size)
        uris.forEach { assertTrue(Verifier.verify(app.activity.contentResolver.openInputStream(it)!!.readBytes()).clean) }
    }

    /**
     * Makes a MediaStore row holding a test JPEG, like a camera photo. Deleting it goes through
     * the system's confirmation rather than the document provider.
     */
    private fun cameraPicture(name: String): Uri {
        val cr = app.activity.contentResolver
        val uri = cr.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, name) })!!
        cr.openOutputStream(uri, "w")!!.use { it.write(Pictures.jpeg()) }
        return uri
    }

    /**
     * Runs the scrub, waits for the stubbed delete confirmation and answers it. Returns the URIs
     * the confirmation listed.
     */
    private fun runAndAnswerDeleteRequest(allow: Boolean): List<Uri> {
        runAll()
        until { MediaDeleteConfirmation.isOpen(app.activity) }
        return MediaDeleteConfirmation.answer(app.activity, allow)
    }

    @Test
    fun deletesOriginalsOnlyAfterConfirmation() {
        val cr = app.activity.contentResolver
        val camera = cameraPicture("camera.jpg")
        add(listOf(FolderDocumentsProvider.documentUri("photo.jpg"), camera))
        assertTrue(state.photos.all { it.canDelete })
        click("Delete originals after saving")
        // Only the MediaStore photo needs the system's confirmation, so the document file is not
        // in the list.
        assertEquals(listOf(camera), runAndAnswerDeleteRequest(allow = true))
        // After the system's answer the app asks once more in its own dialog, and deletion starts
        // only after Delete is clicked.
        until { app.onAllNodesWithText("Delete the originals?").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Delete").performClick()
        until { state.run!!.results.all { it.original == OriginalFate.DELETED } }
        assertFalse(File(docs, "photo.jpg").exists())
        assertThrows(FileNotFoundException::class.java) { cr.openInputStream(camera) }
        app.onAllNodesWithText("Original deleted").assertCountEquals(2)

        click("Close")
        val second = cameraPicture("second.jpg")
        add(listOf(second))
        // Declining the system request must leave the original in place and mark it
        // DELETE_DECLINED.
        assertEquals(listOf(second), runAndAnswerDeleteRequest(allow = false))
        until { state.run!!.results.single().original == OriginalFate.DELETE_DECLINED }
        app.onNodeWithText("Original kept (delete not confirmed)").assertExists()
        // The original bytes are unchanged after the declined delete.
        assertTrue(Pictures.jpeg().contentEquals(cr.openInputStream(second)!!.readBytes()))
    }

    @Test
    fun asksForTheLegacyWritePermissionBeforeSaving() {
        add("photo.jpg")
        // Calls start as it would be called when the storage permission is not held. It runs on
        // the UI thread because that is where start asks for the permission.
        val ask = { app.runOnUiThread { model.start(legacyPermissionOk = false) }; app.waitForIdle() }
        ask()
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), answerPermission(PackageManager.PERMISSION_DENIED))
        // After a denial no run starts and no further activity is launched.
        assertTrue(state.run == null && shadowOf(app.activity).nextStartedActivityForResult == null)
        app.onNodeWithText("Saving to Pictures needs the storage permission").assertExists()
        ask()
        answerPermission(PackageManager.PERMISSION_GRANTED)
        until { state.run?.finished == true }
        assertTrue(state.run!!.results.single().ok)
    }

    @Test
    fun settingsSurviveANewViewModelAndMessagesDismiss() {
        click("Text")
        click("Red")
        click("Tiled")
        click("PNG")
        click("Image")
        click("Pick logo")
        // A text file picked as the logo fails to open and shows a dismissable message. The logo
        // name is only set after the valid pick that follows.
        pick("notes.txt")
        until { state.message != null }
        app.onNodeWithText("Couldn't open that logo", substring = true).assertExists()
        click("Dismiss")
        assertEquals(null, state.message)
        click("Pick logo")
        pick("shot.png")
        until { state.logoName == "shot.png" }
        val saved = state
        // A view model built directly on the same application must read back the same watermark,
        // format and logo, so these settings outlive the first instance.
        val fresh = EzScrubViewModel(app.activity.application)
        assertEquals(saved.watermark, fresh.state.value.watermark)
        assertEquals(WmKind.IMAGE, fresh.state.value.watermark.kind)
        assertEquals(OutputFormat.PNG, fresh.state.value.export.format)
        assertEquals("shot.png", fresh.state.value.logoName)
    }
}
