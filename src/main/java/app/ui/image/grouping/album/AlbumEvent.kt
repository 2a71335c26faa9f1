package app.ui.image.grouping.album

import album.preview.AlbumPageFragment
import ui.grouping.MediaItem2

/**
 * What an album page tells its host.
 */
interface AlbumEvent {
    fun onMediaItemClick(position: Int, item: MediaItem2)
    fun onSelectedCountChanged(selectedCount: Int)
    /**
     * The host sends its select, download and delete actions to the last page reported here.
     */
    fun onPageResumed(page: AlbumPageFragment)
}
