package app.ui.image

/**
 * 泛型选择状态管理器
 * @param T 列表项的数据类型
 */
class SelectionTracker<T>(private val items: List<T>) {

    // 位置到选中状态的映射
    private val mapSelected = mutableMapOf<Int, Boolean>()

    /**
     * 设置指定位置的选中状态
     * @param position 列表项位置
     * @param selected 是否选中
     */
    fun setSelected(position: Int, selected: Boolean) {
        // Positions are not checked against items. An out-of-range position counts in
        // getSelectedCount but never appears in selectedItems.
        mapSelected[position] = selected
    }

    /**
     * 获取指定位置的选中状态
     * @param position 列表项位置
     * @return 是否选中
     */
    fun isSelected(position: Int): Boolean {
        // Positions never set read as not selected.
        return mapSelected[position] ?: false
    }

    /**
     * 所有被选中项的数据列表
     */
    val selectedItems: List<T>
        get() {
            return items.filterIndexed { index, _ ->
                isSelected(index)
            }
        }

    /**
     * 获取被选中项的数量
     * @return 选中项数量
     */
    fun getSelectedCount(): Int {
        // Counts only true entries, because deselect stores false instead of removing the key.
        return mapSelected.count { it.value }
    }

    /**
     * 清除所有选中状态
     */
    fun clearSelection() {
        mapSelected.clear()
    }

    /**
     * 选择指定位置
     * @param position 列表项位置
     */
    fun select(position: Int) {
        setSelected(position, true)
    }

    /**
     * 取消选择指定位置
     * @param position 列表项位置
     */
    fun deselect(position: Int) {
        setSelected(position, false)
    }

    /**
     * 选择所有项
     */
    fun selectAll() {
        for (i in items.indices) {
            select(i)
        }
    }

    /**
     * 取消选择所有项
     */
    fun deselectAll() {
        // Stores false for each index instead of clearing, so later reads match clearSelection.
        for (i in items.indices) {
            deselect(i)
        }
    }
}
