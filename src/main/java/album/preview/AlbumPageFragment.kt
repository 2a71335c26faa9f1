/*
 * Shows one album page as a grid of media items backed by a GroupedMediaAdapter, fetching data
 * page by page through the AlbumPresenter delegate with itself as the callback. initViews builds
 * the adapter and the pull-to-refresh layout, then requests page 0. Loaded pages come back through
 * onPageLoaded to updateList, which replaces the list for page 0 and appends for later pages.
 * currentPage and rearDir are the shared paging state: refresh, a direction change and the switch
 * action all clear the adapter and restart at page 0. The presenter drives selection, delete and
 * share through setSelectable, setAllSelected and onAction, and delete results return through
 * onDeleted; adapter is lateinit, so initViews must run before any of these.
 */
package album.preview

import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.image.base.BaseFragment
import app.ui.image.grouping.GridSpacingDecoration
import m.mifan.acase.core.PAGE_SIZE
import ui.grouping.MediaItem2
import ui.grouping.MediaUris
import app.ui.image.grouping.album.AlbumEvent
import app.ui.image.grouping.album.AlbumPresenter
import app.ui.image.grouping.album.AlbumView
import app.album.adapter.GroupedMediaAdapter
import app.album.adapter.LocalMediaAdapter
import app.album.adapter.SelectableAdapter
import app.album.preview.PreviewDialog
import app.ui.image.viewDpToPx
import cn.zs.caeuicore.R
import cn.zs.caeuicore.album.AlbumGridlayoutManager
import cn.zs.caeuicore.album.page.preview.VideoPlayerActivity
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.MaterialHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * pageId must be R.string.cam_emergency, R.string.cam_playback or R.string.cam_snap, because
 * showEmptyState throws for any other value; it is also passed unchanged to every loadPage call.
 */
