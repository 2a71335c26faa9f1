/*
 * Serves as an open base class for screens that depend on the device connection. It offers
 * subclasses a lazily built LoadingDialog and closes the screen when WifiObserver reports the
 * connection lost.
 */
package cn.zs.tacam.ui.camera

import android.annotation.SuppressLint
import android.os.Bundle
import app.ui.image.dialog.LoadingDialog
import app.ui.image.showToast
import cn.zs.tacam.R
import cn.zs.tacam.ui.BaseActivity
import m.mifan.acase.core.WifiObserver

/**
 *
 * @FileName:
 *          cn.zs.tacam.ui.camera.CameraActivity
 */
@SuppressLint("Registered")
open class CameraActivity : BaseActivity() {

    /**
     * NONE mode skips synchronisation, so the dialog should be touched only from the main thread.
     */
    protected val loadingDialog: LoadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(this@CameraActivity)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Close this screen once the device connection is lost
        WifiObserver(this, object :
            WifiObserver.Event {
            override fun onLost(lost: Boolean) {
                if (lost) {
                    this@CameraActivity.showToast(R.string.case_ui_core_lost_device)
                }
                // finish runs on every onLost call, while the toast appears only when lost is
                // true.
                finish()
            }

            override fun onConnection(connect: Boolean) {

            }
        })
    }

}
