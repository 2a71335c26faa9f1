/*
 * Adds multi-selection to a grouped list adapter whose items include group header rows. Selection
 * lives in a SelectionTracker indexed by adapter position, so header rows take up positions too
 * and are left out when selecting all or translating click positions. A tap on a non-header row
 * toggles its selection when select mode is on; otherwise it reports a click to the
 * SelectionListener. Selection changes reach views as the optSelect payload, which refreshes only
 * the checked state and select mode, while other payload strings go to subclasses through
 * onBindItem.
 */
package app.album.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.image.SelectionTracker
import ui.grouping.GroupedAdapter
import ui.grouping.ItemViewHolder

abstract class SelectableAdapter<D : Any, VH: ItemViewHolder>(
        private val event: SelectionListener<D>
    ) : GroupedAdapter<D, ItemViewHolder>() {

    interface SelectionListener<D> {
        fun onSelectionChanged(selectedCount: Int)
        fun onItemClicked(position: Int, item: D)
    }

    /**
     * Called only for non-header rows; the payload is empty on a full bind and holds the payload
     * string on a partial rebind.
     */
    abstract fun onBindItem(holder: VH, position: Int, item: D, payload: String)

    private var selectView = false
    private val selector = SelectionTracker<D>(items)
    /**
     * Set once the adapter is attached; until then item clicks are ignored because the position
     * lookup is skipped.
     */
    private var recyclerView: RecyclerView? = null
    private val optSelect = "optSelect"
    /**
     * Toggles the selection in select mode, otherwise reports the click with the position among non-header items
     */
    private val onItemClick = View.OnClickListener { v ->
        recyclerView?.getChildAdapterPosition(v)?.let {
            if (selectView) {
                setSelected(it, !selector.isSelected(it))
                event.onSelectionChanged(selector.getSelectedCount())
            } else {
                event.onItemClicked(translatePosition(it), items[it])
            }
        }
    }

    /**
     * Counts the header rows before the position and subtracts them, so with headers at 0 and 3,
     * position 5 becomes 3.
     */
    private fun translatePosition(position: Int): Int {
        var headerCount = 0
        for (i in 0 until position) {
            val item = items[i]
            if (isGroupHeader(item)) {
                headerCount++
            }
        }
        return position - headerCount
    }

    fun selectAll() {
        selector.selectAll()
        // Headers are deselected again so only real items stay selected, and the count reported is
        // the number of non-header items.
        items.forEachIndexed { position, item -> if (isGroupHeader(item)) selector.deselect(position) }
        event.onSelectionChanged(unselectedItems.size)
        notifyItemRangeChanged(0, itemCount, optSelect)
    }

    val selectedCount get() = selector.getSelectedCount()

    fun setSelected(position: Int, flag: Boolean) {
        selector.setSelected(position, flag)
        notifyItemChanged(position, optSelect)
    }

    fun setSelectView(flag: Boolean) {
        selectView = flag
        // Leaving select mode drops every selection; in both cases all rows rebind with the
        // optSelect payload to show or hide their check state.
        if (!flag)
            selector.clearSelection()
        notifyItemRangeChanged(0, itemCount, optSelect)
    }

    fun clearSelection() {
        selector.deselectAll()
        event.onSelectionChanged(0)
        notifyItemRangeChanged(0, itemCount, optSelect)
    }

    override fun getItemCount() = items.size


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    fun clearItems() {
        items.clear()
        selector.clearSelection()
        notifyDataSetChanged()
    }

    val unselectedItems: List<D> get() {
        return items
                .filterNot { isGroupHeader(it) }
    }

    val selectedItems: List<D> get() {
        return selector.selectedItems
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

        val item = items[position]
        holder.bind(item)
        holder.setSelectMode(selectView)

        holder.setChecked(selector.isSelected(position))

        if (getItemViewType(position) != getGroupType()) {
            @Suppress("UNCHECKED_CAST")
            onBindItem(holder as VH, position, item,"" )
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            // No payload, full bind
            super.onBindViewHolder(holder, position, payloads)
            return
        } else {
            // Update only the part of the view that changed
            for (payload in payloads) {
                val p = payload.toString()
                if (p == optSelect) {
                    holder.setChecked(selector.isSelected(position))
                    holder.setSelectMode(selectView)
                } else {
                    // Any other payload string is forwarded to the subclass, for non-header rows
                    // only.
                    if (getItemViewType(position) != getGroupType()) {
                        @Suppress("UNCHECKED_CAST")
                        onBindItem(holder as VH, position, items[position], p)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        // Header rows get no click listener, so a tap can never toggle or report them.
        if (viewType != getGroupType())
            holder.itemView.setOnClickListener(onItemClick)
        return holder
    }

}
