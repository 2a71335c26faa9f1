/*
 * Robolectric tests for HisiCase. Before each test, connect starts the HisiStandIn camera, joins
 * its Wi-Fi, checks that the gateway address maps to Chip.Hisi, and connects the case, asserting
 * the version and name it reports. After each test the case is released before the camera stops.
 * The tests cover the live view URL and player, paged media listing with files served over HTTP,
 * reading and setting a parameter, and deleting files.
 */
package app.allelin

import android.content.Context
import camera.HisiStandIn
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import m.mifan.acase.core.LiveViewPlayer
import m.mifan.acase.core.MEDIA_TYPE_EMERGENCY
import m.mifan.acase.core.MEDIA_TYPE_PHOTO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.getWifiRouteAddress
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.SwitchPreference
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.joinWifi

/**
 * The HiSilicon case's jobs, through CaseManager and HisiCase, against the HiSilicon camera stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class HisiCaseTest {
    private val camera = HisiStandIn()
    private lateinit var case: HisiCase
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun connect() = runBlocking {
        camera.start()
        joinWifi(API_HOST_IP_HISI)
        // Falls back to an empty address when no route is found, and the Chip.Hisi check then
        // fails.
        val chip = CaseManager.getChip(getWifiRouteAddress(context) ?: "")
        assertEquals(Chip.Hisi, chip)
        CaseManager.setCaseInstance(chip)
        case = CaseManager.getActiveCase() as HisiCase
        // The !! fails the test if connectTo returns null.
        val info = case.connectTo()!!
        assertEquals("HI_V1.0.3", info.version)
        assertEquals("HiCam D1", info.name)
    }

    @After
    fun stop() {
        case.release()
        camera.stop()
    }

    @Test
    fun connectReadsModeAndPointsTheLiveViewAtTheCamera() = runBlocking {
        assertEquals("NORM_REC", case.currentWorkMode.value)
        assertEquals("rtsp://127.0.0.1:${camera.httpPort}/livestream/1", case.getVideoPreviewUrl())
        val errors = mutableListOf<String>()
        val delegate = case.createPlayerDelegate()!!
        assertNotNull(delegate.getPlayerView(context, object : LiveViewPlayer.PlayerEvent {
            override fun onPlayerStateChanged(playing: Boolean) {}
            override fun onPlayerError(message: String) { errors.add(message) }
        }))
        delegate.play(case.currentWorkMode.value, false)
        assertEquals(1, errors.size) // Robolectric's player cannot open an rtsp stream: reported, not thrown
        delegate.release()
    }

    @Test
    fun listsMediaInPagesAndServesFiles() = runBlocking {
        // Page 0 holds 18 videos and page 1 the remaining 2; 20 distinct paths show the pages do
        // not overlap.
        val first = case.getMediaFiles(MEDIA_TYPE_VIDEO, 0, false, true)
        val second = case.getMediaFiles(MEDIA_TYPE_VIDEO, 1, false, false)
        assertEquals(18, first.size)
        assertEquals(2, second.size)
        assertEquals(20, (first + second).map { it.path }.toSet().size)
        assertEquals(4, case.getMediaFiles(MEDIA_TYPE_PHOTO, 0).size)
        // single() fails unless there is exactly one emergency file.
        val emergency = case.getMediaFiles(MEDIA_TYPE_EMERGENCY, 0).single()
        assertEquals("2024_05_02_093000_25.MP4", emergency.fileName)
        assertEquals(60, emergency.duration)
        assertTrue(camera.recording) // listing stops recording and turns it back on
        val http = OkHttpClient()
        // The file's source URL must serve exactly emergency.size bytes, and its thumbUrl must
        // serve a JPEG.
        val file = http.newCall(Request.Builder().url(emergency.source).build()).execute()
        assertEquals(emergency.size, file.body!!.bytes().size.toLong())
        val thumb = http.newCall(Request.Builder().url(emergency.thumbUrl).build()).execute()
        assertEquals("image/jpeg", thumb.header("Content-Type"))
    }

    @Test
    fun readsAndSetsAParameter() = runBlocking {
        val list = case.getParameterList("", context)
        // MEDIAMODE comes back as a list preference whose value and entries are read from the
        // camera.
        val resolution = list.first { it.key == "MEDIAMODE" } as ListPreference
        assertEquals("1080P30", resolution.value)
        assertEquals(listOf("1080P30", "720P30", "480P30"), resolution.entries.map { it.value })
        assertTrue((list.first { it.key == "AUDIO" } as SwitchPreference).checked)
        // A value from the entries is accepted and read back through getResolution; an unknown
        // value or an unknown key fails.
        assertTrue(case.setParameterValue("MEDIAMODE", "720P30").success)
        assertEquals("720P30", case.getResolution(case.currentWorkMode.value))
        assertFalse(case.setParameterValue("MEDIAMODE", "8K").success)
        assertFalse(case.setParameterValue("NO_SUCH", "1").success)
    }

    @Test
    fun deletesFiles() = runBlocking {
        val media = case.getMediaFiles(MEDIA_TYPE_PHOTO, 0)
        // The result maps each path to whether it was deleted; a missing path maps to false
        // without failing the other one.
        val result = case.deleteMediaFiles(listOf(media[0].path, "sdcard/photo/none.JPG"))
        assertEquals(mapOf(media[0].path to true, "sdcard/photo/none.JPG" to false), result)
        // One of the four photos is gone.
        assertEquals(3, case.getMediaFiles(MEDIA_TYPE_PHOTO, 0).size)
        // an emptied folder is listed without a request, and the camera goes back to recording
        case.deleteMediaFiles(listOf(case.getMediaFiles(MEDIA_TYPE_EMERGENCY, 0).single().path))
        assertTrue(case.getMediaFiles(MEDIA_TYPE_EMERGENCY, 0).isEmpty())
        assertTrue(camera.recording)
    }
}
