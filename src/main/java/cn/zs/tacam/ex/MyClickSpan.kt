package cn.zs.tacam.ex

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * A clickable span that hands the tap to the listener; the text keeps the colour another span
 * gives it and is not underlined.
 */
class MyClickSpan(private val listener: View.OnClickListener) : ClickableSpan() {

    override fun onClick(widget: View) {
        listener.onClick(widget)
    }

    override fun updateDrawState(ds: TextPaint) {
        // super is not called, since it is what applies the link colour.
        ds.isUnderlineText = false
    }
}
