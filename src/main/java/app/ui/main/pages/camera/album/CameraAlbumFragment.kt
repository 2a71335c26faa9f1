/*
 * Hosts the camera album in a ViewPager2 whose pages are PreviewFragments, kept in step with an
 * IosStyleTabLayout. The page that last reported onPageResumed is currentPage, and select mode,
 * select all, download, delete and the front/rear directory switch all act on it. The view model
 * reports loading, deletes, downloads and its own destruction back through the
 * CameraAlbumViewModel.AlbumEvent methods. Leaving select mode always resets the select-all toggle
 * and the title. Back, from the button or the system, goes through close(), which hands the
 * shutdown to the view model.
 */
package app.ui.main.pages.camera.album

import album.preview.ACTION_DELETE
import album.preview.ACTION_DOWNLOAD
import album.preview.AlbumPageFragment
import album.preview.PreviewFragment
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.camera.album.CameraAlbumViewModel
import app.ui.image.base.BaseFragment
import app.ui.image.dialog.LoadingDialog
import app.ui.image.grouping.album.AlbumEvent
import cn.zs.tacam.R
import common.base.app.list.source.DownloadItem2
import m.mifan.acase.core.downloader.DownloaderDialog
import m.mifan.acase.core.viewmodel.getViewModel
import m.mifan.ui.widget.IosStyleTabLayout
import ui.grouping.FileStorage
import ui.grouping.MediaItem2
import ui.grouping.media.DownloadDelegate

/**
 * The camera's album: one page per tab of CameraAlbumViewModel.albumTitleList, a select mode with
 * select all, download and delete for the page in front, and the rear camera's directory when the
 * camera has two.
 */
class CameraAlbumFragment : BaseFragment(), CameraAlbumViewModel.AlbumEvent, AlbumEvent {

    private lateinit var viewModel: CameraAlbumViewModel
    private var loadingDialog: LoadingDialog? = null
    private var downloaderDialog: DownloaderDialog? = null
    private var currentPage: AlbumPageFragment? = null
    private var selectMode = false
    private var allSelected = false
    private var rear = false

    override fun getLayoutId() = R.layout.frg_camera_album

    override fun initViewModel() {
        // The view model must be set before initViews runs, which BaseFragment ensures; setEvent
        // makes this fragment the receiver of the view model's callbacks.
        viewModel = getViewModel()
        viewModel.setEvent(this)
    }

