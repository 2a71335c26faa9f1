package app.ui.image.grouping

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves spacing pixels around every cell of a grid.
 */
class GridSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Each cell gets spacing on every side, so neighbours sit twice apart: 8 gives 16 px
        // between cells and 8 at the edges.
        outRect.set(spacing, spacing, spacing, spacing)
    }
}
