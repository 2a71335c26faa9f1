package app.firmware.upload

import android.content.Context
import android.net.wifi.WifiManager
import cn.zs.tacam.R
import cn.zs.tacam.ui.camera.AboutActivity
import common.data.prefs.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Without a camera the settings page offers the app's own settings. */
@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {

    @Test
    fun changedTimeFormatIsWhereTheAlbumReadsIt() {
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.isWifiEnabled = false
        val page = SettingsPage()
        val title = page.text(R.string.setting_time_format)
        assertEquals(page.text(R.string.setting_time_format_system), page.summary(title))
        page.choose(title, 3)
        assertEquals(17476, SettingsStore.getInt("timeFormat", 4369))
        page.row(page.text(R.string.setting_about)).performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(page.activity).nextStartedActivity.component?.className)
    }
}
