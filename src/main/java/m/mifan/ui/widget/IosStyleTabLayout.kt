/*
 * Builds a horizontal segmented tab bar from a list of titles and styles one tab as selected.
 * setTabs rebuilds the child TextViews, tags each with its position, then selects the first.
 * select repaints every child and reads that tag to pick corner radii. A tap calls select before
 * onTabSelected.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

// Position of an item within the tab row
private const val ITEM_LEFT = 1
private const val ITEM_MID = 2
private const val ITEM_RIGHT = 3

/**
 * A row of tabs drawn as one segmented control: the left item rounds its left corners, the right
 * item its right ones. The selected tab is filled.
 */
class IosStyleTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val tabColor = Color.rgb(0x1E, 0x6F, 0xE8)
    /**
     * Corner radius in pixels is 8dp times density, so 16px at density 2.
     */
    private val radius = 8 * resources.displayMetrics.density

    /** Called with the index of a tab the user taps. */
    var onTabSelected: ((Int) -> Unit)? = null

    init {
        orientation = HORIZONTAL
    }

    fun setTabs(titles: List<String>) {
        removeAllViews()
        titles.forEachIndexed { index, title ->
            val position = when (index) {
                0 -> ITEM_LEFT
                // With a single title, index 0 matches first, so that tab is tagged ITEM_LEFT.
                titles.size - 1 -> ITEM_RIGHT
                else -> ITEM_MID
            }
            addView(TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                val pad = (6 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
                tag = position
                setOnClickListener {
                    select(index)
                    onTabSelected?.invoke(index)
                }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        // With an empty list there are no children, so this does nothing.
        select(0)
    }

    fun select(index: Int) {
        for (i in 0 until childCount) {
            // The cast relies on every child being a TextView added by setTabs.
            val tab = getChildAt(i) as TextView
            val selected = i == index
            tab.isSelected = selected
            tab.setTextColor(if (selected) Color.WHITE else tabColor)
            val r = radius
            val corners = when (tab.tag) {
                // cornerRadii holds x/y pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the left corners round here.
                ITEM_LEFT -> floatArrayOf(r, r, 0f, 0f, 0f, 0f, r, r)
                ITEM_RIGHT -> floatArrayOf(0f, 0f, r, r, r, r, 0f, 0f)
                else -> FloatArray(8)
            }
            tab.background = GradientDrawable().apply {
                cornerRadii = corners
                setColor(if (selected) tabColor else Color.WHITE)
                // Stroke width is density truncated but at least 1px, so 1.5 gives 1.
                setStroke((resources.displayMetrics.density).toInt().coerceAtLeast(1), tabColor)
            }
        }
    }
}
