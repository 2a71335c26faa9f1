/*
 * Walks LauncherActivity's consent dialog, the first-run guide, adding a HisiStandIn camera behind
 * the location permission, the device list, denied permissions, and the drawer's local files and
 * about pages. answerPermission plays the platform's permission screen by finding the
 * REQUEST_PERMISSIONS activity started for a result and sending its result back. The started and
 * startedForResult helpers read the shadow's queues, skipping or picking those screens. Most steps
 * click and then idle the main looper, so fragment and navigation changes land before the
 * assertion. tearDown stops any camera and clears the camera.host property.
 */
package cn.zs.tacam.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.album.viewmodel.HomeViewModel
import app.allelin.API_HOST_IP_HISI
import camera.HisiStandIn
import cn.zs.tacam.App
import cn.zs.tacam.R
import cn.zs.tacam.ui.camera.AboutActivity
import cn.zs.tacam.ui.camera.ControlActivity
import cn.zs.tacam.ui.camera.album.LocalCameraAlbumActivity
import cn.zs.tacam.ui.guide.GuidePageFragment
import cn.zs.tacam.ui.home.DeviceBean
import cn.zs.tacam.ui.home.DeviceListFragment
import cn.zs.tacam.ui.home.HomeFragment
import cn.zs.tacam.ui.setting.PermissionActivity
import com.orhanobut.hawk.Hawk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import testing.idleMainUntil
import testing.joinWifi

