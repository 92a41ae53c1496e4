package com.telvovel.ezscrub.data

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * File access for the app: reads content Uris, works out display names and
 * decides where the written bytes land.
 */
class Storage(private val context: Context) {

    private val cr: ContentResolver = context.contentResolver

    /** The name and size as the provider reports them; the size is -1 when unknown. */
    fun displayName(uri: Uri): Pair<String, Long> {
        var name: String? = null
        var size = -1L
        // Any provider failure leaves the name null and the size at -1, so the fallback below is
        // used.
        runCatching {
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val si = c.getColumnIndex(OpenableColumns.SIZE)
                        if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni)
                        if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
                    }
                }
        }
        // Without a reported name, the last path segment after its final '/' is used, or "photo"
        // when the Uri has no path.
        val fallback = uri.lastPathSegment?.substringAfterLast('/') ?: "photo"
        return (name ?: fallback) to size
    }

    /** Reads the source whole into memory, failing once it grows past [max] bytes. */
    fun read(uri: Uri, max: Long = MAX_INPUT): ByteArray {
        val input = cr.openInputStream(uri) ?: throw IOException("Can't open the picture")
        return input.use { i ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(256 * 1024)
            var total = 0L
            while (true) {
                val n = i.read(buf)
                if (n < 0) break
                total += n
                // The count is checked before the write, so the buffer never holds more than max
                // bytes; with the default max the message reads "300 MB".
                if (total > max) throw IOException("Picture is larger than ${max / (1024 * 1024)} MB")
                out.write(buf, 0, n)
            }
            out.toByteArray()
        }
    }

    /**
     * Works out how this source could be deleted: through a MediaStore Uri,
     * through the document provider itself, or not at all.
     */
    fun deleteRoute(uri: Uri): DeleteRoute {
        // Photo Picker Uris cannot be deleted.
        if (uri.authority == MediaStore.AUTHORITY && uri.pathSegments.any { it.startsWith("picker") }) {
            return DeleteRoute.NONE
        }
        // A MediaStore Uri is already its own delete route, and no provider flag applies to it.
        if (uri.authority == MediaStore.AUTHORITY) return DeleteRoute(uri, false)

        if (!DocumentsContract.isDocumentUri(context, uri)) return DeleteRoute.NONE

        // The MediaStore Uri of the same item, where the platform can map it.
        val route = if (Build.VERSION.SDK_INT >= 29) {
            runCatching { MediaStore.getMediaUri(context, uri) }.getOrNull()
        } else {
            null
        }

        // A failed or empty query reads as flags 0, so provider deletion is reported as
        // unsupported.
        val flags = runCatching {
            cr.query(uri, arrayOf(DocumentsContract.Document.COLUMN_FLAGS), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getInt(0) else 0 } ?: 0
        }.getOrDefault(0)

        // The MediaStore route is null below Android 10 or when the platform cannot map this
        // document.
        return DeleteRoute(route, (flags and DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0)
    }

    /** Deletes a document through its provider; false when that fails. */
    fun deleteDocument(uri: Uri): Boolean =
        runCatching { DocumentsContract.deleteDocument(cr, uri) }.getOrDefault(false)

    /**
     * Writes the bytes to Pictures/EzScrub and returns the new item's Uri.
     *
     * From Android 10 on this is a pending MediaStore row that is removed again
     * if writing fails; before that it is a plain file under a unique name.
     */
    fun saveToPictures(name: String, mime: String, bytes: ByteArray): Uri {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, mime)
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/EzScrub")
                // The row stays pending, and so hidden from other apps, until the bytes are fully
                // written and the flag is cleared.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = cr.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
                ?: throw IOException("Android refused to create the file")
            try {
                // A null stream counts as a failure, so it also removes the row.
                cr.openOutputStream(uri, "w")?.use { it.write(bytes) }
                    ?: throw IOException("Can't write the file")
                cr.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
                return uri
            } catch (e: Exception) {
                // The half-written row is removed and the original error is rethrown; a failure in
                // the delete itself is ignored.
                runCatching { cr.delete(uri, null, null) }
                throw e
            }
        }
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EzScrub")
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Can't create Pictures/EzScrub")
        // A numbered name keeps an existing file from being overwritten.
        val f = unique(dir, name)
        f.writeBytes(bytes)
        // The scanner indexes it so the gallery shows it.
        MediaScannerConnection.scanFile(context, arrayOf(f.absolutePath), arrayOf(mime), null)
        return Uri.fromFile(f)
    }

    /** Writes into a folder the user chose through the document picker. */
    fun saveToTree(tree: Uri, name: String, mime: String, bytes: ByteArray): Uri {
        val dir = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val doc = DocumentsContract.createDocument(cr, dir, mime, name)
            ?: throw IOException("The folder refused the new file")
        try {
            cr.openOutputStream(doc, "w")?.use { it.write(bytes) } ?: throw IOException("Can't write the file")
            return doc
        } catch (e: Exception) {
            // The created document is removed when writing fails, and the write error is what
            // propagates.
            runCatching { DocumentsContract.deleteDocument(cr, doc) }
            throw e
        }
    }

    /** The chosen folder's own display name. */
    fun treeName(tree: Uri): String {
        val name = runCatching {
            val dir = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
            cr.query(dir, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
        return name ?: "Chosen folder"
    }

    // ── sharing: a private cache file behind a content URI ───────────────

    fun shareDir(): File = File(context.cacheDir, "share").also { it.mkdirs() }

    fun saveForShare(name: String, bytes: ByteArray): Uri {
        val f = unique(shareDir(), name)
        f.writeBytes(bytes)
        // The authority must match the FileProvider declared as the package name plus ".files".
        return FileProvider.getUriForFile(context, "${context.packageName}.files", f)
    }

    /** Removes share files older than an hour. */
    fun cleanShareCache(now: Long = System.currentTimeMillis()) {
        // A file older than SHARE_TTL, 3,600,000 ms, is removed; a failed delete is skipped
        // silently.
        shareDir().listFiles()?.forEach { if (now - it.lastModified() > SHARE_TTL) it.delete() }
    }

    // ── capture inbox: private cache files behind a content URI ──────────

    fun captureDir(): File = File(context.cacheDir, "captures").also { it.mkdirs() }

    fun saveCaptureInbox(name: String, bytes: ByteArray): Uri {
        val f = unique(captureDir(), name)
        f.writeBytes(bytes)
        return FileProvider.getUriForFile(context, "${context.packageName}.files", f)
    }

    /** Removes inbox files older than a day. */
    fun cleanCaptureInbox(now: Long = System.currentTimeMillis()) {
        // CAPTURE_TTL is 86,400,000 ms, one day.
        captureDir().listFiles()?.forEach { if (now - it.lastModified() > CAPTURE_TTL) it.delete() }
    }

    /** Re-reads a delivered result: a file Uri directly, anything else through the resolver. */
    fun readBack(uri: Uri): ByteArray =
        if (uri.scheme == "file") File(uri.path!!).readBytes() else read(uri)

    private fun unique(dir: File, name: String): File {
        val first = File(dir, name)
        if (!first.exists()) return first
        val base = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "")
        var i = 1
        while (true) {
            // For example, "a.jpg" becomes "a (1).jpg", then "a (2).jpg"; a name without a dot
            // gets no extension, as in "a (1)".
            val f = File(dir, "$base ($i)" + if (ext.isEmpty()) "" else ".$ext")
            if (!f.exists()) return f
            i++
        }
    }

    companion object {
        /** Largest source read into memory, 300 MB. */
        const val MAX_INPUT = 300L * 1024 * 1024
        private const val SHARE_TTL = 60L * 60 * 1000
        private const val CAPTURE_TTL = 24L * 60 * 60 * 1000
    }
}
