/*
 * Shows local media in the date-grouped list, with one LocalMediaItemView per holder. Unlike the
 * camera adapter, it keeps no per-item state, and its onBindItem hook leaves the holder unchanged.
 */
package app.album.adapter

import android.view.ViewGroup
import ui.grouping.ItemViewHolder
import ui.grouping.MediaItem2
import cn.zs.caeuicore.album.widget.LocalMediaItemView

class LocalMediaAdapter(event: SelectableAdapter.SelectionListener<MediaItem2>) :
    GroupedMediaAdapter<ItemViewHolder>(event) {

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val mediaItemView = LocalMediaItemView(parent.context)
        return ItemViewHolder(mediaItemView)
    }

    override fun onBindItem(
        holder: ItemViewHolder,
        position: Int,
        item: MediaItem2,
        payload: String
    ) {

    }
}
