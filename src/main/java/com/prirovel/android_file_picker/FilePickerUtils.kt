package com.prirovel.android_file_picker

import android.app.Activity
import android.content.ContentResolver
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException

/**
 * Copies picked documents into the plugin's temporary folder and maps URIs to file-system paths.
 */
object FilePickerUtils {
    private const val TEMPORARY_FOLDER = "android_file_picker"
    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

    /**
     * Copies the document behind [uri] into the temporary folder under its display name and
     * returns the copy's path. A directory tree gives its own path. Null when nothing can be
     * opened.
     */
    fun openFileStream(activity: Activity, uri: Uri): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DocumentsContract.isTreeUri(uri)) {
            return getFilePath(activity, uri)
        }
        val name = File(getDisplayName(activity, uri) ?: uri.lastPathSegment ?: return null).name
        val folder = File(activity.cacheDir, TEMPORARY_FOLDER)
        folder.mkdirs()
        val file = File(folder, name)
        return try {
            val input = activity.contentResolver.openInputStream(uri) ?: return null
            input.use { file.outputStream().use { output -> it.copyTo(output) } }
            file.path
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    private fun getDisplayName(activity: Activity, uri: Uri): String? {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return null
        activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0)
            }
        return null
    }

    /** Deletes the temporary folder with the copies in it. */
    fun clearTemporaryFiles(activity: Activity) {
        File(activity.cacheDir, TEMPORARY_FOLDER).deleteRecursively()
    }

    /** Writes the bytes of the file at [originFilePath] to [uri]. */
    @Throws(IOException::class)
    fun copyFileToUri(activity: Activity, originFilePath: String, uri: Uri) {
        val output = activity.contentResolver.openOutputStream(uri)
            ?: throw IOException("Cannot open $uri")
        output.use { File(originFilePath).inputStream().use { input -> input.copyTo(it) } }
    }

    /**
     * The path [uri] stands for: a file URI's own path, or for an external-storage document or
     * tree with the id "primary:<relative path>", that path under the external storage directory.
     */
    fun getFilePath(activity: Activity, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        if (uri.authority != EXTERNAL_STORAGE_AUTHORITY) return null
        // document/<id>, tree/<id> and tree/<id>/document/<id> all end with the id they stand for.
        val id = uri.lastPathSegment?.split(":", limit = 2) ?: return null
        if (id.size < 2 || !id[0].equals("primary", ignoreCase = true)) return null
        return File(Environment.getExternalStorageDirectory(), id[1]).path
    }
}
