/*
 * Parses an XML-like menu document with Jsoup into one MenuItem3 per menu element. Each item takes
 * its id, title and uiType attributes, an optional leading description, sub-items from nested
 * itemMenu elements and options from its direct children. A null body yields an empty list.
 */
package app.camera.menu

import m.mifan.acase.core.HttpProtocol
import org.jsoup.Jsoup

class MenuConverter : HttpProtocol.Converter<List<MenuItem3>> {
    override fun onConvert(content: String?): List<MenuItem3> {
        if (content == null) {
            return emptyList()
        }
        val doc = Jsoup.parse(content)
        val menus = doc.select("menu")
        val menuList = mutableListOf<MenuItem3>()
        menus.forEach { menu ->
            val item = MenuItem3().also { menuList.add(it) }
            item.id = menu.attr("id")
            item.title = menu.attr("title")
            item.uiType = menu.attr("uiType")
            val children = menu.children()
            if (children.size <= 0) {
                return@forEach
            }
            if (children[0].tagName() == "description") {
                item.description = children[0].text()
            }
            // Jsoup's select matches itemMenu elements at any depth below this menu, not only its
            // direct children.
            menu.select("itemMenu").forEach { itemMenu ->
                val subItem = MenuSubItem()
                val itemMenuChild = itemMenu.children().firstOrNull()
                if (itemMenuChild?.tagName() == "description") {
                    subItem.description = itemMenuChild.text()
                }
                subItem.id = itemMenu.attr("id")
                subItem.title = itemMenu.attr("title")
                item.addSubItem(subItem)
            }
            // Options follow a leading "sel" or "description" child
            var selStart = 0
            // With children [sel, a, b], sel supplies the selected value and a and b become
            // options. With children [description, x], only x becomes an option.
            if (children.size > 0 && children[0].tagName() == "sel") {
                item.selected = children[0].text()
                selStart = 1
            } else if (children[0].tagName() == "description") {
                selStart = 1
            }
            val childrenCount = children.size - selStart
            val subMenuOpts = mutableListOf<MenuOption2>()
            // Every remaining direct child becomes an option, whatever its tag, including itemMenu
            // children.
            for (n in 0 until childrenCount) {
                val option = children[n + selStart]
                subMenuOpts.add(
                    MenuOption2(
                        option.attr("id"),
                        option.text()
                    )
                )
            }
            item.options = subMenuOpts.toTypedArray()
        }
        return menuList
    }

}
