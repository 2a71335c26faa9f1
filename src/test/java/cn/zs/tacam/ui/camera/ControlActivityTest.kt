/*
 * Drives ControlActivity under Robolectric against a StandInCamera running in the test, once per
 * camera family. The abstract class holds the shared setup and tests, and each subclass supplies
 * the gateway address, the camera object and readers for its recording flag, photo count, work
 * mode and live URLs. Before each test, connect() starts the camera, makes its address the Wi-Fi
 * gateway, lets CaseManager pick and connect the matching case, and makes ShadowMediaPlayer accept
 * only the live URLs while recording each one played. Tests then open the screen, act on its views
 * and wait with idleMainUntil until the screen text or the camera's own state matches. leave()
 * tears down a still-live activity before it stops the camera.
 */
package cn.zs.tacam.ui.camera

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import app.allelin.API_HOST_IP_HISI
import app.camera.menu.API_HOST_IP_MS
import camera.HisiStandIn
import camera.MsStandIn
import camera.StandInCamera
import cn.zs.tacam.AppService
import cn.zs.tacam.R
import cn.zs.tacam.ui.HomeActivity
import cn.zs.tacam.ui.LauncherActivity
import cn.zs.tacam.ui.camera.album.CameraAlbumActivity
import cn.zs.tacam.ui.setting.SettingActivity
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.CaseManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import testing.idleMainUntil
import testing.joinWifi

/**
 * The control screen of each camera family against its stand-in, reached as HomeFragment opens it
 * once the case has connected.
 */
abstract class ControlActivityTest {
    /**
     * Made the Wi-Fi gateway by joinWifi, and passed to CaseManager.getChip to choose the case
     * instance that connect() sets and connects.
     */
    protected abstract val gateway: String
    /**
     * Called once per test, in connect(); what start() returns is kept in cam, which each subclass
     * casts back to its own type.
     */
    protected abstract fun standIn(): StandInCamera
    /**
     * Read from the camera object itself, not from the screen, so a test can compare what the
     * screen shows with what the camera holds. The subclasses give it a getter, so each read is
     * current.
     */
    protected abstract val standInRecording: Boolean
    /**
     * The camera's own name for photo mode ("PHOTO" for Hisi, "Photo" for Ms), which cameraMode()
     * must equal once toPhotoMode() has finished.
     */
    protected abstract val photoMode: String
    /**
     * Counted from the camera's file store. photoModeTakesAPhotoOnTheCard reads it before and
     * after a capture and expects exactly one more.
     */
    protected abstract fun photoCount(): Int
    /** The work mode the camera holds. */
    protected abstract fun cameraMode(): String?
    /** The live URLs the camera offers: the one played first, then the other camera's. */
    protected abstract fun liveUrls(): List<String>

    /**
     * Set in connect() before any test body runs, and stopped in leave().
     */
    protected lateinit var cam: StandInCamera
    /**
     * Null until open() runs. leave() skips teardown while it is null and also once the activity
     * is already destroyed.
     */
    private var controller: ActivityController<ControlActivity>? = null
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Throws if a test reads it before open().
     */
    protected val activity: ControlActivity get() = controller!!.get()
    /**
     * Filled by the media info provider below. A mutable set keeps insertion order, so tests
     * compare it in order with liveUrls(); a URL played twice is kept once.
     */
    protected val played = mutableSetOf<String>()

