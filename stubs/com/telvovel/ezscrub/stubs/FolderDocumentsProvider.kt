/*
 * Stand-in for a documents provider (a file manager or storage app on a device), which the
 * Robolectric host does not have: it serves the files of one folder through the Storage Access
 * Framework. Documents open, answer name/size/flag queries and can be deleted; the folder itself
 * is a tree in which new documents can be created.
 */
package com.telvovel.ezscrub.stubs

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

class FolderDocumentsProvider : DocumentsProvider() {

    private lateinit var dir: File

    override fun onCreate() = true

    private fun file(id: String): File = when {
        id == ROOT -> dir
        id.startsWith("$ROOT/") -> File(dir, id.substringAfter('/'))
        else -> throw FileNotFoundException(id)
    }

    private fun row(c: MatrixCursor, id: String) {
        val f = file(id)
        if (!f.exists()) throw FileNotFoundException(id)
        c.newRow()
            .add(Document.COLUMN_DOCUMENT_ID, id)
            .add(Document.COLUMN_DISPLAY_NAME, f.name)
            .add(Document.COLUMN_SIZE, if (f.isFile) f.length() else null)
            .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR
                else URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream")
            .add(Document.COLUMN_FLAGS, if (f.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE
                else Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_WRITE)
            .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
    }

    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: ROOT_COLUMNS).apply {
        newRow().add(Root.COLUMN_ROOT_ID, ROOT).add(Root.COLUMN_DOCUMENT_ID, ROOT)
            .add(Root.COLUMN_TITLE, dir.name).add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE)
    }

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor =
        MatrixCursor(projection ?: DOCUMENT_COLUMNS).also { row(it, documentId) }

    override fun queryChildDocuments(parentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: DOCUMENT_COLUMNS).also { c ->
            file(parentId).listFiles()?.sortedBy { it.name }?.forEach { row(c, "$ROOT/${it.name}") }
        }

    override fun isChildDocument(parentId: String, documentId: String) =
        parentId == ROOT && documentId.startsWith("$ROOT/")

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun createDocument(parentId: String, mimeType: String, displayName: String): String {
        val base = displayName.substringBeforeLast('.')
        val ext = displayName.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var f = File(file(parentId), displayName)
        var i = 1
        while (f.exists()) f = File(file(parentId), "$base (${i++})$ext")
        f.createNewFile()
        return "$ROOT/${f.name}"
    }

    override fun deleteDocument(documentId: String) {
        if (!file(documentId).delete()) throw FileNotFoundException(documentId)
    }

    companion object {
        const val AUTHORITY = "com.telvovel.ezscrub.stubs.documents"
        const val ROOT = "root"
        private val ROOT_COLUMNS = arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS)
        private val DOCUMENT_COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED)

        /** Serves [folder] as this provider and registers it, as Android would for an installed app. */
        fun install(context: Context, folder: File) {
            folder.mkdirs()
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                name = FolderDocumentsProvider::class.java.name
                packageName = context.packageName
                applicationInfo = context.applicationInfo
                exported = true
                grantUriPermissions = true
                readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
                writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
            }
            val provider = Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info).get()
            provider.dir = folder
            val view = ResolverView(provider).apply { attachInfo(context, ProviderInfo(info)) }
            ShadowContentResolver.registerProviderInternal(AUTHORITY, view)
            val pm = shadowOf(context.packageManager)
            pm.addOrUpdateProvider(info)
            pm.addIntentFilterForProvider(ComponentName(context.packageName, info.name),
                IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        }

        /** The document Uri of a file in the folder. */
        fun documentUri(name: String): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, "$ROOT/$name")

        /** The tree Uri of the folder, as the folder picker returns it. */
        fun treeUri(): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)
    }
}

/**
 * Robolectric's resolver sends queries in the pre-Android-O form, which DocumentsProvider refuses;
 * Android sends the Bundle form. This view hands each call on to [docs] in the form it takes.
 */
private class ResolverView(private val docs: DocumentsProvider) : ContentProvider() {
    override fun onCreate() = true
    /**
     * Selection, selection args and sort order are dropped, so the documents provider never sees a
     * caller's filter or ordering.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        docs.query(uri, projection, null as Bundle?, null)
    override fun call(authority: String, method: String, arg: String?, extras: Bundle?) = docs.call(authority, method, arg, extras)
    override fun call(method: String, arg: String?, extras: Bundle?) = docs.call(method, arg, extras)
    override fun openFile(uri: Uri, mode: String) = docs.openFile(uri, mode)
    override fun openAssetFile(uri: Uri, mode: String) = docs.openAssetFile(uri, mode)
    override fun getType(uri: Uri) = docs.getType(uri)
    /**
     * These three answer null or 0 here, whereas DocumentsProvider itself throws
     * UnsupportedOperationException for insert, delete and update.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
