package cn.zs.caeuicore.album.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.ui.image.contextDpToPx
import app.ui.image.formatDurationSmart
import app.ui.image.loadRoundedImage
import ui.grouping.MediaItem2
import ui.grouping.Selectable

/**
 * A square cell of an album grid: the thumbnail, a video's duration and, in select mode, a check
 * mark (green when checked). The thumbnail of a file on the phone is read from its path.
 */
open class LocalMediaItemView(context: Context) : FrameLayout(context), Selectable<MediaItem2> {

    private val thumbnail = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setBackgroundColor(Color.DKGRAY)
    }
    private val duration = TextView(context).apply {
        setTextColor(Color.WHITE)
        setBackgroundColor(0x80000000.toInt())
        textSize = 11f
    }
    private val checkMark = View(context)

    init {
        val pad = context.contextDpToPx(4)
        // Children are added in order, so the duration and check mark draw above the thumbnail.
        addView(thumbnail, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(duration, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END)
            .apply { setMargins(pad, pad, pad, pad) })
        val size = context.contextDpToPx(20)
        addView(checkMark, LayoutParams(size, size, Gravity.TOP or Gravity.END).apply { setMargins(pad, pad, pad, pad) })
        // Unchecked colours are set first; the mark stays hidden until select mode.
        setChecked(false)
        checkMark.visibility = View.GONE
    }

    /** What the thumbnail is loaded from. */
    protected open fun thumbnailOf(item: MediaItem2): String = item.mediaItemPath

    /** The video's length in seconds, or null when unknown. */
    protected open fun durationOf(item: MediaItem2): Int? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Passing the width spec as the height keeps the cell square, as wide as its grid column.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

    override fun bindItem(item: MediaItem2) {
        thumbnail.loadRoundedImage(thumbnailOf(item))
        // A photo never shows a duration, even when durationOf returns one.
        val seconds = if (item.isMediaItemVideo) durationOf(item) else null
        duration.visibility = if (seconds != null) View.VISIBLE else View.GONE
        // Cleared when there is no duration, so a recycled cell never keeps the last item's time.
        duration.text = seconds?.let { formatDurationSmart(it) } ?: ""
    }

    /** Select mode shows the check mark. */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        checkMark?.visibility = if (selected) View.VISIBLE else View.GONE
    }

    override fun setChecked(checked: Boolean) {
        // A new drawable on each call; green when checked, translucent white when not, with a
        // white ring.
        checkMark.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (checked) Color.rgb(0x2E, 0xB8, 0x4B) else 0x66FFFFFF)
            setStroke(context.contextDpToPx(2), Color.WHITE)
        }
    }
}
