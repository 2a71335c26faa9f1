package app.album.adapter

import android.view.ViewGroup
import ui.grouping.GroupHeaderItem
import ui.grouping.ItemViewHolder
import ui.grouping.MediaItem2
import cn.zs.caeuicore.UiApplication
import cn.zs.caeuicore.album.widget.GroupItemView
import common.data.prefs.SettingsStore
import java.text.SimpleDateFormat

/**
 * Groups consecutive media items by their formatted date; an item starts a new group when its date
 * string differs from the previous item's.
 */
abstract class GroupedMediaAdapter<VH : ItemViewHolder>(event: SelectableAdapter.SelectionListener<MediaItem2>) :
    SelectableAdapter<MediaItem2, VH>(event) {

    // 4369 uses the system's default date format, cut at its first space
    private val dateFormat: SimpleDateFormat = when (SettingsStore.getInt("timeFormat", 4369)) {
        // Only the part before the first space is kept, so any time portion of the system pattern
        // is dropped and items group per day.
        4369 -> {
            val format = UiApplication.instance.getSystemDefaultDateFormat()
            val s = if (format.contains(" ")) {
                format.split(" ")[0]
            } else {
                format
            }
            SimpleDateFormat(s)
        }

        13107 -> SimpleDateFormat("yyyy/MM/dd")
        8738 -> SimpleDateFormat("yyyy-MM-dd")
        17476 -> SimpleDateFormat("MM/dd/yyyy")
        21845 -> SimpleDateFormat("dd.MM.yyyy")
        26214 -> SimpleDateFormat("dd/MM/yyyy")
        else -> SimpleDateFormat("yyyy/MM/dd")
    }

    /**
     * The header title and the grouping test use the same format, so every item in a group shares
     * its header's text.
     */
    override fun getGroupTitle(item: MediaItem2): String {
        return dateFormat.format(item.mediaItemTime)
    }

    override fun isGroupHeader(item: MediaItem2?): Boolean {
        return item is GroupHeaderItem
    }

    /**
     * Two items taken on the same day compare equal here even at different times.
     */
    override fun isDifferentGroup(item: MediaItem2, preItem: MediaItem2): Boolean {
        val date1 = dateFormat.format(item.mediaItemTime)
        val date2 = dateFormat.format(preItem.mediaItemTime)
        return date1 != date2
    }

    override fun createHeader(item: MediaItem2): MediaItem2 {
        val date = dateFormat.format(item.mediaItemTime)
        return GroupHeaderItem(date)
    }

    override fun createGroupViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val groupItemView = GroupItemView(parent.context)
        return ItemViewHolder(groupItemView)
    }

    /**
     * Removes at most one item per path: the inner loop stops at the first match, so duplicate
     * paths in the list remove repeated entries only if they exist.
     */
    fun removeByPaths(path: List<String>) {
        path.forEach { target ->
            items.forEachIndexed { i, it ->
                if (it.mediaItemPath == target) {
                    removeItem(i)
                    return@forEach
                }
            }
        }
        // A full refresh follows because several removals shift positions.
        notifyDataSetChanged()
    }
}