    @Before
    fun connect() {
        // The camera must be up and the Wi-Fi joined before CaseManager resolves the chip from the
        // gateway and connects. assertNotNull fails the test when connectTo gives null.
        cam = standIn().start()
        joinWifi(gateway)
        CaseManager.setCaseInstance(CaseManager.getChip(gateway))
        assertNotNull(runBlocking { CaseManager.getActiveCase().connectTo() })
        // Robolectric binds no service itself: hand App's connection the binder AppService gives.
        val service = Intent(app, AppService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            service, ComponentName(app, AppService::class.java),
            Robolectric.setupService(AppService::class.java).onBind(service)
        )
        // liveUrls() is read each time a source is prepared, so the Hisi URL comes from the active
        // case at that moment. A source that matches no live URL gets null here and is not added
        // to played.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            liveUrls().firstOrNull { DataSource.toDataSource(it) == source }?.let {
                played.add(it)
                // One second of media with no preparation delay, so preparing the player completes
                // without extra waiting.
                ShadowMediaPlayer.MediaInfo(1000, 0)
            }
        }
    }

    @After
    fun leave() {
        // The isDestroyed check keeps leaveScreen() tests from driving the lifecycle a second
        // time. The screen is closed before the camera stops, so calls it makes while closing
        // still reach a running camera.
        controller?.apply { if (!get().isDestroyed) pause().stop().destroy() }
        cam.stop()
    }

    /**
     * setup() takes the activity through create, start and resume. The default intent sets
     * isBackDeviceList to true; the launcher test passes the intent HomeFragment built instead.
     */
    protected fun open(intent: Intent = Intent(app, ControlActivity::class.java).putExtra("isBackDeviceList", true)) {
        controller = Robolectric.buildActivity(ControlActivity::class.java, intent).setup()
    }

    protected fun leaveScreen() {
        // Ends the activity's lifecycle so that tests can check that registration and heartbeats
        // stop. leave() then sees isDestroyed and does nothing more.
        controller!!.pause().stop().destroy()
    }

    protected fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    protected fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * Formats with the given arguments, e.g. control_shutter_done with the action label filled in.
     */
    protected fun string(id: Int, vararg args: String) = app.getString(id, *args)

    /** Opens the screen and waits until it shows the state the camera told it. */
    protected fun openWithRecording(recording: Boolean, intent: Intent? = null) {
        // Branching keeps open()'s default intent when none is given, since passing null through
        // would replace it.
        if (intent == null) open() else open(intent)
        // The record-state label only matches once the screen has read the camera's state, so this
        // wait also means the screen is connected. idleMainUntil fails after its 10-second
        // default.
        val state = string(if (recording) R.string.control_recording else R.string.control_not_recording)
        idleMainUntil { text(R.id.viewRecordState) == state }
    }

    /**
     * By default waits for the work-mode label to read photo.
     * refusedWorkModeIsShownAndTheModeStays passes its own condition, because in that test the
     * label never changes.
     */
    protected fun toPhotoMode(done: () -> Boolean = { text(R.id.viewWorkMode) == string(R.string.control_mode_photo) }) {
        click(R.id.viewWorkMode)
        // The click must have shown an AlertDialog list; the cast fails the test otherwise.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val photo = string(R.string.control_mode_photo)
        val list = dialog.listView
        // Clicks the first row whose adapter item reads as the photo label; first() throws when no
        // row matches.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it).toString() == photo }, 0)
        idleMainUntil(done = done)
    }

    @Test
    fun liveViewPlaysTheCameraStreamWhileShown() {
        open()
        idleMainUntil { text(R.id.viewLiveState) == string(R.string.control_live_playing) }
        // Exactly the first live URL was played and nothing else.
        assertEquals(liveUrls().take(1), played.toList())
        // For Hisi the URL comes from the case's getVideoPreviewUrl, so this checks that it points
        // at the local camera.
        assertTrue(played.first().contains("127.0.0.1"))
        // Only pausing, not destroying, must be enough to stop the stream.
        controller!!.pause()
        idleMainUntil { text(R.id.viewLiveState) == string(R.string.control_live_stopped) }
    }

    @Test
    fun recordTurnsTheCameraRecordingOverAndShowsIt() {
        // The Hisi camera starts out recording and the Ms camera does not, so between them this
        // test toggles in both directions.
        val before = standInRecording
        openWithRecording(before)
        assertEquals(string(R.string.control_sdcard_in), text(R.id.viewSdcardState))
        click(R.id.viewShutter)
        // The shutter reports "stop" when it was recording and "record" otherwise.
        val action = string(if (before) R.string.control_stop else R.string.control_record)
        idleMainUntil { text(R.id.viewShutterResult) == string(R.string.control_shutter_done, action) }
        idleMainUntil { text(R.id.viewRecordState) == string(if (before) R.string.control_not_recording else R.string.control_recording) }
        // The camera's own flag must have flipped, not only the label.
        assertEquals(!before, standInRecording)
    }

    @Test
    fun photoModeTakesAPhotoOnTheCard() {
        openWithRecording(standInRecording)
        // Counted before switching mode, so the check at the end sees only the capture.
        val photos = photoCount()
        toPhotoMode()
        assertEquals(photoMode, cameraMode())
        // In photo mode the shutter's label becomes the capture label.
        assertEquals(string(R.string.control_capture), text(R.id.viewShutter))
        click(R.id.viewShutter)
        idleMainUntil { text(R.id.viewShutterResult) == string(R.string.control_shutter_done, string(R.string.control_capture)) }
        assertEquals(photos + 1, photoCount())
    }

    @Test
    fun lostWifiClosesTheScreenAndAnswersTheDeviceList() {
        open()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Calls onLost on every network callback the app registered, with a made-up network of id
        // 1.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        idleMainUntil { activity.isFinishing }
        // The finishing screen must set result code 172 exactly.
        assertEquals(172, shadowOf(activity).resultCode)
        assertEquals(string(R.string.case_ui_core_lost_device), ShadowToast.getTextOfLatestToast())
    }
}

