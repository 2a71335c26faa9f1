package app.firmware.upload

import android.widget.TextView
import cn.zs.tacam.R
import cn.zs.tacam.ui.camera.WifiInfoActivity
import m.mifan.ui.widget.PressTextView
import m.mifan.ui.widget.TextInputView
import org.junit.Assert.assertEquals

/** Types into the Wi-Fi page's fields (by id) and taps Done. */
fun WifiInfoActivity.submit(vararg fields: Pair<Int, String>) {
    fields.forEach { (id, text) -> findViewById<TextInputView>(id).setText(text) }
    findViewById<PressTextView>(R.id.viewActionComplete).performClick()
}

/**
 * The field's error tip is its second child, at index 1.
 */
fun WifiInfoActivity.errorOf(id: Int): String =
    (findViewById<TextInputView>(id).getChildAt(1) as TextView).text.toString()

/** A name too short and then two different passwords show their tips. */
fun WifiInfoActivity.assertTips(password: Boolean) {
    if (password) {
        // The two passwords differ only in their last character, so the tip checked is the
        // mismatch one.
        submit(R.id.viewTextInputPassword to "abcdefgh", R.id.viewTextInputPassword2 to "abcdefgX")
        assertEquals(getString(R.string.tips_wifi_password_different), errorOf(R.id.viewTextInputPassword2))
    } else {
        // A one-letter name is used as the name that is too short.
        submit(R.id.viewTextInputName to "A")
        assertEquals(getString(R.string.tips_wifi_name_nomatch), errorOf(R.id.viewTextInputName))
    }
}
