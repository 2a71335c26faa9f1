package cn.zs.caeuicore.album.widget

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import app.ui.image.contextDpToPx
import cn.zs.caeuicore.R
import m.mifan.acase.core.Media
import ui.grouping.Downloadable
import ui.grouping.MediaItem2

/**
 * A cell of a camera album: the thumbnail comes from the camera, and a blue mark shows that the
 * file is on the phone already.
 */
class CameraMediaItemView(context: Context) : LocalMediaItemView(context), Downloadable<MediaItem2> {

    /**
     * Sits at the bottom start, clear of the duration, which the base cell puts at the bottom end.
     */
    private val downloadedMark = View(context).apply {
        id = R.id.viewDownloadedMark
        setBackgroundColor(Color.rgb(0x1E, 0x6F, 0xE8))
        visibility = View.GONE
    }

    init {
        val size = context.contextDpToPx(12)
        val pad = context.contextDpToPx(4)
        addView(downloadedMark, LayoutParams(size, size, Gravity.BOTTOM or Gravity.START).apply { setMargins(pad, pad, pad, pad) })
    }

    /**
     * Camera files load their thumbnail from the camera's URL, not a path on the phone.
     */
    override fun thumbnailOf(item: MediaItem2): String = (item as? Media)?.thumbUrl ?: item.mediaItemUrl

    /**
     * Only a Media item knows its length; anything else shows no duration.
     */
    override fun durationOf(item: MediaItem2): Int? = (item as? Media)?.duration

    override fun setDownloaded(downloaded: Boolean) {
        downloadedMark.visibility = if (downloaded) View.VISIBLE else View.GONE
    }
}
