/*
 * Shows the app version name, the firmware version of the case that CaseManager reports as active,
 * and a privacy-policy entry that opens PermissionActivity when tapped.
 */
package cn.zs.tacam.ui.camera

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import cn.zs.caeuicore.startActivity
import cn.zs.tacam.R
import cn.zs.tacam.ui.BaseActivity
import cn.zs.tacam.ui.setting.PermissionActivity
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.getAppVersionName

/**
 *
 * @FileName:
 *          cn.zs.tacam.ui.camera.AboutActivity
 */
class AboutActivity : BaseActivity() {
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val appVersionName = getAppVersionName(this)
        findViewById<TextView>(R.id.viewTextAppVersionCode).apply {
            // Both version fields get a "V" prefix, so an app version name of 1.2.0 displays as
            // V1.2.0.
            text = "V$appVersionName"
        }
        findViewById<TextView>(R.id.viewTextDeviceVersionCode).apply {
            // The firmware version is read once from the active case when the screen is created
            // and is not refreshed afterwards.
            text = "V${CaseManager.getActiveCase().getFwVersion()}"
        }

        findViewById<TextView>(R.id.viewPrivacyPolicy).apply {
            setOnClickListener {
                openPermissionPage(this@AboutActivity, it)
            }
        }
    }

    companion object {
        private fun openPermissionPage(activity: AboutActivity, view: View) {
            activity.startActivity(PermissionActivity::class.java)
        }
    }
}
