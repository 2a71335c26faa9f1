/*
 * Lays out grouped media in three columns, giving each position the adapter reports as a group the
 * full row and every other item one column.
 */
package cn.zs.caeuicore.album

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import app.album.adapter.GroupedMediaAdapter

public class AlbumGridlayoutManager(context: Context, private val adapter: GroupedMediaAdapter<*>) :
    GridLayoutManager(context, 3) {
    init {
        this.spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.isGroupAt(position)) {
                    spanCount
                } else 1
            }
        }
    }
}
