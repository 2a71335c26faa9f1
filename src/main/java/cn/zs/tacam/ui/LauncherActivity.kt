/*
 * Acts as the entry screen that gates first use behind an agreement dialog. onCreate asks
 * App.sInstance whether acceptance is already stored. If it is, onCreate forwards to HomeActivity
 * and finishes; otherwise it shows a dialog whose message carries clickable keyword spans that
 * open PermissionActivity. The companion handlers receive the activity as a parameter, store the
 * user's choice through setAcceptAppFirst and close the launcher either way.
 */
package cn.zs.tacam.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.player.highlightKeywords
import cn.zs.caeuicore.startActivity
import cn.zs.tacam.App
import cn.zs.tacam.R
import cn.zs.tacam.ui.setting.PermissionActivity

/**
 *
 * @FileName:
 *          cn.zs.tacam.ui.LauncherActivity
 */
class LauncherActivity : AppCompatActivity() {

    private val handler: Handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!App.sInstance.hasAcceptAppFirst()) {
            val messageText = getString(R.string.text_message_agreements_permission)
            val messageKey = getString(R.string.text_hint_title)
            val messageUserAgreement = getString(R.string.text_privacy_policy)
            // highlightKeywords receives the full message followed by two keyword and
            // click-handler pairs; each handler is given the tapped View, which the open functions
            // ignore.
            val sb = highlightKeywords(
                messageText,
                messageKey,
                { openUserAgreement(this@LauncherActivity, it) },
                messageUserAgreement,
                { openPrivacyPolicy(this@LauncherActivity, it) }
            )
            AlertDialog.Builder(this@LauncherActivity)
                .setView(
                    layoutInflater.inflate(
                        R.layout.frg_dialog_agreemwnta_permission, null, false
                    ).apply {
                        this.findViewById<TextView>(R.id.tvMessage).apply {
                            // A transparent highlight colour keeps a tapped span from showing a
                            // coloured press background.
                            setHighlightColor(
                                this@LauncherActivity.getResources().getColor(
                                    android.R.color.transparent
                                )
                            )
                            // LinkMovementMethod makes the TextView pass touches to the clickable
                            // spans; without it the highlighted keywords would not react to taps.
                            movementMethod = LinkMovementMethod.getInstance()
                            text = sb
                        }
                    })
                .setPositiveButton(R.string.text_i_agree) { di, i ->
                    onAgreeClicked(this@LauncherActivity, di, i)
                }
                .setNegativeButton(android.R.string.cancel) { di, i ->
                    onRejectClicked(this@LauncherActivity, di, i)
                }.show()

        } else {
            // Finishing right after the start keeps the launcher out of the back stack, so Back
            // from HomeActivity does not return here.
            startActivity(HomeActivity::class.java)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops anything still queued on the main-looper handler so nothing runs against the
        // destroyed activity.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {

        private fun openUserAgreement(activity: LauncherActivity, view: View) {
            activity.startActivity(Intent(activity, PermissionActivity::class.java))
        }

        /**
         * Both links lead to the same PermissionActivity screen.
         */
        private fun openPrivacyPolicy(activity: LauncherActivity, view: View) {
            activity.startActivity(Intent(activity, PermissionActivity::class.java))
        }

        private fun onAgreeClicked(
            activity: LauncherActivity,
            di: DialogInterface,
            i: Int
        ) {
            // Acceptance is stored before navigating; onCreate checks it through hasAcceptAppFirst
            // on later launches.
            App.sInstance.setAcceptAppFirst(true)
            activity.startActivity(HomeActivity::class.java)
            activity.finish()
        }

        private fun onRejectClicked(
            activity: LauncherActivity,
            di: DialogInterface,
            i: Int
        ) {
            // Refusal records false and closes the launcher without starting HomeActivity.
            App.sInstance.setAcceptAppFirst(false)
            activity.finish()
        }
    }
}
