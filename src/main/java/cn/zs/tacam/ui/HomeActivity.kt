/*
 * Hosts the drawer and navigation graph of the main screen and handles the storage permission
 * needed to open the local album. onCreate picks the first destination: the device list when
 * hasStartAppFirst() is false and a saved device list exists, otherwise the home screen. The
 * drawer's local-file item asks for storage through RxPermissions, and onPermissionResult handles
 * each answer: a grant opens LocalCameraAlbumActivity, a denial with rationale shows a dialog that
 * asks again, and a denial without rationale shows a dialog that leads to the system settings page
 * for this app. A result for request code 172 brings the device list back to the top.
 */
package cn.zs.tacam.ui

import androidx.appcompat.app.AlertDialog
import app.album.viewmodel.HomeViewModel
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.orhanobut.hawk.Hawk
import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.Navigation
import cn.zs.tacam.App
import cn.zs.tacam.R
import cn.zs.tacam.ui.camera.album.LocalCameraAlbumActivity
import cn.zs.tacam.ui.setting.SettingActivity

class HomeActivity : BaseActivity() {
    override fun shouldShowDrawer(): Boolean {
        return true
    }

    private lateinit var navController: NavController
    /**
     * Created in onCreate before any click handler can call requestPermissions.
     */
    private lateinit var rxPermissions: RxPermissions

    override fun onReady() {
        //do nothing
    }

    @SuppressLint("CheckResult")
    private fun requestPermissions(permissions: Array<String>) {
        // requestEach emits one Permission per requested name, and each is passed on together with
        // the full array that was asked for.
        rxPermissions
            .requestEach(*permissions)
            .subscribe { permission -> onPermissionResult(permissions, this, permission) }
    }

    /**
     * Opens the system details page for this package, where the user can grant permissions by
     * hand.
     */
    private fun openAppSettings() {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", packageName, null)
        this@HomeActivity.startActivity(intent)
    }

