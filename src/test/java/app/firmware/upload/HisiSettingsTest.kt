/*
 * Drives the settings screen against HisiStandIn reached at API_HOST_IP_HISI. Every change is made
 * through SettingsPage, then awaited with settle on the camera's own state, because a change can
 * land after the click returns. The summaries are then read from the page.
 */
package app.firmware.upload

import app.allelin.API_HOST_IP_HISI
import camera.HisiStandIn
import cn.zs.tacam.R
import cn.zs.tacam.ui.camera.WifiInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.idleMainUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class HisiSettingsTest {
    private val cam = HisiStandIn()

    @Before
    fun connect() {
        cam.start()
        // The camera must already be started when connectCamera looks for it at that address.
        connectCamera(API_HOST_IP_HISI)
    }

    @After
    fun stop() = cam.stop()

    @Test
    fun changesListAndSwitch() {
        val page = SettingsPage()
        assertEquals("1080P30", page.summary("Resolution"))
        page.choose("Resolution", 1)
        // Option 1 is 720P30, and the summary is read only once the camera holds it.
        page.settle { cam.settings["MEDIAMODE"] == "720P30" }
        assertEquals("720P30", page.summary("Resolution"))
        page.row("Audio recording").findViewById<android.view.View>(R.id.prefSwitch).performClick()
        // Clicking the switch turns audio off, which the camera records as 0.
        page.settle { cam.settings["AUDIO"] == "0" }
    }

    @Test
    fun formatsAndResets() {
        val page = SettingsPage()
        // This value is changed on the camera only. The summary shows 480P30 after the format, so
        // the page has read the settings again; after the factory reset it shows 1080P30.
        cam.settings["MEDIAMODE"] = "480P30"
        page.confirm("Format SD card")
        page.settle { cam.files.isEmpty() }
        assertEquals("480P30", page.summary("Resolution"))
        page.confirm("Factory reset")
        page.settle { cam.settings["MEDIAMODE"] == "1080P30" }
        assertEquals("1080P30", page.summary("Resolution"))
    }

    @Test
    fun setsWifiNameAndPassword() {
        val page = SettingsPage()
        page.open("Wi-Fi name", WifiInfoActivity::class.java).apply {
            assertTips(password = false)
            submit(R.id.viewTextInputName to "HiCam_Home")
            idleMainUntil { isFinishing }
        }
        assertEquals("HiCam_Home", cam.ssid)
        page.open("Wi-Fi password", WifiInfoActivity::class.java).apply {
            assertTips(password = true)
            submit(R.id.viewTextInputPassword to "secret-99", R.id.viewTextInputPassword2 to "secret-99")
            idleMainUntil { isFinishing }
        }
        // Setting the password leaves the SSID set on the first screen unchanged.
        assertTrue(cam.password == "secret-99" && cam.ssid == "HiCam_Home")
    }
}
