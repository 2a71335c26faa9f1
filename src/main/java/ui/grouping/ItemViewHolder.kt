package ui.grouping

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Holds one row of a grouped list; binding, select mode and check state are handed to the item
 * view when it is Selectable.
 */
open class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Read on each call; a view that is not Selectable ignores bind, select mode and check.
     */
    @Suppress("UNCHECKED_CAST")
    private val selectable: Selectable<Any?>? get() = itemView as? Selectable<Any?>

    fun bind(item: Any?) {
        selectable?.bindItem(item)
    }

    fun setSelectMode(selectMode: Boolean) {
        // Select mode is passed through the view's setSelected.
        selectable?.setSelected(selectMode)
    }

    fun setChecked(checked: Boolean) {
        selectable?.setChecked(checked)
    }
}
