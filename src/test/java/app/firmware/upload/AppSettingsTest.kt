/*
 * Walks from the launcher through HomeActivity into SettingActivity with Wi-Fi off, then works the
 * settings list through SettingsPage. It checks the time format summary, changes the format, and
 * reads the stored value back from SettingsStore. It then opens About from the same page.
 */
package app.firmware.upload

import android.content.Context
import android.content.DialogInterface
import android.net.wifi.WifiManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.ui.image.TIME_FORMAT_DEFAULT
import app.ui.image.TIME_FORMAT_KAY
import cn.zs.tacam.R
import cn.zs.tacam.ui.HomeActivity
import cn.zs.tacam.ui.LauncherActivity
import cn.zs.tacam.ui.camera.AboutActivity
import cn.zs.tacam.ui.setting.SettingActivity
import common.data.prefs.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Without a camera the settings page offers the app's own settings. */
@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {

    @Test
    fun fromTheLauncherAChangedTimeFormatIsWhereTheAlbumReadsIt() {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Wi-Fi is switched off before the launcher is built, so every screen starts without it.
        wifi.isWifiEnabled = false
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        home.findViewById<View>(R.id.viewSetting).performClick()
        // SettingsPage wraps the SettingActivity started from HomeActivity's intent.
        val page = SettingsPage(Robolectric.buildActivity(SettingActivity::class.java, shadowOf(home).nextStartedActivity).setup().get())

        val title = page.text(R.string.setting_time_format)
        assertEquals(page.text(R.string.setting_time_format_system), page.summary(title))
        // Picks option 3 of the time format list. The int then stored under TIME_FORMAT_KAY must
        // equal 17476, and the read falls back to TIME_FORMAT_DEFAULT if nothing was stored.
        page.choose(title, 3)
        assertEquals(17476, SettingsStore.getInt(TIME_FORMAT_KAY, TIME_FORMAT_DEFAULT))
        // The About row must start AboutActivity.
        page.row(page.text(R.string.setting_about)).performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(page.activity).nextStartedActivity.component?.className)
    }
}
