package start

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.camera.menu.API_HOST_IP_MS
import camera.MsStandIn
import cn.zs.tacam.ui.LauncherActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import testing.idleMainUntil
import testing.joinWifi

/**
 * The README's start (not part of the test suite): the launcher under Robolectric, with the camera
 * stand-in running and the device setting pointing at it; prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val camera = MsStandIn().start()
        joinWifi(API_HOST_IP_MS)
        try {
            val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            // Waits for whichever comes first: a dialog, or the launcher finishing.
            idleMainUntil { ShadowDialog.getLatestDialog() != null || launcher.isFinishing }
            // If the launcher finished without a dialog, its own window is printed.
            val dialog: Dialog? = ShadowDialog.getLatestDialog()
            // Prints null if the camera.host property is unset.
            println("== ${launcher.javaClass.simpleName} (camera stand-in at ${System.getProperty("camera.host")})")
            (dialog?.window?.decorView ?: launcher.window.decorView).printTexts()
        } finally {
            camera.stop()
        }
    }

    private fun View.printTexts() {
        // A hidden view's whole subtree is skipped.
        if (visibility != View.VISIBLE) return
        if (this is TextView && text.isNotBlank()) println(text)
        if (this is ViewGroup) (0 until childCount).forEach { getChildAt(it).printTexts() }
    }
}
