/*
 * Shows camera media in the date-grouped list and marks each row as downloaded or not. Each row's
 * downloaded state is fetched once through the delegate for this pageId and cached by URL.
 * markDownloaded then sets cached entries to true and asks every row to rebind with a "downloaded"
 * payload.
 */
package app.album.adapter

import android.view.ViewGroup
import ui.grouping.CameraViewHolder
import ui.grouping.MediaItem2
import ui.grouping.media.DownloadDelegate
import cn.zs.caeuicore.album.widget.CameraMediaItemView

class CameraMediaAdapter(
    private val delegate: DownloadDelegate,
    private val pageId: Int, event: SelectableAdapter.SelectionListener<MediaItem2>
) :
    GroupedMediaAdapter<CameraViewHolder>(event) {
    /** key`url`, value`downloaded` */
    private val downloadedFlags = mutableMapOf<String, Boolean>()

    override fun onBindItem(
        holder: CameraViewHolder,
        position: Int,
        item: MediaItem2,
        payload: String
    ) {
        val url = item.mediaItemUrl
        val fileName = item.mediaItemFileName
        // On a cache miss the delegate is queried by file name, while the result is stored under
        // the URL.
        val downloaded =
            downloadedFlags[url] ?: delegate.isDownloaded(pageId, fileName).also {
                downloadedFlags[url] = it
            }
        holder.setDownloaded(downloaded)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): CameraViewHolder {
        return CameraViewHolder(CameraMediaItemView(parent.context))
    }

    fun markDownloaded(path: List<String>) {
        path.forEach {
            downloadedFlags[it] = true
        }
        // Rebinds every position, since the rows matching the given keys are not located.
        notifyItemRangeChanged(0, itemCount, "downloaded")
    }
}
