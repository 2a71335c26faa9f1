/*
 * Turns camera menu definitions into preference objects for a settings screen. buildPreferences
 * walks mapMenuItems and reads each current value through getCurrentValue, which first prefixes
 * the key. It then lets createPreference pick a preference type from the item's ui string.
 * toPreferences is a parallel path for the superclass that builds the same kinds of preferences
 * from a JSON item. Both paths return a plain Preference for unknown ui types.
 */
package app.camera.menu

import android.content.Context
import android.util.Log
import m.mifan.acase.core.preferences.AboutPreference
import m.mifan.acase.core.preferences.ActionPreference
import m.mifan.acase.core.preferences.Entry
import m.mifan.acase.core.preferences.HeaderPreference
import m.mifan.acase.core.preferences.InputPreferences
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceBuilder
import m.mifan.acase.core.preferences.ResetPreference
import m.mifan.acase.core.preferences.SDCardPreference
import m.mifan.acase.core.preferences.SeekBarPreference
import m.mifan.acase.core.preferences.StoragePreference
import m.mifan.acase.core.preferences.SwitchPreference
import m.mifan.acase.core.preferences.UploadPreference
import org.json.JSONObject

/**
 * Build preference source
 */
class MenuPreferenceBuilder(
    private val version: String,
    context: Context,
    mapValues: Map<String, String>,
    private val mapMenuItems: Map<String, MenuItem3>
) : PreferenceBuilder(context, mapValues) {

    /**
     * A key that already starts with Camera.Menu. is returned unchanged, and any other key gets
     * the prefix. For example, Videores becomes Camera.Menu.VideoRes, Volume becomes
     * Camera.Menu.Volume, and Camera.Menu.SD0 stays as it is.
     */
    private fun qualifyKey(key: String): String {
        return if (key.startsWith("Camera.Menu.")) key else {
            val mappedKey = when (key) {
                "Videores" -> "VideoRes"
                "Imageres" -> "ImageRes"
                else -> key
            }
            "Camera.Menu.$mappedKey"
        }
    }

    override fun getCurrentValue(key: String): String {
        val qualifiedKey = qualifyKey(key)
        return super.getCurrentValue(qualifiedKey)
    }

    /**
     * This lookup and getTitle use the key as given, with no prefixing, and return an empty string
     * when no item matches.
     */
    override fun getDescription(key: String): String {
        return mapMenuItems[key]?.description ?: ""
    }

    override fun getTitle(key: String): String {
        return mapMenuItems[key]?.title ?: ""
    }

    /**
     * Uses the same ui dispatch as createPreference, but takes tips, switch states and fallback
     * list entries from jsonItem.
     */
    override fun toPreferences(
        ui: String,
        cmd: String,
        title: String,
        value: String,
        jsonItem: JSONObject
    ): Preference {

        Log.d("123->", "ui: $ui         cmd: $cmd,        title: $title,        value: $value,        jsonItem: $jsonItem")
        when (ui) {
            "UIList" -> {
                val menuItem : MenuItem3? = mapMenuItems[cmd]
                var items = parseItems(jsonItem)
                // The map's options replace the parsed JSON entries only when there are two or
                // more of them. Options (Low, L) and (High, H) give Entry(Low, L) and Entry(High,
                // H).
                if (menuItem != null && menuItem.options.size > 1){
                    val itemsLength = menuItem.options.size
                    items = Array(itemsLength) { Entry("","") }
                    for (i in 0..<itemsLength) {
                        var option = menuItem.options[i]
                        items[i] = Entry(option.name, option.value)
                    }
                }
                return ListPreference(title, items, value)
            }

            "UISeekBar" -> {
                val menuItem : MenuItem3? = mapMenuItems[cmd]
                var maxProgress = 10
                // The maximum is the last option's name read as an integer, for example 8. It
                // stays 10 when there are fewer than two options or when that name is not a
                // number.
                if (menuItem != null && menuItem.options.size > 1){
                    var str = menuItem.options.last().name
                    var length = str.toIntOrNull()
                    if (length != null)
                        maxProgress = length
                }
                // Removes the LEVEL text before parsing, so LEVEL5 gives 5. A value that still
                // fails to parse, including an empty one, gives 0.
                val progress = value.replace("LEVEL",  "").toIntOrNull() ?: 0
                return SeekBarPreference(title, maxProgress, progress)
            }

            "UISDFormat" -> {
                val tips = getTips(jsonItem)
                return SDCardPreference(title, tips, "")
            }

            "UIReset" -> {
                val tips = getTips(jsonItem)
                return ResetPreference(title, tips, "")
            }

            "UISwitch" -> {
                val (on, off) = parseSwitch(jsonItem)
                // The switch shows as on only when the value equals the on string exactly. Any
                // other value, including an empty one, shows it as off.
                val currentState = if (value == on) {
                    true
                } else {
                    false
                }
                return SwitchPreference(on, off, currentState)
            }

            "UIText" -> {
                val preference = Preference()
                // The fw_version item shows the constructor's version instead of the value read
                // from the menu.
                preference.setSummary(if (cmd == "fw_version") version else value)
                return preference
            }

            "UIInput" -> {
                val inputPreference = InputPreferences(title, value)
                inputPreference.config(jsonItem)
                return inputPreference
            }

            "UIHeader" -> {
                return HeaderPreference(title)
            }

            "UIAction" -> {
                return ActionPreference().baseSet(cmd, getTitle(cmd))
            }

            else -> return Preference()
        }

    }


    /**
     * Builds one preference for each map entry, in the map's iteration order.
     */
    fun buildPreferences(): List<Preference> {
        val preferenceList = mutableListOf<Preference>()
        mapMenuItems.keys.forEach { mKey ->
            val mItem = mapMenuItems[mKey] ?: return@forEach
            val ui = mItem.ui
            val cmd = mItem.key
            val title = mItem.title

            // Items with no key, header items and action items get an empty value without a
            // lookup.
            val value = if (cmd.isEmpty() || ui == "UIHeader" || ui == "UIAction") "" else getCurrentValue(cmd)

            // Items that have a storage path are finished with baseSetDescription, and all others
            // with baseSet.
            if (mItem.storage.path.isNotEmpty() && mItem.storage.path != "") {
                preferenceList.add(createPreference(ui, cmd, title, value, mItem).baseSetDescription(cmd, title))
            } else {
                preferenceList.add(createPreference(ui, cmd, title, value, mItem).baseSet(cmd, title))
            }
        }

        return preferenceList
    }

    /**
     * Creates the preference for a menu item according to its UI type.
     */
    private fun createPreference(ui: String, cmd: String, title: String, value: String, itemMenu: MenuItem3): Preference {
        Log.d("123->", "ui: $ui         cmd: $cmd,        title: $title,        value: $value,        jsonItem: $itemMenu")
        // Descriptions become tips here, and the item key is passed to the upload, SD format and
        // reset preferences. Switch states come from parseXmlSwitch.
        when (ui) {
            "UIUpload" -> {
                return UploadPreference(title, itemMenu.description, cmd)
            }

            "UIList" -> {
                val menuItem : MenuItem3? = mapMenuItems[cmd]
                var items = emptyArray<Entry>()
                // There is no JSON fallback here, so a list item with fewer than two options gets
                // an empty entry array.
                if (menuItem != null && menuItem.options.size > 1){
                    val itemsLength = menuItem.options.size
                    items = Array(itemsLength) { Entry("","") }
                    for (i in 0..<itemsLength) {
                        var option = menuItem.options[i]
                        items[i] = Entry(option.name, option.value)
                    }
                }
                return ListPreference(title, items, value)
            }

            "UISeekBar" -> {
                val menuItem : MenuItem3? = mapMenuItems[cmd]
                var maxProgress = 10
                if (menuItem != null && menuItem.options.size > 1){
                    var str = menuItem.options.last().name
                    var length = str.toIntOrNull()
                    if (length != null)
                        maxProgress = length
                }
                val progress = value.replace("LEVEL",  "").toIntOrNull() ?: 0
                return SeekBarPreference(title, maxProgress, progress)
            }

            "UISDFormat" -> {
                return SDCardPreference(title, itemMenu.description, cmd)
            }

            "UIReset" -> {
                return ResetPreference(title, itemMenu.description, cmd)
            }

            "UISwitch" -> {
                val (on, off) = parseXmlSwitch(itemMenu)
                val currentState = if (value == on) {
                    true
                } else {
                    false
                }
                return SwitchPreference(on, off, currentState)
            }

            "UIText" -> {
                val preference = Preference()
                preference.setSummary(if (cmd == "fw_version") version else value)
                return preference
            }

            "UIStorage" -> {
                // The description comes from getTitle(cmd), so it is empty when no map entry is
                // keyed by cmd.
                return StoragePreference(itemMenu.storage.label, itemMenu.storage.path).baseSetDescription(cmd, getTitle(cmd))
            }

            "UIHeader" -> {
                return HeaderPreference(title)
            }

            "UIAbout" -> {
                // Needs at least five options, and with fewer the indexing throws
                // IndexOutOfBoundsException. After the current value come the values of options 0
                // to 4, in order.
                val aboutPreference = AboutPreference(getCurrentValue(cmd), itemMenu.options[0].value, itemMenu.options[1].value, itemMenu.options[2].value, itemMenu.options[3].value, itemMenu.options[4].value)
                return aboutPreference.baseSet(cmd, getTitle(cmd))
            }

            "UIAction" -> {
                return ActionPreference().baseSet(cmd, getTitle(cmd))
            }
            else -> return Preference()
        }

    }

}
