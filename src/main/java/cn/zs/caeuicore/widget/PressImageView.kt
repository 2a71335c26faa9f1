package cn.zs.caeuicore.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image button that dims while it is pressed, so a tap shows on icons that have no pressed art.
 */
class PressImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // Alpha goes back to 1 on release, replacing any alpha set on the view elsewhere.
        alpha = if (pressed) 0.5f else 1f
    }
}
