/*
 * Drives the settings screen against MsStandIn at API_HOST_IP_MS. It covers list, switch and
 * slider changes, a refused write, format and reset, Wi-Fi credentials, the about page and
 * firmware upload. Changes are made through SettingsPage and awaited on the camera's values with
 * settle or idleMainUntil. Firmware goes through the Firmware upgrade row's ACTION_GET_CONTENT
 * pick, and it is checked by toast, progress bar and the bytes the camera received.
 */
package app.firmware.upload

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import app.camera.menu.API_HOST_IP_MS
import camera.MsStandIn
import cn.zs.tacam.R
import cn.zs.tacam.ui.camera.AboutDeviceActivity
import cn.zs.tacam.ui.camera.WifiInfoActivity
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.idleMainUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class MsSettingsTest {
    private val cam = MsStandIn()
    /**
     * A getter, so each read goes through cam and sees its current map.
     */
    private val values get() = cam.values

    @Before
    fun connect() {
        cam.start()
        connectCamera(API_HOST_IP_MS)
    }

    @After
    fun stop() = cam.stop()

    @Test
    fun changesListSwitchAndSlider() {
        val page = SettingsPage()
        page.choose("Video resolution", 1)
        // The camera stores 720P30, while the summary shows the option's name, 720P 30fps.
        page.settle { values["Camera.Menu.VideoRes"] == "720P30" }
        assertEquals("720P 30fps", page.summary("Video resolution"))
        page.row("Record on start").findViewById<android.view.View>(R.id.prefSwitch).performClick()
        // Turning the switch off stores OFF.
        page.settle { values["Camera.Menu.AutoRec"] == "OFF" }
        val seekBar = page.row("Collision sensitivity").findViewById<SeekBar>(R.id.prefSeekBar)
        // The slider starts at 2. The write is made when the shadow's listener gets
        // onStopTrackingTouch, and level 4 is stored as LEVEL4.
        assertEquals(2, seekBar.progress)
        seekBar.progress = 4
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        page.settle { values["Camera.Menu.GSensor"] == "LEVEL4" }
        assertEquals("4", page.summary("Collision sensitivity"))
    }

    @Test
    fun refusedSetIsRestored() {
        val page = SettingsPage()
        // With the key removed the write fails: the failure toast appears and the summary stays at
        // 12M.
        values.remove("Camera.Menu.ImageRes")
        page.choose("Photo resolution", 1)
        page.settle { page.toast() == page.text(R.string.case_ui_core_operation_failed) }
        assertEquals("12M", page.summary("Photo resolution"))
    }

    @Test
    fun formatsAndResets() {
        val page = SettingsPage()
        // This value is changed on the camera only. After formatting, the summary shows it under
        // its display name; after the reset it shows 1080P 30fps again.
        values["Camera.Menu.VideoRes"] = "720P30"
        page.confirm("Format SD card")
        page.settle { cam.files.isEmpty() }
        assertEquals("720P 30fps", page.summary("Video resolution"))
        page.confirm("Factory reset")
        page.settle { values["Camera.Menu.VideoRes"] == "1080P30" }
        assertEquals("1080P 30fps", page.summary("Video resolution"))
    }

    @Test
    fun setsWifiNameAndPassword() {
        val page = SettingsPage()
        page.open("Wi-Fi name", WifiInfoActivity::class.java).apply {
            assertTips(password = false)
            submit(R.id.viewTextInputName to "MyDashCam")
            idleMainUntil { isFinishing }
        }
        page.open("Wi-Fi password", WifiInfoActivity::class.java).apply {
            assertTips(password = true)
            submit(R.id.viewTextInputPassword to "secret-99", R.id.viewTextInputPassword2 to "secret-99")
            idleMainUntil { isFinishing }
        }
        // Both values are checked once both screens have finished.
        assertEquals("MyDashCam" to "secret-99", values["Camera.Menu.WiFiSSID"] to values["Camera.Menu.WiFiPassd"])
    }

    @Test
    fun opensAboutDevice() {
        val about = SettingsPage().open("About device", AboutDeviceActivity::class.java)
        // The version and running time appear after the screen opens, so each text is waited for.
        idleMainUntil { about.findViewById<TextView>(R.id.viewTextSummary).text.endsWith("MS-1.0.3") }
        idleMainUntil { about.findViewById<TextView>(R.id.viewTextRunningTime).text.endsWith("12h") }
    }

    private fun SettingsPage.upload(uri: Uri) {
        row("Firmware upgrade").performClick()
        // The row must start an ACTION_GET_CONTENT pick for result. The Uri is returned to it as
        // if the user had chosen that file.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun firmware(name: String) =
        File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(ByteArray(300_000) { it.toByte() }) }

    @Test
    fun uploadsFirmwareFile() {
        val page = SettingsPage()
        page.upload(Uri.fromFile(firmware("fw.bin")))
        // After the success toast, the progress bar stands at 100 and the camera holds every byte
        // under the file's name.
        idleMainUntil { page.toast() == page.text(R.string.text_upload_success) }
        assertEquals(100, page.activity.findViewById<ProgressBar>(R.id.settingProgressBar).progress)
        assertEquals(300_000, cam.uploads["fw.bin"]?.size)
    }

    @Test
    fun uploadsPickedContentByBytes() {
        val page = SettingsPage()
        val uri = Uri.parse("content://cn.zs.tacam.test/picked/fw2.bin")
        // The content Uri has no file behind it. Its registered stream yields 1000 bytes of value
        // 7, and the upload is stored under the Uri's last segment.
        shadowOf(page.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(1000) { 7 }))
        page.upload(uri)
        idleMainUntil { page.toast() == page.text(R.string.text_upload_success) }
        assertEquals(100, page.activity.findViewById<ProgressBar>(R.id.settingProgressBar).progress)
        assertTrue(cam.uploads["fw2.bin"]!!.all { it == 7.toByte() })
    }

    @Test
    fun refusesExeFile() {
        val page = SettingsPage()
        // A .exe name brings the file error toast, and nothing reaches the camera.
        page.upload(Uri.fromFile(firmware("setup.exe")))
        idleMainUntil { page.toast() == page.text(R.string.text_file_error) }
        assertTrue(cam.uploads.isEmpty())
    }
}
