/*
 * Reads five camera menu values and hands each non-empty one to a bound listener. bindEvent stores
 * the listener and then starts the load. The load runs in a coroutine on the inherited scope and
 * reads each value through case.getParameterCurrentValue. Each callback fires only if its value is
 * non-empty.
 */
package app.wifi.setup

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.launch
import m.mifan.acase.core.viewmodel.CaseViewModel

class DeviceInfoViewModel : CaseViewModel {
    /**
     * Only bindEvent assigns this, so any use before binding throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var event: DeviceInfoEvent

    interface DeviceInfoEvent : CaseViewModel.Event {
        fun showLoginInfo(loginInfo: String)
        fun showLoginInfo1(loginInfo: String)
        fun showLoginInfo2(loginInfo: String)
        fun showRunningTime(runningTimeValue: String)
        fun showFwVersion(fwVersion: String)
    }

    constructor(lifecycleOwner: LifecycleOwner, context: Context) : super(lifecycleOwner, context) {

    }

    /**
     * Each id is appended to "Camera.Menu." to form the key; for example, an id of "Ver" reads
     * "Camera.Menu.Ver".
     */
    private fun loadDeviceInfo(
        fwVersionId: String,
        runningTimeId: String,
        loginInfoId: String,
        loginInfo1Id: String,
        loginInfo2Id: String
    ) {
        scope.launch {
            var loginInfo = case.getParameterCurrentValue("Camera.Menu.${loginInfoId}")
            // Underscores become spaces only in the three login values; the firmware version and
            // running time are passed on unchanged.
            loginInfo = loginInfo.replace("_", " ")
            var loginInfo1 = case.getParameterCurrentValue("Camera.Menu.${loginInfo1Id}")
            loginInfo1 = loginInfo1.replace("_", " ")
            var loginInfo2 = case.getParameterCurrentValue("Camera.Menu.${loginInfo2Id}")
            loginInfo2 = loginInfo2.replace("_", " ")
            var fwVersion = case.getParameterCurrentValue("Camera.Menu.${fwVersionId}")
            var runningTime = case.getParameterCurrentValue("Camera.Menu.${runningTimeId}")
            // An empty value skips its callback.
            if (loginInfo.isNotEmpty() && loginInfo != "") event.showLoginInfo(
                loginInfo
            )
            if (loginInfo1.isNotEmpty() && loginInfo1 != "") event.showLoginInfo1(
                loginInfo1
            )
            if (loginInfo2.isNotEmpty() && loginInfo2 != "") event.showLoginInfo2(
                loginInfo2
            )
            if (runningTime.isNotEmpty() && runningTime != "") event.showRunningTime(
                runningTime
            )
            if (fwVersion.isNotEmpty() && fwVersion != "") event.showFwVersion(
                fwVersion
            )
        }
    }

    fun bindEvent(
        event: DeviceInfoEvent,
        versionId: String,
        runningTimeId: String,
        loginInfoId: String,
        loginInfoId1: String,
        loginInfoId2: String
    ) {
        // The listener must be set before loading starts, because the launched coroutine calls it.
        this@DeviceInfoViewModel.event = event
        loadDeviceInfo(versionId, runningTimeId, loginInfoId, loginInfoId1, loginInfoId2)
    }
}
