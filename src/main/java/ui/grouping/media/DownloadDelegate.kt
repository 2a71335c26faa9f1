package ui.grouping.media

import app.ui.image.grouping.album.AlbumPresenter
import common.base.app.list.source.DownloadItem2

/**
 * The presenter of a camera album: besides loading and deleting, it downloads files to the phone
 * and knows which are there already.
 */
interface DownloadDelegate : AlbumPresenter {
    /**
     * True when the file of tab id is already on the phone.
     */
    fun isDownloaded(id: Int, fileName: String): Boolean

    /** Where the file of tab [id] is (or would be) saved on the phone. */
    fun getLocalPath(id: Int, fileName: String): String

    /**
     * callback receives the source URLs it fetched and the ones that were saved.
     */
    fun download(path: MutableList<DownloadItem2>, pageId: Int, callback: DownloadCallback)

    fun setDownloadDialogVisible(show: Boolean)

    interface DownloadCallback {
        /** [path] the source URLs downloaded, [success] those saved. */
        fun onDownloaded(path: List<String>, success: List<String>)
    }
}
