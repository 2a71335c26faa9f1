/*
 * Applies one preference change on the device through getCase(), choosing a card format, a reset
 * or a plain parameter write by the preference's type. A failure rolls the preference back and
 * reports an error; a successful format or reset also reloads the parameter list and resolution.
 */
package app.firmware.upload

import cn.zs.tacam.R
import kotlinx.coroutines.delay
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.ResetPreference
import m.mifan.acase.core.preferences.SDCardPreference

suspend fun PreferenceViewModel.SetPreferenceCoroutine(preference: Preference) {
    // Formatting the SD card or resetting requires the parameter list to be reloaded
    var reload = false
    val result = when (preference) {
        is SDCardPreference -> {
            val formatResult = getCase().formatSDCard(preference.key)
            reload = formatResult.success
            formatResult
        }

        is ResetPreference -> {
            val resetResult = getCase().reset()
            reload = resetResult.success
            resetResult
        }

        else -> {
            getCase().setParameterValue(preference.key, preference.setValue);
        }
    }
    // restore() runs before the early return, so a failed write never reaches the reload or
    // setResolution below.
    if (result.success.not()) {
        preference.restore()
        getEvent().showLoading(false)
        getEvent().onShowMessage(R.string.case_ui_core_operation_failed)
        return
    }
    if (reload) {
        val list = getCase().getParameterList("", context)
        getEvent().updatePreferences(list)
        // The resolution is re-read for the current work mode, then pushed together with that
        // mode's key.
        val resolution = getCase().getResolution(getCase().currentWorkMode.value)
        getCase().resolutionChange(resolution, getCase().currentWorkMode.key)
    }
    setResolution(getCase().isResolutionParameter(preference.key))
    delay(500)
    getEvent().showLoading(false)
}
