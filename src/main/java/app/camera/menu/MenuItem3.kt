package app.camera.menu

/**
 * One entry of the camera's menu XML: a setting with its id (the Camera.Menu.* suffix), its title,
 * its UI type and the options the camera offers.
 */
class MenuItem3 {
    var id = ""
    var title = ""
    var uiType = ""
    var description = ""
    var selected = ""
    var options: Array<MenuOption2> = arrayOf()
    /**
     * Filled only through addSubItem.
     */
    val subItems = mutableListOf<MenuSubItem>()
    /**
     * Starts with an empty label and path.
     */
    val storage = MenuStorage()

    /** The UI type the preference builder switches on, e.g. "UIList". */
    val ui: String get() = uiType

    /** The setting's key, the suffix of its Camera.Menu.* value. */
    val key: String get() = id

    /**
     * Sub-items keep the order they are added in.
     */
    fun addSubItem(item: MenuSubItem) {
        subItems.add(item)
    }

    /** The key the menu map is built on. */
    fun getConfig(): String = id
}

/**
 * A nested itemMenu of a menu entry.
 */
class MenuSubItem {
    var id = ""
    var title = ""
    var description = ""
}

/**
 * One choice of a menu entry: value is what the camera stores, name what the user reads.
 */
class MenuOption2(val value: String, val name: String)

/**
 * Where a storage entry reads its numbers, and how it is labelled.
 */
class MenuStorage(var label: String = "", var path: String = "")
