/*
 * Shows a preference list from PreferenceViewModel in a RecyclerView and sends clicks and changes
 * back to it. onCreate builds the adapter, then sets this activity as the view model's event
 * listener before loadPreferences fills the list through updatePreferences. A change redraws the
 * list and goes to the view model. A click opens an about page, a file picker for firmware, or the
 * Wi-Fi name and password editor. A picked file returns through onActivityResult to
 * uploadFirmware, whose progress drives the progress bar.
 */
package cn.zs.tacam.ui.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.firmware.upload.KEY_ABOUT_APP
import app.firmware.upload.PreferenceViewModel
import app.ui.image.dialog.LoadingDialog
import app.ui.image.showToast
import cn.zs.tacam.R
import cn.zs.tacam.ui.BaseActivity
import cn.zs.tacam.ui.camera.AboutActivity
import cn.zs.tacam.ui.camera.AboutDeviceActivity
import cn.zs.tacam.ui.camera.WifiInfoActivity
import m.mifan.acase.core.Chip
import m.mifan.acase.core.preferences.AboutPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceAdapter
import m.mifan.acase.core.preferences.PreferenceViewBuilder
import m.mifan.acase.core.preferences.UploadPreference
import m.mifan.acase.core.preferences.setupPreferences
import m.mifan.ui.widget.SimpleToolbar

/**
 * Request code that ties the file picker's result to the firmware upload.
 */
private const val REQUEST_FIRMWARE = 0x51

/**
 * The settings page: the connected camera's settings, or without a camera the app's own.
 */
class SettingActivity : BaseActivity(), PreferenceViewModel.PreferenceEvent, Preference.PreferenceChangeEvent {

    private lateinit var viewModel: PreferenceViewModel
    private lateinit var adapter: PreferenceAdapter
    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) { LoadingDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        findViewById<SimpleToolbar>(R.id.viewToolbar).setTitle(getString(R.string.setting_title))
        adapter = findViewById<RecyclerView>(R.id.settingRecyclerView).setupPreferences(PreferenceViewBuilder(), this)
        viewModel = PreferenceViewModel(this, this)
        viewModel.event = this
        // Called last, once the adapter and the event listener are both set.
        viewModel.loadPreferences()
    }

    override fun onPreferenceChange(preference: Preference) {
        // The list is redrawn at once with the new value before the view model applies it, and
        // showLoading redraws it again when the change is done.
        adapter.notifyDataSetChanged()
        viewModel.changePreference(preference)
    }

    override fun onPreferenceClick(preference: Preference) {
        val key = preference.key
        // Branches are tried in order, so the app-about key wins over the preference type checks;
        // a key that matches no branch does nothing.
        when {
            key == KEY_ABOUT_APP -> startActivity(Intent(this, AboutActivity::class.java))
            preference is AboutPreference -> startActivity(Intent(this, AboutDeviceActivity::class.java).apply {
                putExtra("title", preference.title)
                putExtra("fwVersion", preference.fwVersion)
                putExtra("runningTime", preference.runningTime)
                putExtra("loginInfo0", preference.loginInfo0)
                putExtra("loginInfo1", preference.loginInfo1)
                putExtra("loginInfo2", preference.loginInfo2)
            })
            preference is UploadPreference -> startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_FIRMWARE
            )
            // Any key containing SSID, Passd or PASSWORD opens the Wi-Fi editor; the second
            // argument is false only for SSID keys.
            key.contains("SSID") || key.contains("Passd") || key.contains("PASSWORD") -> {
                // HiSilicon sets name and password as such, MStar each by its menu key.
                val cmd = if (viewModel.getCase().getChip() == Chip.Hisi) "" else key
                WifiInfoActivity.launchWithTitle(this, !key.contains("SSID"), preference.title, cmd)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Only a firmware request that returns OK with a URI starts an upload; a cancel or an
        // empty result does nothing.
        if (requestCode == REQUEST_FIRMWARE && resultCode == RESULT_OK && uri != null) {
            viewModel.uploadFirmware(uri)
        }
    }

    override fun showLoading(loading: Boolean) {
        loadingDialog.showLoading(loading)
        // A refused change has been put back by now.
        if (!loading) adapter.notifyDataSetChanged()
    }

    override fun onShowMessage(msg: Int) {
        showToast(msg)
    }

    override fun showProgress(show: Boolean, progress: Float) {
        findViewById<View>(R.id.settingProgressLayout).visibility = if (show) View.VISIBLE else View.GONE
        // Progress is truncated to an int, so 45.8 shows as 45 on the bar and as 45%.
        findViewById<ProgressBar>(R.id.settingProgressBar).progress = progress.toInt()
        findViewById<TextView>(R.id.settingProgressText).text = "${progress.toInt()}%"
    }

    override fun updateProgress(show: Boolean, progress: Float) {
        // Updates use the same path as the first display.
        showProgress(show, progress)
    }

    override fun updatePreferences(list: List<Preference>) {
        adapter.setPreferences(list)
    }
}
