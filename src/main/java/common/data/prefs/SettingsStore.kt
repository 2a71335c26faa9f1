package common.data.prefs

import com.orhanobut.hawk.Hawk

/**
 * The app's settings, read from the Hawk store where UiApplication keeps them (e.g. "timeFormat").
 */
object SettingsStore {

    /**
     * Hawk returns defaultValue when nothing is stored under key.
     */
    fun getInt(key: String, defaultValue: Int): Int = Hawk.get(key, defaultValue)
}
