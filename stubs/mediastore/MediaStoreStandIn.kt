// Stand-in for the system's MediaStore provider (authority "media"), which Robolectric does not have:
// it indexes the files on disk under the queried folder and answers the delete request with an
// intent sender that a test confirms or declines. Not the platform's provider.
package mediastore

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import java.io.File

class MediaStoreStandIn : ContentProvider() {

    private val ids = HashMap<String, Long>()

    override fun onCreate() = true

    /**
     * Unlike the platform provider, query ignores uri, projection, selection and sort order,
     * listing files directly inside the folder named by the first argument.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf("_id", "_data", "date_added", "media_type"))
        val folder = File(args!![0].removeSuffix("%"))
        folder.listFiles().orEmpty().filter { it.isFile }.sortedByDescending { it.lastModified() }.forEach {
            val type = if (it.name.substringAfterLast('.').lowercase() in listOf("mp4", "ts", "mov")) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            val id = ids.getOrPut(it.path) { ids.size + 1L }
            cursor.addRow(arrayOf<Any>(id, it.path, it.lastModified() / 1000, type))
        }
        return cursor
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val intent = Intent(method).setPackage(context!!.packageName)
        val sender = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", sender) }
    }

    fun uriOf(file: File): Uri = ContentUris.withAppendedId(
        if (file.name.endsWith("jpg", true)) MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ids.getValue(file.path)
    )

    /**
     * Unlike the platform provider, these give no type and insert, update or delete nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
