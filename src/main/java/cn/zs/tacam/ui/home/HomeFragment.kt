/*
 * A home screen fragment that the HomeViewModel drives through its Callback interface. The view
 * model's calls open the device control or settings screens, show a connection-failure message,
 * toggle a loading dialog or navigate to the guide page. initViewModel creates rxPermissions and
 * the view model and registers the fragment as its callback before wiring the click listeners;
 * both lateinit fields must be set before any click is handled. The add button passes to the view
 * model only once fine location is granted; otherwise requestPermissions asks for it and handles a
 * denial with one of two dialogs.
 */
package cn.zs.tacam.ui.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.navigation.Navigation

import app.ui.image.base.BaseFragment
import app.album.viewmodel.HomeViewModel
import app.ui.image.dialog.LoadingDialog

import com.tbruyelle.rxpermissions2.RxPermissions

import cn.zs.caeuicore.showWifiSettingsDialog
import cn.zs.tacam.R
import cn.zs.tacam.ui.HomeActivity
import cn.zs.tacam.ui.camera.ControlActivity
import cn.zs.tacam.ui.camera.album.LocalCameraAlbumActivity
import cn.zs.tacam.ui.setting.SettingActivity

import m.mifan.acase.core.viewmodel.getViewModel

import m.mifan.acase.core.DeviceInfo

import java.util.ArrayList

class HomeFragment : BaseFragment(), HomeViewModel.Callback {

    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * Built on the first onShowLoading call, so that call must come while the fragment is
     * attached; NONE mode skips locking and relies on access from one thread.
     */
    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(requireContext())
    }

    private lateinit var rxPermissions: RxPermissions
    /**
     * Looked up through requireView on every read, so reading it before the view exists or after
     * it is destroyed throws.
     */
    private val viewActionAdd: View get() = requireView().findViewById(R.id.viewActionAdd)
    private val viewMenu: View get() = requireView().findViewById(R.id.viewMenu)
    private lateinit var viewModel: HomeViewModel

    /**
     * 动态拼接缺失的权限
     *
     * @return 缺失的权限集合
     */
    private val missingPermissions: List<String>
        get() {
            // Recomputed on each read; only fine location is checked, so the list is either empty
            // or holds that single permission.
            val neededPermissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            val needRequest = ArrayList<String>()
            for (permission in neededPermissions) {
                if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    needRequest.add(permission)
                }
            }
            return needRequest
        }

    @SuppressLint("CheckResult")
    private fun requestPermissions(permissionArray: Array<String>) {
        rxPermissions
            .requestEach(*permissionArray)
            .subscribe { permission ->
                if (permission.granted) {
                    // The branch uses the array's first entry, not the emitted permission.name. A
                    // storage-first request opens the local album for each granted result. The
                    // location request from the add button does nothing more once granted, so the
                    // user taps again to reach onAddDeviceClick.
                    when (permissionArray.first()) {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE -> startActivity(
                            Intent(requireContext(), LocalCameraAlbumActivity::class.java)
                        )
                        else -> Unit
                    }
                } else if (permission.shouldShowRequestPermissionRationale) {
                    // A denial that may still be explained means the system prompt can appear
                    // again. Agree re-runs the whole request with the same array, which can repeat
                    // this dialog.
                    AlertDialog.Builder(requireContext()).apply {
                        setTitle(R.string.be_careful)

                        val authority = when (permission.name) {
                            Manifest.permission.ACCESS_FINE_LOCATION -> resources.getString(R.string.location_permission)
                            Manifest.permission.WRITE_EXTERNAL_STORAGE -> resources.getString(R.string.storage_permission)
                            else -> resources.getString(R.string.permission)
                        }

                        // The message joins three strings in order: the prompt, the label for the
                        // denied permission, then the consequence.
                        setMessage(resources.getString(R.string.please_open) + authority + resources.getString(R.string.without_permission_no_work))

                        setPositiveButton(R.string.agree) { di, i ->
                            di.dismiss()

                            requestPermissions(permissionArray)
                        }

                        setNegativeButton(R.string.cancel) { di, i ->
                            di.dismiss()
                        }
                    }.show()
                } else {
                    // A denial with no rationale means the system prompt will not appear again.
                    // Agree sends the user to the app's details page in system settings instead of
                    // asking again.
                    AlertDialog.Builder(requireContext()).apply {
                        setTitle(R.string.be_careful)

                        val authority = when (permission.name) {
                            Manifest.permission.ACCESS_FINE_LOCATION -> resources.getString(R.string.location_permission)
                            Manifest.permission.WRITE_EXTERNAL_STORAGE -> resources.getString(R.string.storage_permission)
                            else -> resources.getString(R.string.permission)
                        }

                        setMessage(resources.getString(R.string.please_open) + authority +  resources.getString(R.string.without_permission_no_work))

                        setPositiveButton(R.string.agree) { di, i ->
                            di.dismiss()

                            // open this app's system settings page
                            val intent = Intent()
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // The action opens the system app details page for the
                            // package set below; FLAG_ACTIVITY_NEW_TASK lets it start as its own
                            // task.
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            // The package-scheme URI names this app, so settings opens this app's
                            // own page.
                            intent.data = Uri.fromParts("package", requireContext().packageName, null)

                            startActivity(intent)
                        }

                        setNegativeButton(R.string.cancel) { di, i ->
                            di.dismiss()
                        }
                    }.show()
                }
            }
    }

    override fun showCoreUi() {
        showWifiSettingsDialog(requireContext())
    }

    override fun onDeviceSelected(info: DeviceInfo) {
        // Started through the host activity with request code 172, so the result goes to that
        // activity's onActivityResult, not to this fragment.
        requireActivity().startActivityForResult(
            Intent(requireContext(), ControlActivity::class.java).apply {
                putExtra("isBackDeviceList", true)
            }, 172
        )
    }

    override fun onDeviceSettings(info: DeviceInfo) {
        startActivity(Intent(requireContext(), SettingActivity::class.java))
    }

    override fun navigateToGuidePage() {
        // The NavController is found from viewActionAdd, so this needs the fragment's view to
        // exist.
        Navigation.findNavController(viewActionAdd).navigate(R.id.guidePageFragment)
    }

    override fun onConnectionFailed() {
        // A new message-only dialog is built on each call.
        AlertDialog.Builder(requireContext()).apply {
            setMessage(R.string.case_ui_core_connection_failed)
        }.show()
    }

    override fun onShowLoading(loading: Boolean) {
        if (loading) {
            loadingDialog.showLoading(true)
        } else {
            loadingDialog.showLoading(false)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.frg_home
    }

    override fun initViewModel() {
        // super runs first, then the fields are set; the listeners below depend on rxPermissions
        // and viewModel already being assigned.
        super.initViewModel()

        rxPermissions = RxPermissions(requireActivity())
        viewModel = getViewModel<HomeViewModel>()
        viewModel.setCallback(this)

        viewActionAdd.setOnClickListener {
            // With location missing, only that permission is requested, and the view model is not
            // called on this tap.
            if (missingPermissions.isNotEmpty()) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                )
            } else {
                // 已经拥有所有权限
                viewModel.onAddDeviceClick()
            }
        }
        viewMenu.setOnClickListener {
            // The drawer opens only when the host is HomeActivity; under any other host the tap is
            // ignored.
            if (requireActivity() is HomeActivity) {
                (requireActivity() as HomeActivity).openDrawer()
            }
        }
    }
}
