/*
 * Hosts the first-start guide in a ViewPager2 of PAGE_COUNT GuidePageItemFragment pages. The
 * presenter moves to the next page or, after the last page, pops this fragment off the navigation
 * back stack.
 */
package cn.zs.tacam.ui.guide

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.player.ui.guide.GuidePageItemFragment
import app.ui.image.base.BaseFragment
import cn.zs.tacam.R

/**
 * The guide shown on a first start: two pages, Next goes on (or closes after the last), Close
 * returns to the page that opened the guide.
 */
class GuidePageFragment : BaseFragment() {

    interface Presenter {
        fun nextPage(position: Int)
        fun closePage(position: Int)
    }

    val presenter = object : Presenter {
        override fun nextPage(position: Int) {
            // With PAGE_COUNT at 2, Next on position 0 moves to page 1, and Next on position 1
            // closes the guide just as Close does.
            if (position + 1 < PAGE_COUNT) {
                requireView().findViewById<ViewPager2>(R.id.viewGuidePager).currentItem = position + 1
            } else {
                closePage(position)
            }
        }

        override fun closePage(position: Int) {
            // The position is ignored, so Close on any page leaves the whole guide.
            NavHostFragment.findNavController(this@GuidePageFragment).popBackStack()
        }
    }

    override fun getLayoutId(): Int = R.layout.frg_guide_page

    override fun initViews() {
        super.initViews()
        requireView().findViewById<ViewPager2>(R.id.viewGuidePager).adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = PAGE_COUNT
            override fun createFragment(position: Int): Fragment = GuidePageItemFragment(position)
        }
    }

    private companion object {
        const val PAGE_COUNT = 2
    }
}
