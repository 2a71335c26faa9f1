/*
 * Turns JSON setting descriptions into preference items, choosing the item type from the ui string
 * and reading current values and option lists from a HisiProtocol. Every lookup passes the work
 * mode read once at construction. A ui string this builder does not know gives a plain Preference.
 */
package app.allelin

import android.content.Context
import android.util.Log
import m.mifan.acase.core.preferences.ActionPreference
import m.mifan.acase.core.preferences.Entry
import m.mifan.acase.core.preferences.HeaderPreference
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceBuilder
import m.mifan.acase.core.preferences.ResetPreference
import m.mifan.acase.core.preferences.SDCardPreference
import m.mifan.acase.core.preferences.SwitchPreference
import org.json.JSONObject

class DevicePreferenceBuilder(private val version: String, context: Context, mapValues: Map<String, String>, private val protocol: HisiProtocol) : PreferenceBuilder(context, mapValues) {
    /**
     * Read only once, when the builder is created, and never reassigned here. Every value and item
     * lookup uses it.
     */
    private var mode: String = protocol.getMode()

    /**
     * Delegates to the protocol with the stored mode, so a value is looked up per mode.
     */
    override fun getCurrentValue(key: String): String {
        return protocol.getParameterValue(mode, key)
    }

    override fun toPreferences(ui: String, cmd: String, title: String, value: String, jsonItem: JSONObject): Preference {
        return when (ui) {
            "UIList" -> {
                // Called for every UIList item, before the JSON entries are checked, so it runs
                // even when the JSON already lists the choices.
                val items = protocol.getParameterItemsSync(mode, cmd)
                Log.d("123->", "getParameterItemsSync=$items")
                var entries = parseItems(jsonItem)
                // Device items are used only when the JSON gives no entries. If both are missing,
                // the list gets an empty array.
                if (entries.isEmpty() && items != null) {
                    entries = Array(items.size) {
                        val item = items[it]
                        // For VOLTAGE_PROTECT the item "12V" looks up text "12V_num". For
                        // PARKING_MODE the summary key is "12V_content". Any other command passes
                        // "" as its summary key.
                        val titles = if (cmd == "VOLTAGE_PROTECT") "${item}_num" else item
                        val summaryId = if (cmd == "PARKING_MODE") "${item}_content" else ""
                        Entry(
                            getText(titles),
                            item,
                            getText(summaryId)
                        )
                    }
                }
                ListPreference(title, entries, value)
            }
            "UIText" -> {
                Preference().apply {
                    // The firmware row shows the version given to the constructor, not the value
                    // reported for the key.
                    setSummary(if (cmd == "fw_version") version else value)
                }
            }
            "UISDFormat" -> {
                SDCardPreference(title, "", "")
            }
            "UIAction" -> {
                ActionPreference()
            }
            "UIReset" -> {
                ResetPreference(title, "", "")
            }
            "UIHeader" -> {
                HeaderPreference(title)
            }
            "UISwitch" -> {
                val pair = parseSwitch(jsonItem)
                // The switch starts checked only when the current value equals the first element
                // of the parsed pair.
                SwitchPreference(pair.first, pair.second, value == pair.first)
            }
            else -> {
                Preference()
            }
        }
    }
}