@RunWith(RobolectricTestRunner::class)
class HomeFlowTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by the test that adds a camera; null in the others.
     */
    private var camera: HisiStandIn? = null

    @After
    fun tearDown() {
        camera?.stop()
        // The stopped-camera test sets this property itself after stop, so clearing it keeps that
        // address from reaching later tests.
        System.clearProperty("camera.host")
    }

    /**
     * Runs the tasks already due on the main looper once; unlike idleMainUntil, it does not wait
     * for a condition.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * The consent dialog appears after setup; idle lets it show before a test reads latestDialog.
     */
    private fun launcher() = Robolectric.buildActivity(LauncherActivity::class.java).setup().get().also { idle() }

    /** Home as a returning user opens it (the guide already seen). */
    private fun home(): HomeActivity {
        // With the start-first flag false, home opens without sending the user to the guide.
        App.sInstance.setStartAppFirst(false)
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { idle() }
    }

    /**
     * Null while no destination is set yet, so polling on it is safe before navigation starts.
     */
    private fun destination(home: HomeActivity) =
        Navigation.findNavController(home, R.id.content_nav_host_fragment).currentDestination?.id

    /**
     * primaryNavigationFragment is the page the nav host shows now; the !! fails if none is set
     * yet.
     */
    private fun page(home: HomeActivity): Fragment =
        (home.supportFragmentManager.findFragmentById(R.id.content_nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    private fun click(home: HomeActivity, id: Int) {
        page(home).requireView().findViewById<View>(id).performClick()
        idle()
    }

    /** Answers the platform's permission screen that the activity opened last, as the user would. */
    private fun answerPermission(activity: Activity, grant: Boolean, rationale: Boolean = false) {
        // The names come from the last permission request the activity made, so only the last
        // request is answered.
        val names = shadowOf(activity).lastRequestedPermission.requestedPermissions
        // The rationale flag decides the app's next dialog: true leads to explain-and-ask-again,
        // false to the app's settings page.
        names.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, rationale) }
        // Granting in the shadow app as well keeps a later permission check in line with the
        // result sent back.
        if (grant) shadowOf(app).grantPermissions(*names)
        // The platform's permission screen is started for a result with action
        // REQUEST_PERMISSIONS; its intent routes the result back to the request code that asked.
        val screen = startedForResult(activity, permissionScreen = true)!!.intent
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // These extras carry the platform's permission result; for example, two names and grant
        // false give a result array of two PERMISSION_DENIED values.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        idle()
    }

    /** The next screen started for a result: the platform's permission screen, or else any other. */
    private fun startedForResult(activity: Activity, permissionScreen: Boolean = false) =
        generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .firstOrNull { it.requestCode >= 0 && (it.intent.action == REQUEST_PERMISSIONS) == permissionScreen }

    /** The next screen the activity started, past the platform's permission screens. */
    private fun started(activity: Activity): Intent =
        generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action != REQUEST_PERMISSIONS }

    private companion object {
        /**
         * Action of the platform's permission screen; the helpers use it to tell those screens
         * apart from the app's own.
         */
        const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
    }

    @Test
    fun newUserAcceptsWalksTheGuideAddsTheCameraAndDeletesIt() {
        val launcher = launcher()
        // Accepting the consent dialog stores the acceptance and hands over to home.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(launcher.isFinishing)
        assertTrue(App.sInstance.hasAcceptAppFirst())
        // nextStartedActivity takes the home intent off the queue, so home can be built from the
        // same intent.
        val homeIntent = shadowOf(launcher).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, homeIntent.component!!.className)

        // First start: home sends the user to the guide; Next twice walks both pages and closes it.
        val screen = Robolectric.buildActivity(HomeActivity::class.java, homeIntent).setup()
        var home = screen.get()
        // Home navigates to the guide only after the looper runs.
        idleMainUntil { destination(home) == R.id.guidePageFragment }
        // "f0" and "f1" are the tags of the guide's two pages in its child fragment manager.
        for (tag in listOf("f0", "f1")) {
            // The guide's pages come back when the screen is re-created between them (a rotation);
            // home opens on top of it, as on every start, and Back returns to the guide.
            if (tag == "f1") {
                home = screen.recreate().get()
                idle()
                home.onBackPressed()
                idleMainUntil { page(home) is GuidePageFragment }
            }
            val guide = page(home) as GuidePageFragment
            // Waits for the tagged page's view before tapping its Next.
            idleMainUntil { guide.childFragmentManager.findFragmentByTag(tag)?.view != null }
            guide.childFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<View>(R.id.viewNext).performClick()
        }
        idleMainUntil { page(home) is HomeFragment && page(home).view != null }
        // Finishing the guide clears the start-first flag, so the next start goes straight home.
        assertFalse(App.sInstance.hasStartAppFirst())

        // The phone is on the stand-in camera's Wi-Fi; the user grants location when asked.
        camera = HisiStandIn().apply { start() }
        joinWifi(API_HOST_IP_HISI)
        // The first tap only asks for location; once it is granted, the second tap starts the
        // connection.
        click(home, R.id.viewActionAdd)
        answerPermission(home, grant = true)
        click(home, R.id.viewActionAdd)
        var control: ShadowActivity.IntentForResult? = null
        // nextStartedActivityForResult removes each entry it returns, so control keeps the first
        // match; without the elvis, a later poll would overwrite it with null.
        idleMainUntil { control = control ?: startedForResult(home); control != null }
        assertEquals(ControlActivity::class.java.name, control!!.intent.component!!.className)
        assertEquals(172, control!!.requestCode)
        // Hawk holds the remembered devices; exactly one entry with the gateway's address and
        // hasConnected shows the add was saved.
        val remembered = Hawk.get<List<DeviceBean>>(HomeViewModel.DEVICE_LIST)
        assertEquals(1, remembered.size)
        assertEquals(API_HOST_IP_HISI, remembered[0].address)
        assertTrue(remembered[0].hasConnected)

        // Back from the control screen the device list shows the camera; delete forgets it.
        shadowOf(home).receiveResult(control!!.intent, Activity.RESULT_OK, null)
        idleMainUntil { page(home) is DeviceListFragment && page(home).view != null }
        val list = page(home).requireView().findViewById<RecyclerView>(R.id.viewDeviceList)
        // Waits until row 0 is bound before reading its views.
        idleMainUntil { list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(remembered[0].deviceName, row.findViewById<TextView>(R.id.viewDeviceName).text.toString())
        // Tapping the device image starts the control screen again for a result.
        row.findViewById<View>(R.id.viewDeviceImage).performClick()
        var reopened: ShadowActivity.IntentForResult? = null
        idleMainUntil { reopened = reopened ?: startedForResult(home); reopened != null }
        assertEquals(ControlActivity::class.java.name, reopened!!.intent.component!!.className)
        row.findViewById<View>(R.id.viewDelete).performClick()
        idle()
        // Delete must empty both the adapter and the stored list.
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(Hawk.get<List<DeviceBean>>(HomeViewModel.DEVICE_LIST).isEmpty())
    }

    @Test
    fun decliningClosesTheAppAndAsksAgainNextTime() {
        val launcher = launcher()
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(launcher.isFinishing)
        assertFalse(App.sInstance.hasAcceptAppFirst())
        // Null means nothing was started after the decline, so home never opened.
        assertEquals(null, shadowOf(launcher).nextStartedActivity)
    }

    @Test
    fun bothKeywordsOpenThePrivacyPage() {
        val launcher = launcher()
        val text = latestDialog().findViewById<TextView>(R.id.tvMessage)!!
        // Both keywords in the message are ClickableSpans; exactly two are expected.
        val spans = (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java)
        assertEquals(2, spans.size)
        spans.forEach { it.onClick(text) }
        // Each span click queued one PermissionActivity start; the two reads take them in order.
        repeat(2) {
            assertEquals(PermissionActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        }
        val privacy = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        val toolbar = privacy.findViewById<Toolbar>(R.id.viewToolbar)
        assertEquals(privacy.getString(R.string.text_privacy_policy), toolbar.title.toString())
        assertEquals(privacy.getString(R.string.text_privacy_content),
            privacy.findViewById<TextView>(R.id.viewPrivacyText).text.toString())
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(privacy.isFinishing)
    }

    @Test
    fun withoutACameraWifiTheWifiDialogShows() {
        // Location is granted up front, so the tap goes straight to the Wi-Fi check without a
        // permission screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A gateway other than API_HOST_IP_HISI, so no case matches the joined Wi-Fi.
        joinWifi("10.0.0.1")
        val home = home()
        click(home, R.id.viewActionAdd)
        assertEquals(app.getString(cn.zs.caeuicore.R.string.case_ui_core_check_wifi), message(latestDialog()))
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // started skips any permission screens and returns the Wi-Fi settings intent.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started(home).action)
    }

    @Test
    fun withTheStandInStoppedTheFailureDialogShows() {
        // The started HisiStandIn sets camera.host; its address is read, the camera stopped, and
        // the property set back, so the app dials an address nothing answers.
        val stopped = HisiStandIn().apply { start() }
        val address = System.getProperty("camera.host")
        stopped.stop()
        System.setProperty("camera.host", address)
        joinWifi(API_HOST_IP_HISI)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val home = home()
        click(home, R.id.viewActionAdd)
        // The connect attempt fails some time after the tap, so this waits for an AlertDialog that
        // has a message view.
        idleMainUntil {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message) != null
        }
        assertEquals(app.getString(R.string.case_ui_core_connection_failed), message(latestDialog()))
        // A failed connect starts no control screen and saves nothing; the Hawk default covers a
        // missing key.
        assertEquals(null, startedForResult(home))
        assertTrue(Hawk.get(HomeViewModel.DEVICE_LIST, arrayListOf<DeviceBean>()).isEmpty())
    }

    @Test
    fun deniedLocationExplainsAndAsksAgainOrSendsToAppSettings() {
        val home = home()
        click(home, R.id.viewActionAdd)
        // Denied with rationale true: the app explains and offers to ask again.
        answerPermission(home, grant = false, rationale = true)
        var dialog = latestDialog()
        assertTrue(message(dialog).contains(app.getString(R.string.location_permission)))
        val firstRequest = shadowOf(home).lastRequestedPermission
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // A new request object after agreeing shows the app asked for the permission once more.
        assertTrue(firstRequest !== shadowOf(home).lastRequestedPermission)

        // Denied for good: agree leads to the app's settings page.
        answerPermission(home, grant = false, rationale = false)
        dialog = latestDialog()
        assertTrue(message(dialog).contains(app.getString(R.string.location_permission)))
        // Clearing the queue leaves only what the agree button starts for started to read.
        shadowOf(home).clearNextStartedActivities()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(home).action)
        // The settings page is started without a result request, so nothing waits for one.
        assertEquals(null, startedForResult(home))
    }

    @Test
    fun drawerLocalFilesNeedsStorageAndAboutOpens() {
        val home = home()
        home.findViewById<View>(R.id.viewLocalFile).performClick()
        idle()
        // Storage is denied with rationale true, so the explanation dialog names the storage
        // permission.
        answerPermission(home, grant = false, rationale = true)
        assertTrue(message(latestDialog()).contains(app.getString(R.string.storage_permission)))
        // Queued screens from the denied attempt are cleared, so started reads only the granted
        // attempt.
        shadowOf(home).clearNextStartedActivities()
        home.findViewById<View>(R.id.viewLocalFile).performClick()
        idle()
        // Once granted, the same drawer tap opens LocalCameraAlbumActivity.
        answerPermission(home, grant = true)
        assertEquals(LocalCameraAlbumActivity::class.java.name, started(home).component!!.className)

        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        idle()
        assertEquals("V1.0.1", about.findViewById<TextView>(R.id.viewTextAppVersionCode).text.toString())
        assertEquals("1.0.1.20230307", about.findViewById<TextView>(R.id.viewVersion).text.toString())
        // The about page's privacy entry starts PermissionActivity.
        about.findViewById<View>(R.id.viewPrivacyPolicy).performClick()
        assertEquals(PermissionActivity::class.java.name, started(about).component!!.className)
    }
}
