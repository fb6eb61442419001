// Stands in for androidx.core.content.FileProvider: serves the files under cacheDir/shared (res/xml/file_paths).
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

/**
 * Unlike androidx's FileProvider, this one reads no paths XML and skips the check that the
 * provider is unexported and grants URI permissions, and its one root is cacheDir/shared.
 */
open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    private fun fileFor(uri: Uri): File {
        val path = uri.encodedPath.orEmpty()
        if (!path.startsWith("/$ROOT/")) throw FileNotFoundException("No file for $uri")
        val file = File(root(context!!), Uri.decode(path.removePrefix("/$ROOT/"))).canonicalFile
        if (!file.path.startsWith(root(context!!).path + "/")) throw SecurityException("$uri is outside $ROOT")
        return file
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFor(uri).extension.lowercase())
            ?: "application/octet-stream"

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val file = fileFor(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply {
            // Requested columns other than name and size come back null here, whereas androidx
            // drops them from the cursor.
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (fileFor(uri).delete()) 1 else 0

    companion object {
        private const val ROOT = "shared"

        private fun root(context: Context) = File(context.cacheDir, ROOT).canonicalFile

        /** A content:// Uri under [authority] for a file inside cacheDir/shared. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val root = root(context).path
            val path = file.canonicalPath
            require(path.startsWith("$root/")) { "Failed to find configured root that contains $path" }
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/$ROOT/" + Uri.encode(path.removePrefix("$root/"), "/")).build()
        }
    }
}
