package cn.zs.tacam.ui.home

/**
 * A remembered camera, stored in the Hawk list "deviceList".
 */
data class DeviceBean(
    var deviceName: String = "",
    var address: String = "",
    var macAddress: String = "",
    var hasConnected: Boolean = false
)