    override fun initViews() {
        val titles = viewModel.albumTitleList
        val pager = requireView().findViewById<ViewPager2>(R.id.viewPager2)
        // Each page is created with the current rear flag, so a page made after a switch starts in
        // the chosen directory.
        pager.adapter = object : FragmentStateAdapter(this@CameraAlbumFragment) {
            override fun getItemCount() = titles.size

            override fun createFragment(position: Int): Fragment =
                PreviewFragment(viewModel, titles[position], this@CameraAlbumFragment).apply { setRear(rear) }
        }
        val tabs = requireView().findViewById<IosStyleTabLayout>(R.id.viewTabLayout)
        tabs.setTabs(titles.map { getString(it) })
        // A tab tap only moves the pager; the pager's callback then selects the tab, so both stay
        // in step whichever side starts the change.
        tabs.onTabSelected = { pager.currentItem = it }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                tabs.select(position)
                // The selection belonged to the page just left, so select mode ends on any page
                // change.
                if (selectMode) setSelectMode(false)
            }
        })
        requireView().findViewById<View>(R.id.viewBack).setOnClickListener { close() }
        requireView().findViewById<View>(R.id.viewSelect).setOnClickListener { setSelectMode(!selectMode) }
        requireView().findViewById<View>(R.id.viewSelectAll).setOnClickListener {
            // The toggle lives here, not on the page; setSelectMode resets it, so the first tap
            // after entering select mode selects all.
            allSelected = !allSelected
            currentPage?.setAllSelected(allSelected)
        }
        requireView().findViewById<View>(R.id.viewDownload).setOnClickListener { currentPage?.onAction(ACTION_DOWNLOAD) }
        requireView().findViewById<View>(R.id.viewDelete).setOnClickListener { confirmDelete() }
        requireView().findViewById<TextView>(R.id.viewRearDir).apply {
            // The directory switch is shown only when the view model reports more than one camera.
            visibility = if (viewModel.hasMultipleCameras()) View.VISIBLE else View.GONE
            setOnClickListener { switchDirectory(this) }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = close()
        })
    }

    private fun setSelectMode(on: Boolean) {
        selectMode = on
        // Without this reset, select all could start from a stale state on another page or after a
        // delete.
        allSelected = false
        currentPage?.setSelectable(on)
        requireView().findViewById<TextView>(R.id.viewSelect).setText(if (on) android.R.string.cancel else R.string.album_select)
        requireView().findViewById<View>(R.id.viewActionBar).visibility = if (on) View.VISIBLE else View.GONE
        // Resets the title: the selected count in select mode, otherwise the plain album title.
        onSelectedCountChanged(0)
    }

    /** Every page shows the other directory; pages not made yet start in it. */
    private fun switchDirectory(button: TextView) {
        rear = !rear
        button.setText(if (rear) R.string.album_front_dir else R.string.album_rear_dir)
        if (selectMode) setSelectMode(false)
        childFragmentManager.fragments.filterIsInstance<AlbumPageFragment>().forEach {
            // Pages with a view reload in the other directory now; pages without one only take the
            // flag for when their view is built.
            if (it.view != null) it.onRearDirChange(rear) else it.setRear(rear)
        }
    }

    private fun confirmDelete() {
        val page = currentPage ?: return
        // With no page in front or nothing selected, no dialog is shown.
        if (page.getSelectedCount() == 0) return
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.case_ui_core_delete_file_tips)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ -> page.onAction(ACTION_DELETE) }
            .show()
    }

    private fun close() {
        // Finishing the activity is left to onDestroyed.
        viewModel.destroy()
    }

    // ---- the pages ----

    /** The page itself opens a photo's preview and the player that fits the camera. */
    override fun onMediaItemClick(position: Int, item: MediaItem2) {}

    override fun onSelectedCountChanged(selectedCount: Int) {
        requireView().findViewById<TextView>(R.id.viewTitle).text =
            if (selectMode) getString(R.string.album_selected, selectedCount) else getString(R.string.album_title)
    }

    override fun onPageResumed(page: AlbumPageFragment) {
        // The last page to resume is taken as the one in front, which all toolbar actions then
        // target.
        currentPage = page
    }

    // ---- the view model ----

    override fun onShowLoading(work: Boolean) {
        val dialog = loadingDialog ?: LoadingDialog(requireContext()).also { loadingDialog = it }
        dialog.showLoading(work)
    }

    override fun onDeleteComplete() {
        setSelectMode(false)
    }

    override fun setDownloadDialogVisible(show: Boolean) {
        // Only hiding is handled here; the dialog is created and shown by requestDownload.
        if (!show) downloaderDialog?.dismiss()
    }

    override fun onDestroyed() {
        activity?.finish()
    }

    override fun requestDownload(path: List<DownloadItem2>, pageId: Int, callback: DownloadDelegate.DownloadCallback) {
        val type = when (pageId) {
            // The snap tab gives 22, the emergency tab gives 33 and every other tab gives 11; the
            // number only selects the FileStorage directory the files are saved to.
            R.string.cam_snap -> 22
            R.string.cam_emergency -> 33
            else -> 11
        }
        val dialog = DownloaderDialog(requireActivity(), FileStorage.getDirectory(type))
        downloaderDialog = dialog
        dialog.show(path, viewModel.createDownloadListener(callback) {
            dialog.release()
            downloaderDialog = null
            // The listener can run after the view is gone, so select mode is left only while the
            // fragment is still added.
            if (isAdded && selectMode) setSelectMode(false)
        })
    }

    override fun onDestroyView() {
        loadingDialog?.dismiss()
        // Releases a download dialog that is still open so it does not outlive the view.
        downloaderDialog?.release()
        super.onDestroyView()
    }
}
