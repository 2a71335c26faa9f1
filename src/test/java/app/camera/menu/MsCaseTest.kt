/*
 * Runs MsCase against MsStandIn over HTTP. connect() starts the camera and joins Wi-Fi at
 * API_HOST_IP_MS. CaseManager then picks the chip from the Wi-Fi route address, makes that case
 * active, and connectTo reads the device info. All the media and parameter calls depend on this
 * setup having succeeded. stop() releases the case before the camera stops. The counts asserted
 * below are the files and values MsStandIn serves.
 */
package app.camera.menu

import android.content.Context
import camera.MsStandIn
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import m.mifan.acase.core.MEDIA_TYPE_EMERGENCY
import m.mifan.acase.core.MEDIA_TYPE_PHOTO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.getWifiRouteAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.joinWifi

/**
 * The MStar case's jobs, through CaseManager and MsCase, against the MStar camera stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MsCaseTest {
    private val camera = MsStandIn()
    private lateinit var case: MsCase
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun connect() = runBlocking<Unit> {
        camera.start()
        joinWifi(API_HOST_IP_MS)
        // A null route address is passed on as an empty string. The chip must come out as
        // Chip.MStart for the cast to MsCase below to hold.
        val chip = CaseManager.getChip(getWifiRouteAddress(context) ?: "")
        assertEquals(Chip.MStart, chip)
        CaseManager.setCaseInstance(chip)
        case = CaseManager.getActiveCase() as MsCase
        // connectTo can return null, and the non-null assertion fails setup at once if that
        // happens.
        val info = case.connectTo()!!
        assertEquals("MS-1.0.3", info.version)
    }

    @After
    fun stop() {
        case.release()
        camera.stop()
    }

    @Test
    fun connectReadsTheCameraAndLeavesALogin() {
        assertEquals(2, case.camNUm)
        assertTrue(case.checkSdcard())
        assertTrue(camera.values["Camera.Menu.StorageInfo"]!!.isNotEmpty())
    }

    @Test
    fun listsMediaByPageTypeAndDirectory() = runBlocking {
        // Only this call passes true as the last argument, and afterwards the camera's playback
        // state is enter. Page 0 holds 20 videos sorted newest first, and page 1 holds the
        // remaining 4.
        val first = case.getMediaFiles(MEDIA_TYPE_VIDEO, 0, false, true)
        assertEquals("enter", camera.playback)
        assertEquals(20, first.size)
        assertTrue(first.all { it.type == MEDIA_TYPE_VIDEO && it.date > 0 })
        assertEquals(first.map { it.date }.sortedDescending(), first.map { it.date })
        assertEquals(4, case.getMediaFiles(MEDIA_TYPE_VIDEO, 1, false, false).size)
        assertEquals(3, case.getMediaFiles(MEDIA_TYPE_PHOTO, 0, false, false).count { it.type == MEDIA_TYPE_PHOTO })
        assertEquals(MEDIA_TYPE_EMERGENCY, case.getMediaFiles(MEDIA_TYPE_EMERGENCY, 0, false, false).single().type)
        // With true as the third argument the list has two files. The first one's thumbnail URL
        // returns 200 from the camera.
        val rear = case.getMediaFiles(MEDIA_TYPE_VIDEO, 0, true, false)
        assertEquals(2, rear.size)
        // the listed URLs are served by the camera
        val thumb = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(rear[0].thumbUrl).build()).execute()
        assertEquals(200, thumb.code)
    }

    @Test
    fun readsSetsAndListsParameters() = runBlocking {
        assertEquals("1080P30", case.getParameterCurrentValue("Camera.Menu.VideoRes"))
        assertTrue(case.setParameterValue("VideoRes", "720P30").success)
        assertEquals("720P30", case.getResolution(MS_WORK_MODE_VIDEO))
        // An unknown setting name comes back as a failed result.
        assertFalse(case.setParameterValue("NoSuchSetting", "1").success)
        // The video mode parameter list has ten entries.
        assertEquals(10, case.getParameterList(MS_WORK_MODE_VIDEO, context).size)
    }

    @Test
    fun deletesAFile() = runBlocking {
        val media = case.getMediaFiles(MEDIA_TYPE_VIDEO, 0, false, true)
        // Results are keyed by path. After the delete, no camera file key is a suffix of that
        // path, and deleting the same path again returns false.
        val result = case.deleteMediaFiles(listOf(media[0].path))
        assertEquals(mapOf(media[0].path to true), result)
        assertFalse(camera.files.keys.any { media[0].path.endsWith(it) })
        assertFalse(case.deleteMediaFile(media[0].path))
    }
}
