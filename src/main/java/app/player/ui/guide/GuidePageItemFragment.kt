package app.player.ui.guide

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import app.ui.image.base.BaseFragment
import cn.zs.tacam.R
import cn.zs.tacam.ui.guide.GuidePageFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * Shows one guide page and hands Next and Close taps to the presenter along with its own position,
 * so the presenter decides which page follows or how to close.
 */
class GuidePageItemFragment() : BaseFragment(){
    // The position rides in the arguments and the presenter is the guide's, so a page that the
    // system re-creates after a rotation or a restart has both again.
    constructor(position: Int) : this() {
        arguments = Bundle().apply { putInt("position", position) }
    }
    private val position get() = requireArguments().getInt("position")
    private val presenter get() = (requireParentFragment() as GuidePageFragment).presenter

    override fun initViews() {
        super.initViews()
        // Only positions 0 and 1 load an image; any other position leaves guideImage as the layout
        // defines it, while the buttons are still wired.
        when(position) {
            0 -> {
                Glide.with(this)
                    .load(R.drawable.guide_page_1)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(view!!.findViewById<ImageView>(R.id.guideImage))
            }
            1 -> {
                Glide.with(this)
                    .load(R.drawable.guide_page_2)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(view!!.findViewById<ImageView>(R.id.guideImage))
            }
        }
        // view!! throws if initViews runs before the view exists or after it is destroyed.
        view!!.findViewById<Button>(R.id.viewNext).setOnClickListener { onNextClick(it) }
        view!!.findViewById<Button>(R.id.viewClose).setOnClickListener { onCloseClick(it) }
    }
    private fun onNextClick(view: View) {
        presenter.nextPage(position);
    }
    private fun onCloseClick(view: View) {
        presenter.closePage(position);
    }
    override fun getLayoutId(): Int {
        return R.layout.item_guide_page
    }
}