@RunWith(RobolectricTestRunner::class)
class ControlActivityHisiTest : ControlActivityTest() {
    /**
     * Safe only because standIn() here returns a HisiStandIn.
     */
    private val hisi get() = cam as HisiStandIn
    override val gateway = API_HOST_IP_HISI
    override fun standIn() = HisiStandIn()
    override val standInRecording get() = hisi.recording
    /**
     * Photos are the files in the "photo" directory; the other directories hold videos.
     */
    override fun photoCount() = hisi.files.count { it.dir == "photo" }
    override val photoMode = "PHOTO"
    override fun cameraMode() = hisi.workMode
    /**
     * Read from the connected case, not built by hand as the Ms URLs are.
     */
    override fun liveUrls() = listOf(CaseManager.getActiveCase().getVideoPreviewUrl())

    @Test
    fun withoutACardTheStateShowsItAndRecordIsRefused() {
        // Both are set before the screen opens, so its first read already shows no card and no
        // recording. The Hisi camera answers "start" with an error code when sdStatus is not 1.
        hisi.sdStatus = 0
        hisi.recording = false
        openWithRecording(false)
        assertEquals(string(R.string.control_sdcard_out), text(R.id.viewSdcardState))
        click(R.id.viewShutter)
        val refused = string(R.string.control_shutter_refused, string(R.string.control_record))
        idleMainUntil { text(R.id.viewShutterResult) == refused }
        assertEquals(string(R.string.control_not_recording), text(R.id.viewRecordState))
        // The refused command left the camera's recording flag unchanged.
        assertFalse(hisi.recording)
    }

    @Test
    fun theScreenRegistersWithTheCameraWhileShown() {
        open()
        // bound is set by the camera's "client" CGI with operation register and cleared by
        // unregister, so the two waits check both ends of the screen's life.
        idleMainUntil { hisi.bound }
        leaveScreen()
        idleMainUntil { !hisi.bound }
    }

