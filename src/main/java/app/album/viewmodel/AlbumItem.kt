package app.album.viewmodel

import android.net.Uri
import ui.grouping.MediaItem2
import java.io.File

/**
 * A file of the phone's album: its path, its time (ms) and, from Android 11 on, its MediaStore
 * Uri. Items order newest first, as the album shows them.
 */
class AlbumItem(
    private val path: String,
    private val time: Long,
    private val uri: Uri? = null
) : MediaItem2, Comparable<AlbumItem> {

    override val mediaItemUrl: String get() = path
    override val mediaItemFileName: String get() = File(path).name
    override val mediaItemTime: Long get() = time
    override val mediaItemPath: String get() = path
    override val mediaItemUri: Uri? get() = uri
    /**
     * Only the name's ending is checked, case ignored and without a dot: "a.MOV" and "b.Ts" are
     * videos.
     */
    override val isMediaItemVideo: Boolean
        get() = path.endsWith("mp4", true) || path.endsWith("ts", true) || path.endsWith("mov", true)

    // A file on the phone has no other shot to move to.
    override fun switchShot() {}

    /**
     * Compares other against this, so the newer time sorts first: 2000 comes before 1000.
     */
    override fun compareTo(other: AlbumItem): Int = other.time.compareTo(time)
}
