package m.mifan.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text button that dims while it is pressed.
 */
class PressTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // Runs on every change of press state, so alpha follows it: 0.5 while pressed, 1
        // otherwise.
        alpha = if (pressed) 0.5f else 1f
    }
}
