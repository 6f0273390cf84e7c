package com.ixrotra.actionmoments.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric does not have.
 *
 * It keeps the inserted rows in memory (their values plus _id, _data and size) and hands out one file
 * per row, all in one folder (files/media-store of the app). insert answers
 * content://media/<volume>/video/media/<id>; update, delete, query (by id, or all rows) and openFile
 * work on those rows. Tests and the start register it with
 * `Robolectric.setupContentProvider(MediaStoreStubProvider::class.java, MediaStore.AUTHORITY)`.
 */
class MediaStoreStubProvider : ContentProvider() {
    private val rows = linkedMapOf<Long, ContentValues>()
    private var nextId = 1L

    val folder: File get() = File(requireNotNull(context).filesDir, "media-store").apply { mkdirs() }

    /** The file that holds the row's content. */
    fun fileOf(uri: Uri): File {
        val row = rows[ContentUris.parseId(uri)] ?: throw FileNotFoundException("no row for $uri")
        return File(row.getAsString(MediaStore.MediaColumns.DATA))
    }

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? = rows[idOf(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "item_$id"
        rows[id] = ContentValues(values ?: ContentValues()).apply {
            put(MediaStore.MediaColumns._ID, id)
            put(MediaStore.MediaColumns.DATA, File(folder, "${id}_$name").absolutePath)
        }
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[idOf(uri)] ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows.remove(idOf(uri)) ?: return 0
        File(row.getAsString(MediaStore.MediaColumns.DATA)).delete()
        return 1
    }

    @Synchronized
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val id = idOf(uri)
        val matching = rows.filterKeys { id == null || it == id }.values
        val columns = projection ?: (matching.flatMap { it.keySet() } + MediaStore.MediaColumns.SIZE).distinct().toTypedArray()
        return MatrixCursor(columns).apply {
            matching.forEach { row ->
                addRow(columns.map { column ->
                    if (column == MediaStore.MediaColumns.SIZE) File(row.getAsString(MediaStore.MediaColumns.DATA)).length()
                    else row.get(column)
                })
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)

    private fun idOf(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()
}
