package app.album.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import cn.zs.tacam.App
import cn.zs.tacam.ui.home.DeviceBean
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.Chip
import m.mifan.acase.core.DeviceInfo
import m.mifan.acase.core.getWifiMacAddress
import m.mifan.acase.core.getWifiName
import m.mifan.acase.core.getWifiRouteAddress
import m.mifan.acase.core.viewmodel.CaseViewModel

/**
 * Home page: on a first start sends the user to the guide; adding a device connects to the camera
 * whose Wi-Fi the phone is on, remembers it under "deviceList" and hands it to the callback.
 */
class HomeViewModel(lifecycleOwner: LifecycleOwner, context: Context) : CaseViewModel(lifecycleOwner, context) {

    /**
     * onDeviceSettings has an empty default, so implementers may skip it.
     */
    interface Callback {
        fun showCoreUi()
        fun onDeviceSelected(info: DeviceInfo)
        fun onDeviceSettings(info: DeviceInfo) {}
        fun navigateToGuidePage()
        fun onConnectionFailed()
        fun onShowLoading(loading: Boolean)
    }

    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
        scope.launch {
            // The guide shows once; the flag is cleared when it is shown.
            if (App.sInstance.hasStartAppFirst()) {
                // The flag is cleared before navigating, so a later setCallback does not show the
                // guide again.
                App.sInstance.setStartAppFirst(false)
                callback.navigateToGuidePage()
            }
        }
    }

    fun onAddDeviceClick() {
        val chip = isConnectionTargetWifi()
        // None means the phone is not on a camera's Wi-Fi; the core UI is shown and no connection
        // is tried.
        if (chip == Chip.None) {
            callback?.showCoreUi()
            return
        }
        scope.launch {
            callback?.onShowLoading(true)
            // The chip's case must be active before connectTo, since case is read after it.
            setActiveCase(chip)
            val info = try {
                // Any exception from connectTo is treated like a null answer: a failed connection.
                withContext(Dispatchers.IO) { case.connectTo() }
            } catch (e: Exception) {
                null
            }
            // Loading is hidden before either outcome is reported.
            callback?.onShowLoading(false)
            if (info == null) {
                callback?.onConnectionFailed()
            } else {
                rememberDevice(info)
                callback?.onDeviceSelected(info)
            }
        }
    }

    /** Puts the camera first in "deviceList" as the connected one, replacing an equal entry. */
    private fun rememberDevice(info: DeviceInfo) {
        // The Wi-Fi name is preferred and the camera's own name used when it is null or empty; a
        // missing address or MAC becomes "".
        val device = DeviceBean(
            getWifiName(context).takeUnless { it.isNullOrEmpty() } ?: info.name,
            getWifiRouteAddress(context) ?: "",
            getWifiMacAddress(context) ?: "",
            true
        )
        // An entry with the same name, address and MAC is dropped, so re-adding a camera leaves no
        // duplicate.
        val devices = ArrayList(loadDevices().filterNot {
            it.deviceName == device.deviceName && it.address == device.address && it.macAddress == device.macAddress
        })
        // Only the newly added entry stays marked as connected.
        devices.forEach { it.hasConnected = false }
        devices.add(0, device)
        Hawk.put(DEVICE_LIST, devices)
    }

    companion object {
        const val DEVICE_LIST = "deviceList"

        /**
         * Gives an empty list when nothing is stored yet.
         */
        fun loadDevices(): List<DeviceBean> = Hawk.get(DEVICE_LIST, arrayListOf<DeviceBean>())
    }
}
