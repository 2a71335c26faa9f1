package m.mifan.acase.core

import android.net.Uri
import ui.grouping.MediaItem2

/**
 * A file on the camera. path is its place on the camera, source its download URL.
 */
class Media : MediaItem2 {
    var thumbUrl = ""
    var path = ""
    var source = ""
    var fileName = ""
    var type = MEDIA_TYPE_NONE
    var size = 0L
    var duration = 0
    var date = 0L

    override val mediaItemUrl: String get() = source
    override val mediaItemFileName: String get() = fileName
    override val mediaItemTime: Long get() = date
    override val mediaItemPath: String get() = path
    override val mediaItemUri: Uri? get() = null
    /**
     * Everything not marked a photo counts as video, MEDIA_TYPE_NONE included.
     */
    override val isMediaItemVideo: Boolean get() = type != MEDIA_TYPE_PHOTO

    /**
     * The front shot lies under ch0 and ends in F, the rear one under ch1 and ends in R.
     */
    override fun switchShot() {
        // Both markers are needed for a rear shot; anything else is swapped from front to rear.
        val rear = path.contains("ch1", true) && path.contains("R.", true)
        // For example, "/ch0/A_F.MP4" becomes "/ch1/A_R.MP4" and back again.
        val swap = { text: String ->
            if (rear) text.replace("ch1", "ch0").replace("R.", "F.") else text.replace("ch0", "ch1").replace("F.", "R.")
        }
        path = swap(path)
        source = swap(source)
        thumbUrl = swap(thumbUrl)
        fileName = swap(fileName)
    }
}
