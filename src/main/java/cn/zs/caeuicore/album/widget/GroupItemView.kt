/*
 * Renders a group's header row in the album list as dark-gray 14 sp text with 8 dp padding. It
 * implements Selectable only so it fits the list, and it ignores checks.
 */
package cn.zs.caeuicore.album.widget

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.image.contextDpToPx
import ui.grouping.GroupHeaderItem
import ui.grouping.MediaItem2
import ui.grouping.Selectable

/**
 * The header row of a group: its date.
 */
class GroupItemView(context: Context) : TextView(context), Selectable<MediaItem2> {

    init {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val pad = context.contextDpToPx(8)
        setPadding(pad, pad, pad, pad)
        setTextColor(Color.DKGRAY)
        textSize = 14f
    }

    override fun bindItem(item: MediaItem2) {
        // An item that is not a GroupHeaderItem, or whose title is null, shows empty text.
        text = (item as? GroupHeaderItem)?.title ?: ""
    }

    override fun setChecked(checked: Boolean) {}
}
