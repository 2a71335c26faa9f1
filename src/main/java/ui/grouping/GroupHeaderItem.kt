package ui.grouping

import android.net.Uri

/**
 * The header row of a group; title is the group's date as shown.
 */
class GroupHeaderItem(val title: String) : MediaItem2 {
    override val mediaItemUrl: String get() = ""
    /**
     * A header has no file: the title serves as its name and the other fields are empty.
     */
    override val mediaItemFileName: String get() = title
    override val mediaItemTime: Long get() = 0L
    override val mediaItemPath: String get() = ""
    override val mediaItemUri: Uri? get() = null
    override val isMediaItemVideo: Boolean get() = false

    override fun switchShot() {}
}
