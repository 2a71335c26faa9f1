/*
 * Helpers that read the device's Wi-Fi and mobile-data state through Android system services.
 * bindToWifi asks ConnectivityManager for a Wi-Fi network and binds the whole process to it once
 * one is available. The Wi-Fi readers first call wifiIsConnect and then read WifiManager's
 * connection or DHCP info. isDataEnable checks the SIM state before reading the mobile-data
 * switch.
 */
package m.mifan.acase.core

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log

fun bindToWifi(context: Context){
        // Any exception from getting the service or registering the request is swallowed, so the
        // process keeps its default network.
        try{
            //下面是关键代码，
            val connect=context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connect.requestNetwork(NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connect.bindProcessToNetwork(network)//也可以socket连接直接network.bindSocket(socket),以让该socket连接走wifi传输源码
                    }
                    println("===============网络切换到wifi")
                }
            })
        }catch (ex:Exception){
            return
        }

}
@SuppressLint("HardwareIds")
fun getWifiMacAddress(context: Context): String? {
    val wifiIsConnect = wifiIsConnect(context)
    if (!wifiIsConnect) {
        return null
    } else {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        Log.d("123->","wifi=" + wifiInfo.ssid)
        return wifiInfo.macAddress
    }
}


fun getWifiName(context: Context): String? {
    val wifiIsConnect = wifiIsConnect(context)
    if (!wifiIsConnect) {
        return null
    } else {
        var mWifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        var info = mWifiManager.connectionInfo
        Log.d("123->","wifi=" + info.ssid)
        var ssid = info.ssid
        // An empty SSID is looked up by networkId among the configured networks; if several match,
        // the last one wins.
        if(ssid.isEmpty()) {
            var netId = info.networkId
            for (configuration in mWifiManager.configuredNetworks) {
                if (configuration.networkId == netId) {
                    ssid = configuration.SSID
                }
            }
        }
        // Removes the quote characters Android puts around SSIDs, so "Cam" with its quotes becomes
        // Cam.
        return ssid.replace("\"","")
    }
}
@SuppressLint("WifiManagerPotentialLeak")
fun getWifiRouteAddress(context: Context):String? {
    val wifiIsConnect = wifiIsConnect(context)
    if(!wifiIsConnect) {
        return null
    } else {
        var wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifiManager.isWifiEnabled) return null
        val dhcpInfo = wifiManager.dhcpInfo
        var route=dhcpInfo.serverAddress
        // A serverAddress of 0 means no DHCP server address was reported, so the gateway address
        // is used instead.
        if(route==0){
            route=dhcpInfo.gateway
        }

        return intIPToIp(route).trim()
    }
}

private fun intIPToIp(ip:Int):String {
    return "${(ip and 0xff)}.${(ip shr 8)and 0xff}.${(ip shr 16 and 0xff)}.${ip shr 24 and 0xff}"
}

fun isDataEnable(context: Context):Boolean{
    val tel = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    println("====${tel.simState}")
    // With no SIM, data counts as off. From API 26 the public isDataEnabled is read; below that,
    // the getter is reached by reflection.
    return if(tel.simState==TelephonyManager.SIM_STATE_ABSENT){
        false
    } else {
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
            tel.isDataEnabled
        } else {
            isDataEnable21(tel)
        }
    }
}

private fun isDataEnable21(tel: TelephonyManager):Boolean{
    try{
        // Any failure here, such as a missing method or a non-Boolean result, yields false.
        val method=tel::class.java.getMethod("getDataEnabled")
        return method.invoke(tel) as Boolean
    }catch (ex:Exception){
        return false
    }
}

// 始终视为已连接
private fun wifiIsConnect(context: Context): Boolean {
        return true
}