    @Test
    fun albumAndSettingsOpenAndOneCameraHasNoSwitch() {
        open()
        // A one-camera Hisi case hides the switch button.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.viewSwitchCamera).visibility)
        click(R.id.viewAlbum)
        // nextStartedActivity removes the activity it returns from the queue, so the check after
        // the settings click sees only SettingActivity.
        assertEquals(CameraAlbumActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        click(R.id.viewSetting)
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}

@RunWith(RobolectricTestRunner::class)
class ControlActivityMsTest : ControlActivityTest() {
    /**
     * Safe only because standIn() here returns an MsStandIn.
     */
    private val ms get() = cam as MsStandIn
    override val gateway = API_HOST_IP_MS
    override fun standIn() = MsStandIn()
    override val standInRecording get() = ms.recording
    /**
     * Counts every .JPG path on the card, whatever its directory.
     */
    override fun photoCount() = ms.files.keys.count { it.endsWith(".JPG") }
    override val photoMode = "Photo"
    /**
     * The camera keeps its mode in the Camera.Menu.UIMode entry of its settings map.
     */
    override fun cameraMode() = ms.values["Camera.Menu.UIMode"]
    /**
     * Front, then rear; the same URLs the camera gives for FrontCam and RearCam, on its own HTTP
     * port.
     */
    override fun liveUrls() = listOf("av4", "av5").map { "rtsp://127.0.0.1:${cam.httpPort}/liveRTSP/$it" }

    @Test
    fun aNewUserComesFromTheLauncherRecordsAndReturnsToTheDeviceList() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // HomeActivity is started with the exact intent the launcher queued.
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        val navigation = Navigation.findNavController(home, R.id.content_nav_host_fragment)
        // The page now shown in the nav host, read afresh on each call because navigation replaces
        // it.
        val page = { (home.supportFragmentManager.findFragmentById(R.id.content_nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!! }
        idleMainUntil { navigation.currentDestination?.id == R.id.guidePageFragment }
        val guide = page()
        // The guide shows the pages tagged f0 and f1; each must have its view before its Next
        // button can be clicked.
        for (tag in listOf("f0", "f1")) {
            idleMainUntil { guide.childFragmentManager.findFragmentByTag(tag)?.view != null }
            guide.childFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<View>(R.id.viewNext).performClick()
        }
        idleMainUntil { page().view?.findViewById<View>(R.id.viewActionAdd) != null }
        // Granted before the add button is tapped; that tap is what starts the control screen in
        // this test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Clears earlier starts so the peek below can find only the one from the add button.
        shadowOf(home).clearNextStartedActivities()
        page().requireView().findViewById<View>(R.id.viewActionAdd).performClick()
        // Waits until something is started for a result, which the next lines check is
        // ControlActivity.
        idleMainUntil { shadowOf(home).peekNextStartedActivityForResult() != null }
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(ControlActivity::class.java.name, started.intent.component!!.className)

        // Opens the control screen with HomeFragment's own intent, so the result goes back as a
        // real user's would.
        openWithRecording(false, started.intent)
        click(R.id.viewShutter)
        idleMainUntil { ms.recording }
        // Back must finish the screen at once; its result code is then handed to HomeActivity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        shadowOf(home).receiveResult(started.intent, shadowOf(activity).resultCode, null)
        // The result must bring the navigation to the device list.
        idleMainUntil { navigation.currentDestination?.id == R.id.deviceListFragment }
    }

    @Test
    fun switchCameraPlaysTheRearCamera() {
        open()
        // Only the front stream plays at first.
        idleMainUntil { played.size == 1 }
        click(R.id.viewSwitchCamera)
        idleMainUntil { played.size == 2 }
        // The switch reached the camera as setcamid with Rear.
        assertEquals("Rear", ms.cameraId)
        // Both URLs were played, front first and then rear.
        assertEquals(liveUrls(), played.toList())
    }

    @Test
    fun pushedCardEventShowsAndThenCaptureIsRefused() {
        openWithRecording(false)
        assertEquals(string(R.string.control_sdcard_in), text(R.id.viewSdcardState))
        // The camera's push only reaches the app once an event client is connected, so the test
        // waits for one.
        idleMainUntil { ms.eventClients > 0 }
        toPhotoMode()
        // Sets the card entry to NO_CARD and pushes the plug-out event line.
        ms.plugSdCard(false)
        idleMainUntil { text(R.id.viewSdcardState) == string(R.string.control_sdcard_out) }
        val photos = photoCount()
        click(R.id.viewShutter)
        idleMainUntil { text(R.id.viewShutterResult) == string(R.string.control_shutter_refused, string(R.string.control_capture)) }
        // The refused capture added no photo.
        assertEquals(photos, photoCount())
    }

    @Test
    fun refusedWorkModeIsShownAndTheModeStays() {
        openWithRecording(false)
        // The camera only sets menu entries it already holds, so removing this one makes the mode
        // change fail.
        ms.values.remove("Camera.Menu.UIMode")
        toPhotoMode { text(R.id.viewShutterResult) == string(R.string.control_shutter_refused, string(R.string.control_work_mode)) }
        // The label keeps showing video after the refusal.
        assertEquals(string(R.string.control_mode_video), text(R.id.viewWorkMode))
    }

    @Test
    fun heartbeatReachesTheCameraOnlyWhileShown() {
        open()
        // Each "Playback" set to "heartbeat" adds one to heartbeats.
        idleMainUntil { ms.heartbeats > 0 }
        leaveScreen()
        // Real time passes here, not looper time. The first second lets a beat already on its way
        // arrive before the count is read.
        Thread.sleep(1000)
        val beats = ms.heartbeats
        Thread.sleep(5500)
        // No beat may arrive in the following 5.5 seconds.
        assertEquals(beats, ms.heartbeats)
    }
}
