/*
 * Runs the phone's album screen: a ViewPager of three AlbumPageFragment tabs built from pageIds,
 * with a toolbar for select mode. Each page reports itself through onPageResumed, which sets
 * currentPage, and the select, select-all, share and delete buttons act only on that page. The
 * view model calls back into onSelectedCountChanged and onRefresh. setSelectMode keeps selectable,
 * allSelected, the page's select state and the toolbar in step, and both a tab change and a
 * finished delete turn select mode off.
 */
package app.ui.main.pages.camera.album

import album.preview.ACTION_DELETE
import album.preview.ACTION_SHARE
import album.preview.AlbumPageFragment
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.camera.album.LocalCameraAlbumViewModel
import app.ui.image.base.BaseFragment
import app.ui.image.grouping.album.AlbumEvent
import cn.zs.tacam.R
import com.google.android.material.tabs.TabLayout
import m.mifan.acase.core.viewmodel.getViewModel
import ui.grouping.MediaItem2

/**
 * The phone's album: a tab each for downloaded videos, photos and emergency videos, all served by
 * LocalCameraAlbumViewModel; select mode offers select all, share and delete on the tab in front.
 */
internal class LocalCameraAlbumFragment : BaseFragment(), AlbumEvent, LocalCameraAlbumViewModel.AlbumEventListener {

    /**
     * String resource IDs that give each tab its title and are passed to its AlbumPageFragment;
     * their order fixes the tab order.
     */
    private val pageIds = intArrayOf(R.string.cam_playback, R.string.cam_snap, R.string.cam_emergency)
    private lateinit var viewModel: LocalCameraAlbumViewModel
    /**
     * Set by onPageResumed and null until the first page resumes, so the toolbar buttons do
     * nothing before then.
     */
    private var currentPage: AlbumPageFragment? = null
    private var selectable = false
    /**
     * Toggle state for select all, reset to false on every select-mode change so that the next tap
     * selects all again.
     */
    private var allSelected = false

    override fun getLayoutId(): Int = R.layout.frg_local_album

    override fun initViewModel() {
        viewModel = getViewModel()
        viewModel.setEvent(this)
    }

    override fun initViews() {
        val view = requireView()
        val pager = view.findViewById<ViewPager>(R.id.viewLocalPager)
        // Only the tab in front is resumed, so page actions reach that page alone.
        pager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = pageIds.size

            // Every page shares the one view model and reports back to this fragment through
            // AlbumEvent.
            override fun getItem(position: Int): Fragment =
                AlbumPageFragment(viewModel, pageIds[position], this@LocalCameraAlbumFragment).apply { isRemote = false }

            override fun getPageTitle(position: Int): CharSequence = getString(pageIds[position])
        }
        view.findViewById<TabLayout>(R.id.viewLocalTabs).setupWithViewPager(pager)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // A tab change drops select mode, so a selection made on one tab does not stay active
            // when the user moves to another.
            override fun onPageSelected(position: Int) = setSelectMode(false)
        })
        view.findViewById<View>(R.id.viewLocalBack).setOnClickListener { requireActivity().finish() }
        view.findViewById<View>(R.id.viewLocalSelect).setOnClickListener { setSelectMode(!selectable) }
        view.findViewById<View>(R.id.viewLocalSelectAll).setOnClickListener {
            // Flipped before use, so starting from the reset state the first tap selects all and
            // the second clears the selection.
            allSelected = !allSelected
            currentPage?.setAllSelected(allSelected)
        }
        view.findViewById<View>(R.id.viewLocalShare).setOnClickListener { currentPage?.onAction(ACTION_SHARE) }
        view.findViewById<View>(R.id.viewLocalDelete).setOnClickListener { currentPage?.onAction(ACTION_DELETE) }
    }

    private fun setSelectMode(on: Boolean) {
        // Once the view is destroyed, nothing changes, and selectable keeps its old value.
        val view = view ?: return
        selectable = on
        allSelected = false
        currentPage?.setSelectable(on)
        view.findViewById<TextView>(R.id.viewLocalSelect)
            .setText(if (on) R.string.local_album_select_cancel else R.string.local_album_select)
        view.findViewById<View>(R.id.viewLocalSelectAll).visibility = if (on) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.viewLocalActions).visibility = if (on) View.VISIBLE else View.GONE
        // Restores the plain title; while select mode is on, onSelectedCountChanged replaces it
        // with the count.
        view.findViewById<TextView>(R.id.viewLocalTitle).setText(R.string.local_album_title)
    }

    override fun onPageResumed(page: AlbumPageFragment) {
        currentPage = page
    }

    // The page itself opens the preview of a photo and the player of a video.
    override fun onMediaItemClick(position: Int, item: MediaItem2) {}

    override fun onSelectedCountChanged(selectedCount: Int) {
        // Counts that arrive outside select mode are ignored, so the plain title stays.
        if (selectable) {
            view?.findViewById<TextView>(R.id.viewLocalTitle)?.text =
                getString(R.string.local_album_selected, selectedCount)
        }
    }

    override fun onShowLoading(work: Boolean) {}

    // A delete has finished: the page already dropped the deleted files, so select mode ends.
    override fun onRefresh() {
        setSelectMode(false)
    }
}
