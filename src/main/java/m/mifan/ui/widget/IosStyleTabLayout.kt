package m.mifan.ui.widget

// Position of an item within the tab row
private const val ITEM_LEFT = 1
/**
 * Values start at 1, so 0 never names a position.
 */
private const val ITEM_MID = 2
private const val ITEM_RIGHT = 3
