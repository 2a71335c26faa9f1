/*
 * Displays device details. onCreate reads the title, login, running-time and firmware strings from
 * the intent extras, using an empty string when an extra is absent, and hands them to a
 * DeviceInfoViewModel, which reports back through the DeviceInfoEvent callbacks. showFwVersion,
 * showRunningTime and showLoginInfo cache their value in a field before writing the view. This
 * lets onCreate render the summary and running-time lines again once the label strings are loaded.
 */
package cn.zs.tacam.ui.camera

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.wifi.setup.DeviceInfoViewModel
import cn.zs.tacam.R
import cn.zs.tacam.ui.BaseActivity
import m.mifan.ui.widget.SimpleToolbar

class AboutDeviceActivity : BaseActivity(), DeviceInfoViewModel.DeviceInfoEvent {
    private lateinit var viewModel: DeviceInfoViewModel

    var loginInfoStr = ""
    var runningTimeStr = ""
    var  fwVersionStr = ""
    var version = ""
    private var runningTime = ""
    private var thisLogin = ""

    @SuppressLint("SetTextI18n")
    override fun showFwVersion(fwVersion: String) {
        fwVersionStr = fwVersion
        findViewById<TextView>(R.id.viewTextSummary).apply {
            text = "$version: ${this@AboutDeviceActivity.fwVersionStr}"
        }
    }

    @SuppressLint("SetTextI18n")
    override fun showLoginInfo(loginInfo: String) {
        loginInfoStr = loginInfo
        findViewById<TextView>(R.id.viewTextLoginInfo0).apply {
            text = this@AboutDeviceActivity.loginInfoStr
        }
    }

    /**
     * The second and third login lines are written straight to their views, with no cached field
     * and no label.
     */
    override fun showLoginInfo2(loginInfo: String) {
        findViewById<TextView>(R.id.viewTextLoginInfo2).apply {
            text = loginInfo
        }
    }

    override fun showLoginInfo1(loginInfo: String) {
        findViewById<TextView>(R.id.viewTextLoginInfo1).apply {
            text = loginInfo
        }
    }

    @SuppressLint("SetTextI18n")
    override fun showRunningTime(runningTimeValue: String) {
        runningTimeStr = runningTimeValue
        findViewById<TextView>(R.id.viewTextRunningTime).apply {
            text = "$runningTime: ${this@AboutDeviceActivity.runningTimeStr}"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_device)
        val title = intent?.getStringExtra("title") ?: ""
        findViewById<SimpleToolbar>(R.id.viewToolbar).apply {
            setTitle(title)
        }

        var loginInfo0 = intent?.getStringExtra("loginInfo0") ?: ""
        var loginInfo1 = intent?.getStringExtra("loginInfo1") ?: ""
        var loginInfo2 = intent?.getStringExtra("loginInfo2") ?: ""

        var runningTimeExtra = intent?.getStringExtra("runningTime") ?: ""
        var fwVersion = intent?.getStringExtra("fwVersion") ?: ""

        // The view model is built by reflection through its (LifecycleOwner, Context) constructor,
        // with this activity filling both roles.
        viewModel = DeviceInfoViewModel::class.java.getConstructor(
            LifecycleOwner::class.java,
            Context::class.java,
        ).newInstance(
            this,
            this
        )
        // bindEvent runs before the label strings below are loaded, so a callback arriving during
        // it would print an empty label; the rendering after the getString calls repaints both
        // lines with their labels.
        viewModel.bindEvent(this,fwVersion, runningTimeExtra,loginInfo0, loginInfo1, loginInfo2)

        runningTime = getString(R.string.text_device_runntime_duration)
        thisLogin = getString(R.string.text_this_login)
        version = getString(R.string.text_version)

        // Before any callback, fwVersionStr and runningTimeStr are empty, so each line shows only
        // its label followed by a colon.
        val summary = "$version: ${fwVersionStr}"
        findViewById<TextView>(R.id.viewTextSummary).apply {
            text = summary
        }
        findViewById<TextView>(R.id.viewTextRunningTime).apply {
            text = "$runningTime: ${runningTimeStr}"
        }
    }

    /**
     * Messages and loading state from the view model are not shown on this screen.
     */
    override fun onShowMessage(msg: Int) {

    }

    override fun onShowLoading(work: Boolean) {
    }
}
