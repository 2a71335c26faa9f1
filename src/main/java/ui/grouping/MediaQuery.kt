/*
 * Reads the MediaStore files table for images and videos whose path lies under a folder, newest
 * added first. Each row becomes an Entry with its path, its time in milliseconds and its content
 * Uri. Rows of both media types are fetched and then filtered in code by the requested type.
 */
package ui.grouping

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

// 查询类型：全部、仅视频和仅图片
private const val QUERY_TYPE_ALL = 1
private const val QUERY_TYPE_VIDEO = 2
private const val QUERY_TYPE_IMAGE = 3

/**
 * This matches images (media_type 1) and videos (media_type 3) whose _data path fits the LIKE
 * pattern; the % wildcard also matches files in subfolders.
 */
private const val SELECTION = "_data like ? AND (media_type=1 OR media_type=3)"

// 排序
private const val SORT_ORDER = "date_added desc"

/**
 * MediaStore queries of one folder: its videos or its images, newest added first.
 */
class MediaQuery(private val context: Context) {

    /** One indexed file: its path, the time it was added (ms) and its content Uri. */
    class Entry(private val path: String, private val time: Long, private val uri: Uri) {
        fun path() = path
        fun time() = time
        fun uri() = uri
    }

    fun queryVideos(folder: String): List<Entry> = query(folder, QUERY_TYPE_VIDEO)

    fun queryImages(folder: String): List<Entry> = query(folder, QUERY_TYPE_IMAGE)

    private fun query(folder: String, type: Int): List<Entry> {
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE
        )
        // File joins the folder and % with a separator, so "/sdcard/DCIM" becomes
        // "/sdcard/DCIM/%".
        val args = arrayOf(File(folder, "%").path)
        val list = mutableListOf<Entry>()
        // A null cursor gives an empty list, and use closes the cursor. Column indexes 0 to 3
        // follow the projection order.
        context.contentResolver.query(FILES_URI, projection, SELECTION, args, SORT_ORDER)?.use { cursor ->
            while (cursor.moveToNext()) {
                val mediaType = cursor.getInt(3)
                val isVideo = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                // Video queries skip every non-video row, and image queries skip video rows.
                if (type == QUERY_TYPE_VIDEO && !isVideo || type == QUERY_TYPE_IMAGE && isVideo) continue
                val contentUri = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                // DATE_ADDED is in seconds, so it is multiplied by 1000. The Uri appends the row
                // _ID to the video or image collection URI.
                list.add(
                    Entry(cursor.getString(1), cursor.getLong(2) * 1000, ContentUris.withAppendedId(contentUri, cursor.getLong(0)))
                )
            }
        }
        return list
    }

    private companion object {
        val FILES_URI: Uri = MediaStore.Files.getContentUri("external")
    }
}
