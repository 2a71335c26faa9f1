/*
 * Shows a camera's remote media on an album page and turns item taps and toolbar actions into
 * playback, preview or downloads. A tapped video opens a chip-specific player dialog. Any other
 * item opens PreviewDialog over the unselected items. The download action sends the selected items
 * to the delegate, with this fragment as callback. The delegate's onDownloaded reply then marks
 * the finished names in the adapter.
 */
package album.preview

import app.ui.image.grouping.album.AlbumEvent
import ui.grouping.media.DownloadDelegate
import common.base.app.list.source.DownloadItem2
import app.album.adapter.CameraMediaAdapter
import app.album.adapter.GroupedMediaAdapter
import androidx.fragment.app.DialogFragment
import app.player.ExoVideoPlayerDialog
import app.player.HISIVideoPlayerFragment
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import ui.grouping.MediaItem2

open class PreviewFragment(
    private val delegate: DownloadDelegate,
    private val pageId: Int,
    event: AlbumEvent
) : AlbumPageFragment(delegate, pageId, event), DownloadDelegate.DownloadCallback {


    /**
     * Kept as a typed field as well as returned by createAdapter, so markDownloaded can be called
     * without a cast.
     */
    private val remoteAdapter = CameraMediaAdapter(delegate, pageId, this)

    override fun createAdapter(): GroupedMediaAdapter<*> = remoteAdapter

    override fun onItemClicked(position: Int, item: MediaItem2) {
        event.onMediaItemClick(position, item)
        if (item.isMediaItemVideo) {
            // A video already downloaded for this page plays from its local path; otherwise the
            // player streams mediaItemUrl, which is also passed separately as the remote
            // reference.
            val url =
                if (delegate.isDownloaded(pageId, item.mediaItemFileName)) {
                    delegate.getLocalPath(pageId, item.mediaItemFileName)
                } else {
                    item.mediaItemUrl
                }

            // The player that fits the camera; the NiceVideoPlayer one switches the shots of a
            // two-camera MStar case
            val player: DialogFragment = if (CaseManager.getActiveCase().getChip() == Chip.MStart) {
                HISIVideoPlayerFragment(delegate, url, item.mediaItemUrl, pageId, item.mediaItemTime, this, adapter.unselectedItems)
            } else {
                ExoVideoPlayerDialog(delegate, url, item.mediaItemUrl, pageId, item.mediaItemTime, this, adapter.unselectedItems)
            }
            // Both players are DialogFragments, so either one is shown under the same tag in the
            // child fragment manager.
            player.show(childFragmentManager, "player")
        } else {
            // Non-video items open the image preview at the tapped position, paging over the
            // adapter's unselected items.
            PreviewDialog(
                delegate,
                adapter.unselectedItems,
                pageId,
                position,
                false,
                this
            )
                .show(childFragmentManager, "preview")
        }
    }

    override fun onAction(action: Int) {
        // Only ACTION_DOWNLOAD is handled here; every other code falls through to the base page.
        if (action == ACTION_DOWNLOAD) {
            submitDownloads()
        } else {
            super.onAction(action)
        }
    }

    override fun onDownloaded(path: List<String>, success: List<String>) = onFilesSuccess(path, success)

    private fun submitDownloads() {
        val items = arrayListOf<DownloadItem2>()
        adapter.selectedItems.forEach {
            // Items missing a URL or file name are skipped, so the list sent can be shorter than
            // the selection, or empty.
            if (it.mediaItemUrl.isNotEmpty() && it.mediaItemFileName.isNotEmpty()) {
                items.add(DownloadItem2(it.mediaItemUrl, it.mediaItemFileName))
            }
        }

        delegate.download(items, pageId, this)
    }

    /**
     * Only the succeeded names are used and paths is ignored; an empty success list leaves the
     * adapter untouched.
     */
    private fun onFilesSuccess(paths: List<String>, names: List<String>) {
        if (names.isNotEmpty()) {
            remoteAdapter.markDownloaded(names)
        }
    }

}
