/*
 * Builds a horizontal bar in code: a tappable "<" text and then the title TextView, both centred
 * vertically.
 */
package m.mifan.ui.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A page's top bar: a back button that closes the page, and its title.
 */
class SimpleToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val titleView = TextView(context)

    init {
        gravity = Gravity.CENTER_VERTICAL
        // 12dp in pixels, for example 36 px at density 3.
        val padding = (12 * resources.displayMetrics.density).toInt()
        addView(TextView(context).apply {
            text = "<"
            textSize = 20f
            setPadding(padding, padding, padding, padding)
            // Does nothing when the view's context is not an Activity, such as a wrapping context.
            setOnClickListener { (context as? Activity)?.onBackPressed() }
        })
        addView(titleView.apply { textSize = 18f })
    }

    fun setTitle(title: String) {
        titleView.text = title
    }
}
