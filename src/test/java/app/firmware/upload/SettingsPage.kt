package app.firmware.upload

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cn.zs.tacam.R
import cn.zs.tacam.ui.setting.SettingActivity
import m.mifan.acase.core.CaseManager
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.idleMainUntil
import testing.joinWifi

/** Joins the camera's Wi-Fi at gateway and connects the case of its family, as adding a device does. */
fun connectCamera(gateway: String) {
    // Joining the Wi-Fi comes first so that getChip reads the gateway just joined, and the case is
    // set before connecting so connectTo runs on that chip's case.
    joinWifi(gateway)
    CaseManager.setCaseInstance(CaseManager.getChip(gateway))
    // checkNotNull fails the test here, rather than on a later page, when connecting gives null.
    runBlocking { checkNotNull(CaseManager.getActiveCase().connectTo()) }
}

/** The settings page as the user sees it once its rows are there. */
class SettingsPage(val activity: SettingActivity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()) {

    private val list: RecyclerView get() = activity.findViewById(R.id.settingRecyclerView)

    init {
        // Rows appear only after main-looper layout passes. Until at least one is attached, row()
        // would fail with "no row".
        idleMainUntil { list.childCount > 0 }
    }

    /**
     * Only rows attached as children are searched, so a row scrolled out of view is not found.
     */
    fun rowOrNull(title: String): View? = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { it.findViewById<TextView>(R.id.prefTitle).text == title }

    fun row(title: String): View = rowOrNull(title) ?: error("no row $title")

    fun summary(title: String): String = row(title).findViewById<TextView>(R.id.prefSummary).text.toString()

    /** Taps a list row and picks the entry at index. */
    fun choose(title: String, index: Int) {
        row(title).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // index counts from 0 over the dialog's entries.
        dialog.listView.performItemClick(null, index, 0)
    }

    /** Taps a row that asks first, and agrees. */
    fun confirm(title: String) {
        row(title).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** Waits for the change to be done and the list drawn again. */
    fun settle(done: () -> Boolean) {
        // Both must hold: the change reports done and the dialog is gone, or rows are read while
        // the change is still running.
        idleMainUntil { done() && !ShadowDialog.getLatestDialog().isShowing }
        // The list rebinds after the change, so rows read before this layout could show the old
        // summaries.
        idleMainUntil { list.childCount > 0 && !list.isLayoutRequested }
    }

    /** Taps a row that opens a page and starts the page it asked for. */
    fun <T : Activity> open(title: String, type: Class<T>): T {
        row(title).performClick()
        val intent: Intent = shadowOf(activity).nextStartedActivity
        // The message carries the component actually started, so a row that opens the wrong page
        // shows which one.
        check(intent.component?.className == type.name) { "opened ${intent.component}" }
        // The page is built from the very intent it was started with, so it gets the same extras.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun text(id: Int): String = activity.getString(id)
}

