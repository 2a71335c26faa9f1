/*
 * Supplies date grouping for media lists built on SelectableAdapter. Items whose times format to
 * different day strings fall into separate groups, and each group gets a GroupHeaderItem titled
 * with that string. The format is picked once, when the adapter is created, from the stored
 * time-format setting, so a later setting change reaches only new adapters. Subclasses supply item
 * view holders and binding.
 */
package app.album.adapter

import android.view.ViewGroup
import app.ui.image.TIME_FORMAT_DEFAULT
import app.ui.image.TIME_FORMAT_FIVE
import app.ui.image.TIME_FORMAT_FOUR
import app.ui.image.TIME_FORMAT_KAY
import app.ui.image.TIME_FORMAT_ONE
import app.ui.image.TIME_FORMAT_THREE
import app.ui.image.TIME_FORMAT_TWO
import ui.grouping.GroupHeaderItem
import ui.grouping.ItemViewHolder
import ui.grouping.MediaItem2
import cn.zs.caeuicore.UiApplication
import cn.zs.caeuicore.album.widget.GroupItemView
import common.data.prefs.SettingsStore
import java.text.SimpleDateFormat

abstract class GroupedMediaAdapter<VH : ItemViewHolder>(event: SelectableAdapter.SelectionListener<MediaItem2>) :
    SelectableAdapter<MediaItem2, VH>(event) {

    // TIME_FORMAT_DEFAULT uses the system's default date format, cut at its first space
    private val dateFormat: SimpleDateFormat = when (SettingsStore.getInt(TIME_FORMAT_KAY, TIME_FORMAT_DEFAULT)) {
        TIME_FORMAT_DEFAULT -> {
            val format = UiApplication.instance.getSystemDefaultDateFormat()
            // For example, a system format "yyyy-MM-dd HH:mm" becomes "yyyy-MM-dd", so headers
            // show the date without the time.
            val s = if (format.contains(" ")) {
                format.split(" ")[0]
            } else {
                format
            }
            SimpleDateFormat(s)
        }

        TIME_FORMAT_TWO -> SimpleDateFormat("yyyy/MM/dd")
        TIME_FORMAT_ONE -> SimpleDateFormat("yyyy-MM-dd")
        TIME_FORMAT_THREE -> SimpleDateFormat("MM/dd/yyyy")
        TIME_FORMAT_FOUR -> SimpleDateFormat("dd.MM.yyyy")
        TIME_FORMAT_FIVE -> SimpleDateFormat("dd/MM/yyyy")
        else -> SimpleDateFormat("yyyy/MM/dd")
    }

    override fun getGroupTitle(item: MediaItem2): String {
        return dateFormat.format(item.mediaItemTime)
    }

    override fun isGroupHeader(item: MediaItem2?): Boolean {
        return item is GroupHeaderItem
    }

    /**
     * Comparing the formatted strings rather than raw times puts two items from the same calendar
     * day in one group, whatever their hours.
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
     * For each path, only the first matching item is removed. return@forEach then leaves the scan
     * for that path, so the loop stops walking the list once it has changed. One
     * notifyDataSetChanged covers all the removals.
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
        notifyDataSetChanged()
    }
}
