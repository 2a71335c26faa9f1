package ui.grouping

/**
 * 可供用户选择的型号,通常我们选择的项都有以下属性:
 * 1.是否选择
 * 2.是否勾选
 * 3.视图绑定
 */
interface Selectable<D> {

    /**
     * 设置选择标志
     */
    fun setSelected(selected: Boolean)

    /**
     * 设置勾选
     */
    fun setChecked(checked: Boolean)


    /**
     * 绑定数据项
     */
    fun bindItem(item: D)


}
