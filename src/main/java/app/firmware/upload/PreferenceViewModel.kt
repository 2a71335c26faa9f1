package app.firmware.upload

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.LifecycleOwner
import app.ui.image.TIME_FORMAT_DEFAULT
import app.ui.image.TIME_FORMAT_FIVE
import app.ui.image.TIME_FORMAT_FOUR
import app.ui.image.TIME_FORMAT_KAY
import app.ui.image.TIME_FORMAT_ONE
import app.ui.image.TIME_FORMAT_THREE
import app.ui.image.TIME_FORMAT_TWO
import cn.zs.caeuicore.UiApplication
import cn.zs.tacam.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.Case
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import m.mifan.acase.core.getWifiRouteAddress
import m.mifan.acase.core.preferences.ActionPreference
import m.mifan.acase.core.preferences.Entry
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.viewmodel.ScopeViewModel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** Key of the app's own row that opens the about page. */
const val KEY_ABOUT_APP = "aboutApp"

/** The event under the name this package's coroutines call it by. */
fun PreferenceViewModel.getEvent(): PreferenceViewModel.PreferenceEvent = event

/**
 * Drives the settings page: the connected camera's settings, or without one the app's own (time
 * format, about); changes a value, formats, resets and uploads firmware through the jobs of this
 * package, which report back through event.
 */
class PreferenceViewModel(lifecycleOwner: LifecycleOwner, context: Context) : ScopeViewModel(lifecycleOwner, context) {

    interface PreferenceEvent {
        fun showLoading(loading: Boolean)
        fun onShowMessage(msg: Int)
        fun showProgress(show: Boolean, progress: Float)
        fun updateProgress(show: Boolean, progress: Float)
        fun updatePreferences(list: List<Preference>)
    }

    /**
     * Must be set before loadPreferences, changePreference or uploadFirmware, or reading it
     * throws.
     */
    lateinit var event: PreferenceEvent

    val appContext: Context get() = context.applicationContext

    /**
     * Read anew each time, so it follows whichever case CaseManager has active.
     */
    val caseCore: Case get() = getCase()

    fun getCase(): Case = CaseManager.getActiveCase()

    /** The phone is on the camera's Wi-Fi and the active case has connected to it. */
    fun isCameraConnected(): Boolean {
        // The chip comes from the gateway address; with no address there is no chip. All three
        // checks must hold, and an empty version means the case has not connected yet.
        val chip = getWifiRouteAddress(context)?.let { CaseManager.getChip(it) } ?: Chip.None
        return chip != Chip.None && getCase().getChip() == chip && getCase().version.isNotEmpty()
    }

    fun loadPreferences() {
        if (!isCameraConnected()) {
            // Without a camera the app's own list is shown at once, with no loading.
            event.updatePreferences(appPreferences())
            return
        }
        event.showLoading(true)
        scope.launch {
            // Lists the parameters of the camera's current work mode.
            event.updatePreferences(getCase().getParameterList(getCase().currentWorkMode.value, context))
            event.showLoading(false)
        }
    }

    private fun appPreferences(): List<Preference> {
        // Each pattern's entry is labelled with today's date in that pattern, formatted in the
        // default locale.
        val today = Date()
        val formats = listOf(
            TIME_FORMAT_ONE to "yyyy-MM-dd", TIME_FORMAT_TWO to "yyyy/MM/dd", TIME_FORMAT_THREE to "MM/dd/yyyy",
            TIME_FORMAT_FOUR to "dd.MM.yyyy", TIME_FORMAT_FIVE to "dd/MM/yyyy"
        )
        // The system-format entry comes first, with TIME_FORMAT_DEFAULT as its value.
        val entries = arrayOf(Entry(context.getString(R.string.setting_time_format_system), TIME_FORMAT_DEFAULT.toString())) +
                formats.map { (type, pattern) -> Entry(SimpleDateFormat(pattern).format(today), type.toString()) }
        // Turned into a string so it matches the entries' string values.
        val current = UiApplication.instance.getCurrentTimeFormat().toString()
        return listOf(
            ListPreference(context.getString(R.string.setting_time_format), entries, current).apply { key = TIME_FORMAT_KAY },
            ActionPreference().apply {
                key = KEY_ABOUT_APP
                title = context.getString(R.string.setting_about)
            }
        )
    }

    fun changePreference(preference: Preference) {
        if (preference.key == TIME_FORMAT_KAY) {
            // The time format is stored in the app and never sent to the camera; setValue must be
            // an integer string, or toInt throws.
            UiApplication.instance.updateCurrentTimeFormat(preference.setValue.toInt())
            return
        }
        // This method never hides the loading it shows.
        event.showLoading(true)
        scope.launch {
            SetPreferenceCoroutine(preference)
        }
    }

    /** A changed resolution is handed to whoever listens to the case, as after a reload. */
    fun setResolution(changed: Boolean) {
        // Nothing is sent when the resolution did not change.
        if (!changed) return
        scope.launch {
            val mode = getCase().currentWorkMode
            getCase().resolutionChange(getCase().getResolution(mode.value), mode.key)
        }
    }

    /** Uploads the firmware file the user picked: a file as it is, other content by its bytes. */
    fun uploadFirmware(uri: Uri) {
        // Progress shows at 0 before any bytes are read or sent.
        event.showProgress(true, 0f)
        scope.launch {
            if (uri.scheme == "file") {
                // A file Uri without a path gives File("").
                UploadFileJob(File(uri.path ?: ""), this@PreferenceViewModel).run()
            } else {
                val resolver = context.contentResolver
                // The name is the display name, else the Uri's last path segment, else "".
                val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                } ?: uri.lastPathSegment ?: ""
                val bytes = withContext(Dispatchers.IO) {
                    // The whole file is read into memory off the main thread; a stream that cannot
                    // be opened gives zero bytes.
                    resolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                }
                UploadBytesJob(bytes, name, this@PreferenceViewModel).run()
            }
        }
    }
}
