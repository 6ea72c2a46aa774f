// The files a user picks or saves to during the start, served as a document provider would:
// content://com.lorlavan.blackeagleai.start.files/<name> is target/start/files/<name>.
package com.lorlavan.blackeagleai.start

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

class PickedFiles : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.lorlavan.blackeagleai.start.files"
        val dir = File("target/start/files")
        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")
        private val types = mapOf(
            "txt" to "text/plain", "png" to "image/png", "md" to "text/markdown", "pdf" to "application/pdf",
            "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        )
    }

    private fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)

    override fun onCreate() = true
    override fun getType(uri: Uri) = types[file(uri).extension] ?: "application/octet-stream"
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        dir.mkdirs()
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
