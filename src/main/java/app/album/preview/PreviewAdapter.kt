package app.album.preview

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ui.grouping.MediaItem2

/**
 * The pages of PreviewDialog: one whole photo per item. It holds the dialog's own list, so an
 * item the dialog removes is gone from the pages too.
 */
class PreviewAdapter(private val items: List<MediaItem2>) : RecyclerView.Adapter<PreviewAdapter.PageHolder>() {

    class PageHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        val image = ImageView(parent.context)
        // ViewPager2 needs pages that fill it.
        image.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        /**
         * FIT_CENTER keeps the whole photo visible at its own aspect ratio.
         */
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        return PageHolder(image)
    }

    /**
     * position indexes the list shared with the dialog, so it must still be in range at bind time,
     * or items[position] throws.
     */
    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        // A camera item loads from its URL, a phone item from its path (its URL is the path).
        Glide.with(holder.image).load(items[position].mediaItemUrl).fitCenter().into(holder.image)
    }

    /**
     * The count reads the shared list each time, so it follows removals made through the dialog.
     */
    override fun getItemCount(): Int = items.size
}
