package album.preview

import androidx.viewpager2.widget.ViewPager2
import app.ui.image.grouping.album.AlbumPresenter
import cn.zs.caeuicore.R
import common.base.app.list.source.DownloadItem2
import ui.grouping.MediaItem2
import ui.grouping.media.DownloadDelegate
import app.album.preview.PreviewDialog as LocalPreviewDialog

/**
 * The preview of a camera page's photos: its action button downloads the photo in front to the
 * phone instead of sharing it. The page is told through its DownloadCallback.
 */
class PreviewDialog(
    private val downloads: DownloadDelegate,
    private val photos: List<MediaItem2>,
    private val pageId: Int,
    selectedIndex: Int,
    hasCamNum: Boolean,
    private val page: AlbumPresenter.Callback2
) : LocalPreviewDialog(downloads, photos, selectedIndex, hasCamNum, page) {

    /**
     * False makes the action button download the photo in front instead of sharing it.
     */
    override fun isLocalMode(): Boolean = false

    override fun onNonLocalAction() {
        // The pager's current page indexes photos; getOrNull makes an index past the end, as with
        // an empty list, do nothing.
        val item = photos.getOrNull(requireView().findViewById<ViewPager2>(R.id.viewPager2).currentItem) ?: return
        // Only a page that is a DownloadCallback can be told about the download; any other page
        // starts none.
        val callback = page as? DownloadDelegate.DownloadCallback ?: return
        downloads.download(mutableListOf(DownloadItem2(item.mediaItemUrl, item.mediaItemFileName)), pageId, callback)
    }
}
