/*
 * Lists saved DeviceBean entries from HomeViewModel.loadDevices in a DeviceListAdapter and writes
 * the adapter's list back to Hawk after each delete. Opening a device runs the view model's
 * add-device flow. That flow answers through the Callback methods, and a selected device leads to
 * ControlActivity.
 */
package cn.zs.tacam.ui.home

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.album.viewmodel.HomeViewModel
import app.player.ui.home.DeviceListAdapter
import app.ui.image.base.BaseFragment
import app.ui.image.dialog.LoadingDialog
import cn.zs.caeuicore.showWifiSettingsDialog
import cn.zs.tacam.R
import cn.zs.tacam.ui.HomeActivity
import cn.zs.tacam.ui.camera.ControlActivity
import com.orhanobut.hawk.Hawk
import m.mifan.acase.core.DeviceInfo
import m.mifan.acase.core.viewmodel.getViewModel

/**
 * The remembered cameras: a tap on one connects the way adding a device does, delete forgets it.
 */
class DeviceListFragment : BaseFragment(), HomeViewModel.Callback {

    interface Presenter {
        fun openDevice(position: Int)
        fun deleteDevice(device: DeviceBean)
    }

    private val loadingDialog by lazy(LazyThreadSafetyMode.NONE) { LoadingDialog(requireContext()) }
    private lateinit var viewModel: HomeViewModel
    private lateinit var adapter: DeviceListAdapter

    private val presenter = object : Presenter {
        override fun openDevice(position: Int) {
            // The position is unused: every row starts the same connect flow as adding a device,
            // and the view model decides which camera connects.
            viewModel.onAddDeviceClick()
        }

        override fun deleteDevice(device: DeviceBean) {
            // Removes every matching entry, then stores a copy of what remains, so the saved list
            // equals the one on screen.
            adapter.removeMatchingDevices(device)
            Hawk.put(HomeViewModel.DEVICE_LIST, ArrayList(adapter.list))
        }
    }

    override fun getLayoutId(): Int = R.layout.frg_device_list

    override fun initViewModel() {
        super.initViewModel()
        viewModel = getViewModel<HomeViewModel>()
        viewModel.setCallback(this)
    }

    override fun initViews() {
        super.initViews()
        // Uses a mutable copy, so deletes change the adapter's list without changing the list that
        // loadDevices returned.
        adapter = DeviceListAdapter(HomeViewModel.loadDevices().toMutableList(), presenter)
        requireView().findViewById<RecyclerView>(R.id.viewDeviceList).also {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        // A new camera is added from the home page.
        requireView().findViewById<View>(R.id.viewActionAdd).setOnClickListener {
            NavHostFragment.findNavController(this).navigate(R.id.homeFragment)
        }
        requireView().findViewById<View>(R.id.viewMenu).setOnClickListener {
            (requireActivity() as? HomeActivity)?.openDrawer()
        }
    }

    override fun showCoreUi() {
        showWifiSettingsDialog(requireContext())
    }

    override fun onDeviceSelected(info: DeviceInfo) {
        // Started from the activity rather than the fragment, so the result goes to HomeActivity;
        // the extra makes ControlActivity set its result code.
        requireActivity().startActivityForResult(
            Intent(requireContext(), ControlActivity::class.java).putExtra("isBackDeviceList", true), 172
        )
    }

    override fun navigateToGuidePage() {
        NavHostFragment.findNavController(this).navigate(R.id.guidePageFragment)
    }

    override fun onConnectionFailed() {
        AlertDialog.Builder(requireContext()).setMessage(R.string.case_ui_core_connection_failed).show()
    }

    override fun onShowLoading(loading: Boolean) {
        loadingDialog.showLoading(loading)
    }
}
