/*
 * A view model that loads the current Wi-Fi name through `case.getWifiInfo` and saves a new name
 * or password through `case.setWifiInfo`, reporting every outcome to a `WifiInfoEvent`.
 * `initEvent` must run before any setter, because `event` is lateinit and every setter touches it
 * first. Each setter checks its input on the caller's thread, then turns loading on. It then calls
 * `setWifiInfo` in a coroutine on `scope`, turns loading off and reports success or a failure
 * message. `Listener` maps these events onto screen-named methods.
 */
package app.wifi.setup

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import cn.zs.tacam.R
import kotlinx.coroutines.launch
import m.mifan.acase.core.WifiInfo
import m.mifan.acase.core.viewmodel.CaseViewModel

class WifiInfoViewModel(
    lifecycleOwner: LifecycleOwner,
    context: Context
) : CaseViewModel(
    lifecycleOwner,
    context
) {

    /**
     * Set only when `getWifiInfo` returns non-null; otherwise it stays null.
     */
    private var wifiInfo: WifiInfo? = null

    /**
     * A 1-character name is rejected and a 2-character name is accepted. A 7-character password is
     * rejected and an 8-character one is accepted.
     */
    val nameMinLength = 2
    val passwordMinLength = 8

    private lateinit var event: WifiInfoEvent

    fun initEvent(event: WifiInfoEvent) {
        this.event = event

        // 加载Wi-Fi信息
        scope.launch {
            // On a null result neither `showWifiName` nor `showWifiInfo` is called, so the screen
            // receives no data.
            case.getWifiInfo()?.let {
                wifiInfo = it
                event.showWifiName(it.name)
                event.showWifiInfo()
            }
        }
    }

    fun setWifiName(name: String) {
        if (name.length < nameMinLength) {
            event.showErrorTip(R.string.tips_wifi_name_nomatch)
            return
        }

        // Loading is switched off as soon as `setWifiInfo` returns, before the result is reported,
        // so it never stays on after either outcome.
        event.onShowLoading(true)

        scope.launch {
            val result = case.setWifiInfo(name, "")
            event.onShowLoading(false)

            if (result.success) {
                event.onSaveSuccess()
            } else {
                event.onShowMessage(R.string.case_ui_core_operation_failed)
            }
        }
    }

    /**
     * Has the same checks and flow as `setWifiName`, but sends `cmd` as the first argument and
     * `name` as the second.
     */
    fun setWifiNameFor(cmd: String, name: String) {
        if (name.length < nameMinLength) {
            event.showErrorTip(R.string.tips_wifi_name_nomatch)
            return
        }

        event.onShowLoading(true)

        scope.launch {
            val result = case.setWifiInfo(cmd, name)
            event.onShowLoading(false)

            if (result.success) {
                event.onSaveSuccess()
            } else {
                event.onShowMessage(R.string.case_ui_core_operation_failed)
            }
        }
    }

    fun setWifiPassword(password: String, password2: String) {
        if (password.length < passwordMinLength) {
            event.showErrorTip(R.string.tips_wifi_password_nomatch)
            return
        }

        // Length is checked first, so a 5-character pair that also differs reports the length tip,
        // not the mismatch tip.
        if (password != password2) {
            event.showErrorTip(R.string.tips_wifi_password_different)
            return
        }

        event.onShowLoading(true)

        scope.launch {
            val result = case.setWifiInfo("", password)
            event.onShowLoading(false)

            if (result.success) {
                event.onSaveSuccess()
            } else {
                event.onShowMessage(R.string.case_ui_core_operation_failed)
            }
        }
    }

    /**
     * Has the same checks as `setWifiPassword`, but sends `cmd` as the first argument of
     * `setWifiInfo`.
     */
    fun setWifiPasswordFor(cmd: String, password: String, password2: String) {
        if (password.length < passwordMinLength) {
            event.showErrorTip(R.string.tips_wifi_password_nomatch)
            return
        }

        if (password != password2) {
            event.showErrorTip(R.string.tips_wifi_password_different)
            return
        }

        event.onShowLoading(true)

        scope.launch {
            val result = case.setWifiInfo(cmd, password)
            event.onShowLoading(false)

            if (result.success) {
                event.onSaveSuccess()
            } else {
                event.onShowMessage(R.string.case_ui_core_operation_failed)
            }
        }
    }

    interface WifiInfoEvent: CaseViewModel.Event {
        fun showWifiName(name: String)
        fun showWifiInfo()
        fun showErrorTip(msg: Int)
        fun onSaveSuccess()
    }

    /**
     * The screen's names for the same events.
     */
    interface Listener : WifiInfoEvent {
        fun onClose()
        fun enableCompleteButton()
        fun fillName(name: String)
        fun showError(msg: Int)

        /**
         * Each `WifiInfoEvent` method forwards to its screen-named counterpart, so an implementer
         * writes the four abstract methods plus whatever `CaseViewModel.Event` requires.
         */
        override fun showWifiName(name: String) = fillName(name)
        override fun showWifiInfo() = enableCompleteButton()
        override fun showErrorTip(msg: Int) = showError(msg)
        override fun onSaveSuccess() = onClose()
    }

}
