/*
 * Lets the user set a camera's Wi-Fi name or password. The launch helpers pass a mode flag, an
 * optional toolbar title and an optional cmd as intent extras. onCreate reads those extras, shows
 * either the name field or the two password fields, and creates a WifiInfoViewModel. The complete
 * button sends the visible input to one of four view-model setters. The view model answers through
 * the Listener callbacks, which show loading, toasts or field errors, fill in the name, or close
 * the screen.
 */
package cn.zs.tacam.ui.camera

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.ui.image.showToast
import app.wifi.setup.WifiInfoViewModel
import cn.zs.tacam.R
import m.mifan.ui.widget.PressTextView
import m.mifan.ui.widget.SimpleToolbar
import m.mifan.ui.widget.TextInputView

class WifiInfoActivity : CameraActivity(), WifiInfoViewModel.Listener {

    companion object {
        /**
         * Adds no title or cmd extras, so the toolbar title stays empty and submit uses the
         * setters that take no cmd.
         */
        fun launch(context: Context, passwordUI: Boolean) {
            val intent = Intent(context, WifiInfoActivity::class.java)
            intent.putExtra("passwordUI", passwordUI)
            context.startActivity(intent)
        }

        fun launchWithTitle(
            context: Context,
            passwordUI: Boolean,
            title: String,
            cmd: String
        ) {
            val intent = Intent(context, WifiInfoActivity::class.java)
            intent.putExtra("passwordUI", passwordUI)
            intent.putExtra("title", title)
            intent.putExtra("cmd", cmd)
            context.startActivity(intent)
        }
    }

    private lateinit var viewModel: WifiInfoViewModel
    private var title: String = ""
    /**
     * When empty, submit calls setWifiName or setWifiPassword; any other value is passed to the
     * setters ending in For.
     */
    private var cmd: String = ""

    /**
     * Shows either the single name field or both password fields, never both groups, and picks the
     * matching tip. The title is applied here too, so it must be read before this runs.
     */
    private fun setPasswordMode(password: Boolean) {
        findViewById<SimpleToolbar>(R.id.viewToolbar).setTitle(title)

        val tvTips = findViewById<TextView>(R.id.viewTextTips)
        tvTips.setText(if (password) R.string.tips_wifi_password else R.string.tips_wifi_name)

        val nameInput = findViewById<TextInputView>(R.id.viewTextInputName)
        nameInput.visibility = if (password) View.GONE else View.VISIBLE

        val passwordInput = findViewById<TextInputView>(R.id.viewTextInputPassword)
        passwordInput.visibility = if (password) View.VISIBLE else View.GONE

        val passwordAgainInput = findViewById<TextInputView>(R.id.viewTextInputPassword2)
        passwordAgainInput.visibility = if (password) View.VISIBLE else View.GONE
    }

    private fun submit() {
        val nameInput = findViewById<TextInputView>(R.id.viewTextInputName)
        // Visibility stands in for the mode flag, so anything else that hides the name field would
        // switch submit to the password path.
        // Without a cmd (HiSilicon) the name and the password are set as such.
        if (nameInput.visibility == View.VISIBLE && cmd.isEmpty()) {
            viewModel.setWifiName(nameInput.text)
        } else if (nameInput.visibility == View.VISIBLE) {
            viewModel.setWifiNameFor(cmd, nameInput.text)
        } else if (cmd.isEmpty()) {
            viewModel.setWifiPassword(
                findViewById<TextInputView>(R.id.viewTextInputPassword).text,
                findViewById<TextInputView>(R.id.viewTextInputPassword2).text
            )
        } else {
            viewModel.setWifiPasswordFor(
                cmd,
                findViewById<TextInputView>(R.id.viewTextInputPassword).text,
                findViewById<TextInputView>(R.id.viewTextInputPassword2).text
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wifi_info)
        // Built by reflection through a (LifecycleOwner, Context) constructor, with this activity
        // as both arguments; if that signature changes, this fails only at runtime with
        // NoSuchMethodException.
        viewModel =
            WifiInfoViewModel::class.java.getConstructor(
                LifecycleOwner::class.java,
                Context::class.java
            )
                .newInstance(
                    this, this
                )
        // A missing passwordUI extra means name mode. Title and cmd are assigned before
        // setPasswordMode because it applies the title.
        intent?.let {
            val passwordUI = it.getBooleanExtra("passwordUI", false)

            title = it.getStringExtra("title") ?: ""
            cmd = it.getStringExtra("cmd") ?: ""

            setPasswordMode(passwordUI)
        }

        // Runs after the field visibility is settled; showError relies on that visibility to pick
        // which fields get the error.
        viewModel.initEvent(this)

        val completeButton = findViewById<PressTextView>(R.id.viewActionComplete)
        // Starts enabled at full opacity, the same state enableCompleteButton sets.
        completeButton.isEnabled = true
        completeButton.alpha = 1.0f
        findViewById<PressTextView>(R.id.viewActionComplete).setOnClickListener {
            submit()
        }
    }

    override fun onSetup() {

    }

    override fun onShowLoading(work: Boolean) {
        loadingDialog.showLoading(work)
    }

    override fun onShowMessage(msg: Int) {
        showToast(msg)
    }

    override fun onClose() {
        finish()
    }

    override fun enableCompleteButton() {
        val completeButton = findViewById<PressTextView>(R.id.viewActionComplete)
        completeButton.isEnabled = true
        completeButton.alpha = 1.0f
    }

    /**
     * Writes into the name field even in password mode, where that field is hidden.
     */
    override fun fillName(name: String) {
        findViewById<TextInputView>(R.id.viewTextInputName).setText(name)
    }

    /**
     * Chooses the target the same way submit does, from the name field's visibility. In password
     * mode, the first password field only gets an error state, and the message shows under the
     * confirmation field.
     */
    override fun showError(msg: Int) {
        val nameInput = findViewById<TextInputView>(R.id.viewTextInputName)
        if (nameInput.visibility == View.VISIBLE) {
            nameInput.setErrorText(msg)
        } else {
            findViewById<TextInputView>(R.id.viewTextInputPassword).error()
            findViewById<TextInputView>(R.id.viewTextInputPassword2).setErrorText(msg)
        }
    }
}
