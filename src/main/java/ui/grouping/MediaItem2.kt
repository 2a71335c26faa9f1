package ui.grouping

import android.net.Uri

/**
 * An item of an album page: a file on the camera or one downloaded to the phone.
 */
interface MediaItem2 {
    val mediaItemUrl: String
    val mediaItemFileName: String
    val mediaItemTime: Long
    val mediaItemPath: String
    /**
     * Null when the item has no content Uri, as for a group header.
     */
    val mediaItemUri: Uri?
    val isMediaItemVideo: Boolean

    /**
     * Moves the item to the same shot of the other camera, where the camera has two.
     */
    fun switchShot()
}