    fun openDrawer() {
        findViewById<DrawerLayout>(R.id.viewDrawerLayout)
            .openDrawer(Gravity.START)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // For 172 the back stack is popped down to the device list, keeping it; if it is not on
        // the stack, popBackStack returns false and it is pushed instead.
        when (requestCode) {
            172 -> {
                if (!navController.popBackStack(R.id.deviceListFragment, false)) {
                    navController.navigate(R.id.deviceListFragment)
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is already
        // closed.
        if (findViewById<DrawerLayout>(R.id.viewDrawerLayout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.viewDrawerLayout).closeDrawer(GravityCompat.START)
        } else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rxPermissions = RxPermissions(this)

        setContentView(R.layout.activity_home)
        navController = Navigation.findNavController(this, R.id.content_nav_host_fragment)

        // Read with an empty list as default, so a missing key behaves like no saved devices.
        val devices = Hawk.get(HomeViewModel.DEVICE_LIST, arrayListOf<String>())
        // Example: a saved list with one entry and hasStartAppFirst() false opens the device list;
        // an empty list opens the home screen whatever the flag says.
        if (App.sInstance.hasStartAppFirst().not() && devices.isNotEmpty()) {
            Log.d("123->", "start HomeActivity")
            navController.navigate(R.id.deviceListFragment)
        } else {
            Log.d("123->", "start HomeActivity")
            navController.navigate(R.id.homeFragment)
        }

        // The handlers live in the companion object and get this activity passed in explicitly.
        findViewById<TextView>(R.id.viewLocalFile).setOnClickListener { view -> onLocalFileClicked(this, view) }
        findViewById<TextView>(R.id.viewSetting).setOnClickListener { view -> onSettingClicked(this, view) }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is checked: if it is denied, the settings page opens at once; an
        // empty array does nothing.
        if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            openAppSettings()
        }
    }

    /**
     * Dialog and click handlers that receive the activity as an argument instead of capturing it.
     */
    companion object {
        private fun onCancelClicked(dialog: DialogInterface, i: Int) {
            dialog.dismiss()
        }

        private fun onOpenSettingsClicked(
            activity: HomeActivity,
            dialog: DialogInterface,
            i: Int
        ) {
            dialog.dismiss()
            activity.openAppSettings()
        }

        private fun onRationaleCancel(dialog: DialogInterface, i: Int) {
            dialog.dismiss()
        }

        private fun onRetryPermission(
            activity: HomeActivity,
            permissions: Array<String>,
            dialog: DialogInterface,
            i: Int
        ) {
            dialog.dismiss()
            // Asks for the same array again, so the answer comes back through onPermissionResult;
            // the user can keep getting the rationale dialog as long as they deny it with
            // rationale.
            activity.requestPermissions(permissions)
        }

        @JvmStatic
        private fun onLocalFileClicked(activity: HomeActivity, view: View) {
            activity.findViewById<DrawerLayout>(R.id.viewDrawerLayout).closeDrawer(GravityCompat.START)
            activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }

        @JvmStatic
        private fun onSettingClicked(activity: HomeActivity, view: View) {
            activity.findViewById<DrawerLayout>(R.id.viewDrawerLayout).closeDrawer(GravityCompat.START)
            activity.startActivity(Intent(activity, SettingActivity::class.java))
        }

        /**
         * Branches on the answer: granted, denied while the system would still show a rationale,
         * or denied without one.
         */
        private fun onPermissionResult(
            permissions: Array<String>,
            activity: HomeActivity,
            permission: Permission
        ) {
            // The album opens only when the first requested permission is storage, whatever
            // permission.name names.
            if (permission.granted) {
                if (permissions.first() == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    activity.startActivity(
                        Intent(
                            activity,
                            LocalCameraAlbumActivity::class.java
                        )
                    )
                }
            } else if (permission.shouldShowRequestPermissionRationale) {
                // Rationale case: agreeing asks for the same permissions again through
                // onRetryPermission.
                AlertDialog.Builder(activity).apply {
                    setTitle(R.string.be_careful)
                    // The storage text is used only when permission.name is the storage permission;
                    // any other name gets the generic text.
                    val tip =
                        if (permission.name == Manifest.permission.WRITE_EXTERNAL_STORAGE) activity.resources.getString(
                            R.string.storage_permission
                        ) else activity.resources.getString(
                            R.string.permission
                        )
                    // The message is the three strings joined directly with no separator, with the
                    // storage or generic text in the middle.
                    setMessage("${activity.resources.getString(R.string.please_open)}${tip}${activity.resources.getString(R.string.without_permission_no_work)}")
                    setPositiveButton(R.string.agree) { dialog, i ->
                        onRetryPermission(
                            activity,
                            permissions,
                            dialog,
                            i
                        )
                    }
                    setNegativeButton(
                        R.string.cancel
                    ) { dialog, i -> onRationaleCancel(dialog, i) }
                }.show()
            } else {
                // No-rationale case: the message is the same, but agreeing opens the app's
                // settings page instead of asking again, since the request would not be shown.
                AlertDialog.Builder(activity).apply {
                    setTitle(R.string.be_careful)
                    val tip =
                        if (permission.name == Manifest.permission.WRITE_EXTERNAL_STORAGE) activity.resources.getString(
                            R.string.storage_permission
                        ) else activity.resources.getString(
                            R.string.permission
                        )
                    setMessage("${activity.resources.getString(R.string.please_open)}${tip}${activity.resources.getString(R.string.without_permission_no_work)}")
                    setPositiveButton(R.string.agree) { dialog, i ->
                        onOpenSettingsClicked(
                            activity,
                            dialog,
                            i
                        )
                    }
                    setNegativeButton(
                        R.string.cancel
                    ) { dialog, i -> onCancelClicked(dialog, i) }
                }.show()
            }
        }
    }
}
