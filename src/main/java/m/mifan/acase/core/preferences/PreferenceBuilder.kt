/*
 * Turns a raw JSON resource into a list of Preference objects, and subclasses build each item
 * through toPreferences. loadForRaw reads the resource and walks its "preferences" array. For each
 * entry it resolves the title from string resources and looks up the current value in mapValues by
 * the entry's cmd. It then passes both to toPreferences and finishes the result with baseSet.
 * Helpers read switch on/off values, dropdown entries and input limits from the same JSON entry
 * for subclasses to use. Any failure while opening, reading or parsing the resource gives an empty
 * list.
 */
package m.mifan.acase.core.preferences

import android.content.Context

import androidx.annotation.RawRes

import app.camera.menu.MenuItem3

import java.io.InputStream
import java.io.InputStreamReader

import org.json.JSONObject

abstract class PreferenceBuilder(protected val context: Context, protected val mapValues: Map<String, String>) {
    /**
     * These are the switch values used when a JSON entry has no "on" or "off" field, and
     * subclasses may override them.
     */
    protected open val onKey = "1"
    protected open val offKey = "0"
    protected fun getText(value: String): String = Translate.getText(context, value)

    // Resolves a string resource by name; falls back to the name itself
    protected fun getTran(key: String): String {
        // An empty key gives an empty string without any resource lookup.
        return if (key.isNotEmpty()) {
            val identifier = context.resources.getIdentifier(key, "string", context.applicationContext.packageName)
            if (identifier != -1) {
                try {
                    context.resources.getString(identifier)
                } catch (e: Exception) {
                    key
                }
            } else {
                key
            }
        } else {
            ""
        }
    }

    // Resolves a string resource by name; falls back to the given default
    protected fun getTran(key: String?, default: String): String {
        // A null or empty key returns an empty string, not the default.
        if (key.isNullOrEmpty()) {
            return ""
        }
        val identifier = context.resources.getIdentifier(key, "string", context.applicationContext.packageName)
        return if (identifier != -1) {
            try {
                context.resources.getString(identifier)
            } catch (e: Exception) {
                default
            }
        } else {
            default
        }
    }

    protected fun getTips(jsonItem: JSONObject): String {
        // If "tips" is present but cannot be resolved, the default "" is returned.
        return if (jsonItem.has("tips")) getTran(jsonItem.optString("tips"), "") else ""
    }

    fun loadForRaw(@RawRes id: Int): List<Preference> {
        val inputStream: InputStream
        // openRawResource throws for an unknown id, which gives an empty list here.
        try {
            inputStream = context.resources.openRawResource(id)
        } catch (e: Exception) {
            return emptyList()
        }
        val text = try {
            // use closes the reader, and through it the stream, whether reading succeeds or
            // throws.
            InputStreamReader(inputStream, Charsets.UTF_8).use {
                it.readText()
            }
        } catch (e: Exception) {
            return emptyList()
        }
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            return emptyList()
        }
        // A document without a "preferences" array gives an empty list rather than an error.
        val array = json.optJSONArray("preferences") ?: return emptyList()
        val size = array.length()
        val list = ArrayList<Preference>()
        for (i in 0 until size) {
            val setting = array.optJSONObject(i)
            // Entries that are not objects, or that set "disable": true, are skipped, so the
            // result can be shorter than the array.
            if (setting == null || setting.optBoolean("disable")) {
                continue
            }
            val ui = setting.optString("ui") ?: ""
            val cmd = setting.optString("cmd") ?: ""
            val strRes = setting.optString("strRes") ?: ""
            val title = getTran(strRes)
            // Headers, actions and entries without a cmd get an empty value. For example, cmd "x"
            // with mapValues {"x":"1"} gives "1", and a cmd absent from the map gives "".
            val value = if (cmd.isNotEmpty() && ui != UIHeader && ui != UIAction) getCurrentValue(cmd) else ""
            val preference = toPreferences(ui, cmd, title, value, setting)
            // baseSet runs after the subclass builds the item, so it overwrites any key or title
            // the subclass set and fills in the description.
            list.add(preference.baseSet(cmd, title))
        }
        return list
    }

    protected open fun getCurrentValue(key: String) = mapValues[key] ?: ""

    protected fun parseSwitch(jsonItem: JSONObject): Pair<String, String> {
        // A missing field falls back to onKey or offKey. For example, {"on":"yes"} gives "yes" to
        // "0".
        val on = if (jsonItem.has("on")) jsonItem.optString("on") else onKey
        val off = if (jsonItem.has("off")) jsonItem.optString("off") else offKey

        return on to off
    }

    protected fun parseXmlSwitch(xmlItem: MenuItem3): Pair<String, String> {
        // The first two option values are taken as on and off, so the item needs at least two
        // options.
        return xmlItem.options[0].value to xmlItem.options[1].value
    }

    protected fun parseItems(jsonItem: JSONObject): Array<Entry> {
        if (!jsonItem.has("items")) return arrayOf()
        val jsonValue = jsonItem.optJSONArray("items")
        val valueSize = jsonValue.length()
        val dropDownValues = Array(valueSize) { index ->
            val item = jsonValue.optJSONObject(index)
            // A missing or empty key becomes the entry's index. For example, the third item
            // without "key" gets "2".
            var key = if (item.has("key")) item.optString("key") ?: "" else index.toString()
            if (key.isEmpty()) {
                key = index.toString()
            }
            val valueText = item.optString("value") ?: ""
            // The display text comes from strRes when it is present, falling back to the raw
            // "value" text.
            val value = if (item.has("strRes")) getTran(item.optString("strRes"), valueText) else valueText
            return@Array Entry(value, key)
        }
        return dropDownValues
    }

    protected fun InputPreferences.config(jsonItem: JSONObject) {
        if (jsonItem.has("digits")) {
            // An empty digits string, or a maxLength of 0, leaves the input's existing setting
            // unchanged.
            val digits = jsonItem.optString("digits") ?: return
            if (digits.isNotEmpty()) {
                this.digits = digits
            }
        }
        if (jsonItem.has("maxLength")) {
            val maxLength = jsonItem.optInt("maxLength", 0)
            if (maxLength != 0) {
                this.maxLength = maxLength
            }
        }
    }

    protected open fun Preference.baseSet(cmd: String, title: String): Preference {
        this.key = cmd
        this.title = title
        this.description = getDescription(this.key)
        return this
    }

    /**
     * Unlike baseSet, this leaves the description untouched.
     */
    protected open fun Preference.baseSetDescription(cmd: String, title: String): Preference {
        this.key = cmd
        this.title = title
        return this
    }

    /**
     * Both lookups return an empty string here and are meant for subclasses to override.
     */
    protected open fun getDescription(key: String): String {
        return ""
    }

    protected open fun getTitle(key: String): String {
        return ""
    }

    abstract fun toPreferences(ui: String, cmd: String, title: String, value: String, jsonItem: JSONObject): Preference

}
