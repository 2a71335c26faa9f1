package ui.grouping

import android.view.View

/**
 * A row of a camera album, which also shows whether the file is on the phone already.
 */
class CameraViewHolder(itemView: View) : ItemViewHolder(itemView) {

    /**
     * Does nothing when the item view is not Downloadable.
     */
    fun setDownloaded(downloaded: Boolean) {
        (itemView as? Downloadable<*>)?.setDownloaded(downloaded)
    }
}