open class AlbumPageFragment(private val delegate: AlbumPresenter,
                             private val pageId: Int,
                             val event: AlbumEvent) :
    BaseFragment(), AlbumView, AlbumPresenter.Callback2, SelectableAdapter.SelectionListener<MediaItem2> {

    private var pageSize = PAGE_SIZE
    open var isRemote = true
    /**
     * Sent with every page request; setRear only stores it for the next request, while
     * onRearDirChange and ACTION_SWITCH_SHOT also clear the list and restart paging.
     */
    private var rearDir = false
    /**
     * Index of the last requested page; updateList treats page 0 as a replacement of all items and
     * any higher page as an append.
     */
    private var currentPage = 0

    private var selectable = false
    /**
     * Set by onResume and cleared by onPause so that onAction ignores delete, share, hide and the
     * reload part of the switch while this page is not in the foreground.
     */
    private var resumed = false
    lateinit var adapter: GroupedMediaAdapter<*>

    override fun getLayoutId(): Int {
        return R.layout.frg_album_page
    }

    /**
     * Override point for subclasses; initViews assigns the result to adapter and hands it to both
     * the grid layout manager and the RecyclerView.
     */
    protected open fun createAdapter(): GroupedMediaAdapter<*> {
        return LocalMediaAdapter(this)
    }

    fun setRear(rear: Boolean) {
        rearDir = rear
    }

    override fun initViews() {
        super.initViews()
        val refreshLayout: SmartRefreshLayout = requireView().findViewById(R.id.refreshLayout)
        refreshLayout.setPrimaryColors(
            refreshLayout.resources.getColor(android.R.color.white),
            refreshLayout.resources.getColor(R.color.playerBackgroundColor))
        // Re-enables load more, which an empty later page may have switched off, then hides the
        // empty state and restarts from page 0.
        refreshLayout.setOnRefreshListener { // 下拉刷新

            refreshLayout.setEnableLoadMore(true)
            showEmptyState(false)
            adapter.clearItems()
            currentPage = 0
            delegate.loadPage(pageId, currentPage, rearDir, this)
        }
        refreshLayout.setOnLoadMoreListener { // 上拉加载更多
            // Pages are requested in sequence: after pages 0 and 1 have loaded, a pull-up raises
            // currentPage to 2 and requests that page.
            currentPage++
            delegate.loadPage(pageId, currentPage, rearDir, this)
        }
        refreshLayout.setEnableLoadMore(true)
        refreshLayout.setRefreshHeader(MaterialHeader(refreshLayout.context))
        refreshLayout.setRefreshFooter(ClassicsFooter(refreshLayout.context))
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
        adapter = createAdapter()
        val recyclerView: RecyclerView = requireView().findViewById(R.id.viewRecyclerView)
        recyclerView.layoutManager = AlbumGridlayoutManager(requireContext(), adapter)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(GridSpacingDecoration(requireView().findViewById<View>(R.id.viewRecyclerView).viewDpToPx(1)))
        // The loading view stays visible until updateList hides it on the first result, or until
        // ACTION_STOP_HIDE does.
        requireView().findViewById<View>(R.id.viewLoading).visibility = View.VISIBLE
        delegate.loadPage(pageId, currentPage, rearDir, this)
    }

    /**
     * Each handled pageId toggles the shared state container, its own placeholder view and the
     * message text together and sets the matching message; any other pageId throws
     * IllegalArgumentException.
     */
    private fun showEmptyState(show: Boolean) {
        val stateView: View = requireView().findViewById(R.id.linearStateView)
        when (pageId) {
            R.string.cam_emergency -> {
                stateView.visibility = if (show) View.VISIBLE else View.GONE
                requireView().findViewById<View>(R.id.viewNoEmergency).visibility =
                    if (show) View.VISIBLE else View.GONE
                requireView().findViewById<View>(R.id.pageStateTextView).visibility =
                    if (show) View.VISIBLE else View.GONE
                (requireView().findViewById<View>(R.id.pageStateTextView) as TextView).text =
                    resources.getString(R.string.text_no_emergency)
            }
            R.string.cam_playback -> {
                stateView.visibility = if (show) View.VISIBLE else View.GONE
                requireView().findViewById<View>(R.id.viewNoVideo).visibility = if (show) View.VISIBLE else View.GONE
                requireView().findViewById<View>(R.id.pageStateTextView).visibility =
                    if (show) View.VISIBLE else View.GONE
                (requireView().findViewById<View>(R.id.pageStateTextView) as TextView).text =
                    resources.getString(R.string.text_no_video)
            }
            R.string.cam_snap -> {
                stateView.visibility = if (show) View.VISIBLE else View.GONE
                requireView().findViewById<View>(R.id.viewNoImage).visibility = if (show) View.VISIBLE else View.GONE
                requireView().findViewById<View>(R.id.pageStateTextView).visibility =
                    if (show) View.VISIBLE else View.GONE
                (requireView().findViewById<View>(R.id.pageStateTextView) as TextView).text =
                    resources.getString(R.string.text_no_image)
            }
            else -> {
                throw IllegalArgumentException()
            }
        }
    }

    /**
     * Page 0 ends the refresh animation, replaces every item and shows the empty state when
     * nothing came back; a later page ends the load-more animation and appends its items.
     */
    private fun updateList(list: List<MediaItem2>, page: Int) {
        requireView().findViewById<View>(R.id.viewLoading).visibility = View.GONE
        if (page == 0) {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            adapter.setItems(list)
            if (list.isEmpty()) showEmptyState(true)
        } else {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            // An empty later page is the only thing that passes false to setEnableLoadMore here. Refresh and
            // direction changes pass true again.
            if (list.isEmpty()) {
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(false)
            }
            adapter.appendItems(list)
        }
    }

    /**
     * Becoming visible pushes this page's own selection mode to the presenter, so the mode shown
     * follows this page rather than the one seen before.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            delegate.onSelectModeChanged(selectable)
        }
    }

    override fun getSelectedCount(): Int {
        return adapter.selectedCount
    }

    override fun setAllSelected(selected: Boolean) {
        if (selected) {
            adapter.selectAll()
        } else {
            adapter.clearSelection()
        }
    }

    /**
     * The adapter's select view is switched before the flag is stored; setUserVisibleHint later
     * reports this stored flag to the presenter.
     */
    override fun setSelectable(on: Boolean) {
        adapter.setSelectView(on)
        selectable = on
    }

    /**
     * Same reset as pull-to-refresh, but only on a real change, so passing the current direction
     * again triggers no reload.
     */
    override fun onRearDirChange(rear: Boolean) {
        if (rearDir != rear) {
            rearDir = rear
            showEmptyState(false)
            adapter.clearItems()
            currentPage = 0
            delegate.loadPage(pageId, currentPage, rearDir, this)
        }
    }
    /**
     * Videos open in VideoPlayerActivity with their URL and time; any other item opens a
     * PreviewDialog over adapter.unselectedItems, starting at position.
     */
    override fun onItemClicked(position: Int, item: MediaItem2) {
        event.onMediaItemClick(position, item)
        if (item.isMediaItemVideo) {
            VideoPlayerActivity.start(requireContext(), item.mediaItemUrl, item.mediaItemTime)

        } else {
            val previewDialog = PreviewDialog(
                delegate, adapter.unselectedItems, position, false, this)
            previewDialog.show(childFragmentManager, "preview")
        }
    }

    override fun onPageLoaded(list: List<MediaItem2>, page: Int) {
        updateList(list, page)
    }

    /**
     * Delete, share and hide act only while resumed; actions not listed here are ignored.
     */
    override fun onAction(action: Int) {
        when (action) {
            ACTION_DELETE -> { // delete the selected items
                if (resumed) {
                    deleteSelected()
                } }
            ACTION_SHARE -> { // share the selected items
                if (resumed) {
                    shareSelected()
                } }
            ACTION_STOP_HIDE -> { // hide the loading view
                if (resumed) {
                    if (requireView().findViewById<FrameLayout>(R.id.viewLoading).visibility == View.VISIBLE) {
                        requireView().findViewById<View>(R.id.viewLoading).visibility = View.GONE
                    }
                } }
            ACTION_SWITCH_SHOT -> { // toggle the rear directory and reload
                // The flag flips even while paused, but the list is cleared and page 0 reloaded
                // only while resumed.
                this.rearDir = !this.rearDir
                if (resumed) {
                    showEmptyState(false)
                    adapter.clearItems()
                    currentPage = 0
                    delegate.loadPage(pageId, currentPage, rearDir, this)
                }
            }
        }
    }

    override fun onSelectionChanged(selectedCount: Int) {
        event.onSelectedCountChanged(selectedCount)
    }

    /**
     * Only the paths in success are removed from the grid; path is passed along but
     * removeSucceeded does not read it.
     */
    override fun onDeleted(path: List<String>, success: List<String>) {
        removeSucceeded(path, success)
    }
    fun removeSucceeded(
        path: List<String>,
        success: List<String>) {
        // A null or empty success list leaves the grid untouched; when the removals empty the
        // adapter, the empty state appears.
        if (!success.isNullOrEmpty()) {
            adapter.removeByPaths(success)
            if (adapter.itemCount == 0) {
                showEmptyState(true)
            }
        }

    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        this.resumed = true
        event.onPageResumed(this)

    }

    /**
     * Each selected path is resolved to a Uri through MediaUris and added to one share chooser
     * intent; paths with no Uri are skipped.
     */
    private fun shareSelected() {
        val selectedItems = adapter.selectedItems
        val paths: MutableList<String> = ArrayList(10)
        var video = false
        for (localMediaItem in selectedItems) {
            video =  localMediaItem.isMediaItemVideo
            paths.add(localMediaItem.mediaItemPath)
        }
        val intent = ShareCompat.IntentBuilder.from(requireActivity()).setType(
            if (video) "video/*" else "image/*")
        val context = requireContext()
        for (path in paths) {
            val uri: Uri? = MediaUris.getUri(
               context, path)
            if (uri == null) continue
            intent.addStream(uri)
        }
        startActivity(intent.createChooserIntent())
    }

    /**
     * Paths come from every selected item, URIs only from items whose mediaItemUri is not null;
     * the outcome returns through onDeleted.
     */
    private fun deleteSelected() {
        val items = adapter.selectedItems
        val pathToRemove: MutableList<String> = ArrayList(10)
        for (localMediaItem in items) {
            pathToRemove.add(localMediaItem.mediaItemPath)
        }
        val selectedItems = adapter.selectedItems
        val uris: MutableList<Uri> = ArrayList<Uri>()
        for (item in selectedItems) {
            if (item.mediaItemUri != null) {
                uris.add(item.mediaItemUri!!)
            }
        }
        if (isRemote) {
            delegate.deleteFiles(pathToRemove, this)
        } else {
            // On Android 11 (API 30) and later, local pages also hand the activity and the URIs to
            // the presenter's other deleteFiles overload; remote pages and older releases pass
            // only the paths.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                delegate.deleteFiles(requireActivity(), uris, pathToRemove,this)
            } else {
                delegate.deleteFiles(pathToRemove, this)
            }
        }
    }

}
