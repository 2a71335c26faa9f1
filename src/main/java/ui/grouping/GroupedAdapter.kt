/*
 * Keeps one flat list in which a header item, built by createHeader, is placed before each run of
 * items whose group differs from the item before it. setItems and appendItems pass their items to
 * insertWithHeaders and then notify the RecyclerView of the changed rows. removeItem only edits
 * the list. Subclasses decide what counts as a header and create both kinds of view holder, which
 * are chosen by view type.
 */
package ui.grouping

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * 分组列表适配器，在分组变化处的列表项之前插入组头
 */
abstract class GroupedAdapter<D, VH : RecyclerView.ViewHolder> :
    RecyclerView.Adapter<VH>() {

    // 类型定义
    private val groupType = 1

    // 数据源
    private val displayItems: MutableList<D> = ArrayList()

    /**
     * 返回新插入的组头数量
     */
    private fun insertWithHeaders(items: List<D>): Int {
        if (items.isEmpty()) return 0

        val first = items.first()
        var prevItem: D = first
        var newItemCount = 0

        // The first incoming item gets a header when the list is empty or when its group differs
        // from the last shown row, so an append that continues the open group adds no second
        // header.
        if (displayItems.isEmpty()) {
            getGroupTitle(first)
            newItemCount++
            displayItems.add(createHeader(first))
        } else {
            prevItem = displayItems.last()

            if (isDifferentGroup(first, prevItem)) {
                getGroupTitle(first)
                newItemCount++
                displayItems.add(createHeader(first))
            }
        }

        displayItems.add(first)
        prevItem = first

        if (items.size >= 2) {
            // Each later item is compared with the item just added, so appending [a1, a2, b1] to
            // an empty list gives H(a1), a1, a2, H(b1), b1 and returns 2.
            for (i in 1 until items.size) {
                val next = items[i]
                if (isDifferentGroup(next, prevItem)) {
                    newItemCount++
                    displayItems.add(createHeader(next))
                }
                displayItems.add(next)
                prevItem = next
            }
        }
        // The count covers only headers, so callers add items.size to get the full inserted range.
        return newItemCount
    }

    // 设置列表
    fun setItems(items: List<D>) {
        // An empty list returns at once and keeps the rows already shown.
        if (items.isEmpty()) return

        val removed = displayItems.size
        displayItems.clear()
        // Removal is reported before any new rows are built, with the count taken from the old
        // size.
        notifyItemRangeRemoved(0, removed)
        insertWithHeaders(items)
        notifyItemRangeInserted(0, displayItems.size)
    }

    // 增量设置列表
    fun appendItems(items: List<D>) {
        val start = displayItems.size
        val newItemCount = insertWithHeaders(items)
        // For example, with 5 rows shown, appending 3 items that open one new group notifies 4
        // rows starting at position 5.
        notifyItemRangeInserted(start, newItemCount + items.size)
    }

    // 移除列表项
    fun removeItem(position: Int) {
        println("=========removeItem:$position , ${displayItems.size}")
        // Positions past the end and header rows are ignored.
        if (position >= displayItems.size) return
        if (!isHeader(displayItems[position])) {
            displayItems.removeAt(position)
            // If the removed item was the last row and a header now ends the list, that empty
            // header is dropped too.
            if (!displayItems.isNullOrEmpty() &&
                position == displayItems.size &&
                isHeader(displayItems.getOrNull(position - 1))
            ) {
                displayItems.removeAt(position - 1)
            }
            // If a header has moved into the position and the row before it is also a header, the
            // earlier group is now empty and its header is removed, so [H1, a, H2, b] without
            // position 1 becomes [H2, b]. This method makes no notify call.
            if (position < displayItems.size) {
                if (position < displayItems.size && isHeader(displayItems[position]) &&
                    isHeader(displayItems[position - 1])
                ) {
                    displayItems.removeAt(position - 1)
                } else if (position == displayItems.size) {
                    displayItems.clear()
                }
            }
        }
    }

    // 组头布局类型
    fun getGroupType(): Int {
        return groupType
    }

    // 判断该位置是否为组头
    fun isGroupAt(position: Int): Boolean {
        // This goes through getItemViewType, so it reads the current list.
        return getItemViewType(position) == groupType
    }

    fun isHeader(item: D?): Boolean = isGroupHeader(item)

    abstract fun isGroupHeader(item: D?): Boolean


    /**
     * 获取列表项，组头返回null
     */
    fun getItem(position: Int): D? = displayItems[position].run {
        // Headers come back as null so that callers can tell them apart from data items.
        if (isHeader(this)) null else this
    }

    /**
     * 需要实现的接口
     * 分组标签位和子项都需要创建ViewHolder
     */
    abstract fun createGroupViewHolder(parent: ViewGroup, viewType: Int): VH

    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): VH

    /**
     * The returned value is stored as a header row, so isGroupHeader must recognise it; view types
     * and getItem depend on that.
     */
    abstract fun createHeader(item: D): D

    /**
     * This decides where headers go; it is called with the new item first and the previously shown
     * row second.
     */
    abstract fun isDifferentGroup(a: D, b: D): Boolean

    abstract fun getGroupTitle(item: D): String

    override fun getItemCount() = displayItems.size

    /**
     * Headers use view type 1 and every other row uses 0.
     */
    override fun getItemViewType(position: Int) =
        if (isHeader(displayItems[position])) groupType else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        if (viewType == groupType) createGroupViewHolder(parent, viewType)
        else createItemViewHolder(parent, viewType)

    // 获取列表项
    val items: MutableList<D> get() = displayItems
}
