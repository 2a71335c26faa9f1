package app.ui.image.grouping.album

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import ui.grouping.MediaItem2

/**
 * Loads and deletes the media of an album tab (id is the tab's title string id). Answers come back
 * through Callback2, on the main thread.
 */
interface AlbumPresenter {

    /** Loads page [page] (0-based) of the tab; the rear camera's directory when [isRearDir]. */
    fun loadPage(id: Int, page: Int, isRearDir: Boolean, callback: Callback2)

    /** Deletes by path (camera paths or local files). */
    fun deleteFiles(path: List<String>, callback: Callback2)

    /** Deletes local media through their content Uris (API 30 and later). */
    fun deleteFiles(activity: FragmentActivity, uris: List<Uri>, path: List<String>, callback: Callback2)

    /** The page in front entered or left select mode. */
    fun onSelectModeChanged(selectable: Boolean) {}

    /**
     * PreviewDialog casts this to DownloadDelegate.DownloadCallback; a page that is not one cannot
     * download from the preview.
     */
    interface Callback2 {
        fun onPageLoaded(list: List<MediaItem2>, page: Int)

        /** [path] was asked for, [success] are the paths really deleted. */
        fun onDeleted(path: List<String>, success: List<String>)
    }
}
