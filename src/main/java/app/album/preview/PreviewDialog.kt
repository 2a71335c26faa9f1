/*
 * Shows media items as swipeable full-size pages in a dialog fragment, with share or download,
 * delete and shot-switch buttons. Landscape is treated as a full-screen immersive mode. The
 * full-screen buttons and the back key only change the activity's requested orientation, and the
 * configuration change that follows calls setFullScreen, which swaps the portrait controls for
 * their landscape twins. A delete goes from a confirmation dialog to the presenter, which reports
 * back through onDeleted; this dialog then edits the shared items list, notifies the pager and
 * forwards the result to the host callback.
 */
package app.album.preview

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import ui.grouping.MediaItem2
import ui.grouping.MediaUris
import app.ui.image.grouping.album.AlbumPresenter
import cn.zs.caeuicore.R
import cn.zs.caeuicore.widget.PressImageView

/**
 * 通用大图预览对话框。
 *
 * - callback：删除完成后通过它通知宿主
 * - delegate：执行文件删除
 *
 */
open class PreviewDialog(
    private val delegate: AlbumPresenter,
    private val items: List<MediaItem2>,
    private val selectedIndex: Int,
    private val hasCamNum: Boolean,
    private val callback: AlbumPresenter.Callback2
) : DialogFragment(), AlbumPresenter.Callback2, DialogInterface.OnKeyListener {

    /**
     * Set when the last item is deleted while in landscape. The dialog then waits for the switch
     * back to portrait, and onConfigurationChanged consumes and clears this flag.
     */
    private var dismissPage = false
    /**
     * Receives the path of each item that applyDeletion actually removed from the pager, one entry
     * per removal.
     */
    private val removePath = mutableListOf<String>()

    // ==================== 生命周期 ====================

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The requested orientation set by the buttons or the back key arrives here, so the window
        // flags and control set follow the real orientation, not just the button state.
        setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        // The dismissal that applyDeletion deferred happens here, once the portrait request has
        // produced a configuration change.
        if (dismissPage) {
            dismissPage = false
            dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After the share chooser started with CODE_SHARE_ACTION returns, landscape immersive
        // flags are applied again. restoreImmersive does nothing in portrait.
        if (requestCode == CODE_SHARE_ACTION) restoreImmersive()
    }

    override fun onResume() {
        super.onResume()
        // Every resume gets the same landscape-only restore.
        restoreImmersive()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    // ==================== Dialog 构造 ====================

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A plain Dialog styled with AppTheme2 hosts the layout; setFullScreen and
        // restoreImmersive later change this dialog's window.
        return Dialog(requireContext(), R.style.AppTheme2)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The dialog already exists here because DialogFragment creates it before onCreateView, so
        // the back key can be routed to onKey.
        dialog?.setOnKeyListener(this)
        return inflater.inflate(R.layout.frg_album_page_item_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.navigationBarColor = resources.getColor(android.R.color.black)

        // 顶部 toolbar
        val toolbar = requireView().findViewById<Toolbar>(R.id.viewToolbarView)
        // The menu comes from getMenuResId, so a subclass that changes isLocalMode gets the
        // matching menu.
        toolbar.inflateMenu(getMenuResId())
        toolbar.setOnMenuItemClickListener { menuItem: MenuItem ->
            handleMenuItem(menuItem)
        }

        // 各类按钮点击
        requireView().findViewById<View>(R.id.viewSwitchShot).visibility = if (hasCamNum) View.VISIBLE else View.GONE
        // Each portrait control and its Land twin call the same kind of handler; setFullScreen
        // decides which of the two is visible.
        requireView().findViewById<PressImageView>(R.id.viewSwitchShot).setOnClickListener { onSwitchShot(it) }
        requireView().findViewById<PressImageView>(R.id.viewSwitchShotLand).setOnClickListener { onSwitchShotLand(it) }
        requireView().findViewById<ImageView>(R.id.bt_back).setOnClickListener { onBackClick(it) }
        requireView().findViewById<PressImageView>(R.id.viewFullScreen).setOnClickListener { onFullScreenClick(it) }
        requireView().findViewById<PressImageView>(R.id.viewCloseLand).setOnClickListener { onCloseLandClick(it) }
        requireView().findViewById<PressImageView>(R.id.viewDelete).setOnClickListener { onDeleteClick(it) }
        requireView().findViewById<PressImageView>(R.id.viewDeleteLand).setOnClickListener { onDeleteLandClick(it) }

        // Icons depend only on isLocalMode. They are set here once and again on every page
        // transform.
        updateShareIcons()
        requireView().findViewById<PressImageView>(R.id.viewShareDownload).setOnClickListener { onShareDownloadClick(it) }
        requireView().findViewById<PressImageView>(R.id.viewShareDownloadLand).setOnClickListener { onShareDownloadLandClick(it) }

        // The adapter is given this dialog's items list. Removals and shot switches below edit
        // that list and then notify this adapter by index.
        requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter = PreviewAdapter(items)
        // Opens on the item the host chose, without a scroll animation.
        requireView().findViewById<ViewPager2>(R.id.viewPager2).setCurrentItem(selectedIndex, false)
        requireView().findViewById<ViewPager2>(R.id.viewPager2).setPageTransformer { page: View, f: Float ->
            onPageTransform(page, f)
        }
    }

    /**
     * In landscape, back leaves full screen instead of closing: it flips the full-screen button
     * and requests portrait, consuming the key. In portrait, and for every other key, it returns
     * false so the dialog's normal handling runs.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                requireView().findViewById<PressImageView>(R.id.viewFullScreen).apply { isSelected = !isSelected }
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                return true
            }
        }
        return false
    }

    // ==================== AlbumPresenter.Callback2 ====================

    override fun onDeleted(path: List<String>, success: List<String>) {
        // The pager is updated before the host hears the result, so the item has already left the
        // list when the host reacts.
        applyDeletion(path, success)
        callback.onDeleted(path, success)
    }

    /**
     * Ignored: this dialog shows only the items passed at construction, minus deletions.
     */
    override fun onPageLoaded(newItems: List<MediaItem2>, index: Int) {
    }

    // ==================== 子类钩子 ====================

    /** 当前模式对应的菜单资源。 */
    open fun getMenuResId(): Int {
        return if (isLocalMode()) {
            R.menu.menu_album_page_item_local
        } else {
            R.menu.menu_album_page_item_preview
        }
    }

    /** 是否本地模式（本地文件分享 vs 远程下载）。默认 true。 */
    open fun isLocalMode(): Boolean {
        // Local mode shows the share icon and shares the file. Remote mode shows the download icon
        // and calls onNonLocalAction.
        return true
    }

    /** 远程模式下分享/下载按钮点击回调。默认空实现。 */
    open fun onNonLocalAction() {}

    /** 其它菜单项被点击时回调。默认空实现。 */
    open fun onOtherMenuItem(menuItem: MenuItem) {}

    // ==================== 清理 ====================

    private fun applyDeletion(deletedPaths: List<String>, successfulPaths: List<String>) {
        // Example: path ["/a.jpg"] with success ["/a.jpg"] removes that item, while success []
        // keeps it. The empty-list check below runs either way.
        if (deletedPaths.isNotEmpty() && deletedPaths.first() in successfulPaths) {
            // Only the first path of a delete result is removed from the pager, because
            // deleteCurrent always sends a single-element list; a path that failed to delete stays.
            val path = deletedPaths.first()
            val removeIndex = removeByPath(path)
            // -1 means the path was not found or items is not a MutableList; then nothing is
            // recorded and the adapter is not notified.
            if (removeIndex != -1) {
                removePath.add(path)
                requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter?.notifyItemRemoved(removeIndex)
            }
        }
        // When nothing is left, landscape cannot just close. The flag is set, the button flipped
        // and portrait requested, and onConfigurationChanged dismisses afterwards. In portrait the
        // dialog closes at once.
        if (items.isEmpty()) {
            if (requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                dismissPage = true
                val fullScreen = requireView().findViewById<PressImageView>(R.id.viewFullScreen)
                // The button is unselected again so its state matches portrait, as in onKey and
                // onFullScreenClick.
                fullScreen.isSelected = !fullScreen.isSelected
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                dismiss()
            }
        }
    }

    /** 按本地 / 远程模式切换分享与下载按钮的图标。 */
    fun updateShareIcons() {
        // Uses requireView, so it may only be called while the fragment's view exists.
        requireView().findViewById<PressImageView>(R.id.viewShareDownloadLand).setImageResource(
            if (isLocalMode()) R.drawable.care_ui_share else R.drawable.care_ui_download
        )
        requireView().findViewById<PressImageView>(R.id.viewShareDownload).setImageResource(
            if (isLocalMode()) R.drawable.care_ui_share else R.drawable.care_ui_download
        )
    }

    // ==================== 内部逻辑 ====================

    private fun handleMenuItem(menuItem: MenuItem): Boolean {
        val itemId = menuItem.itemId
        when (itemId) {
            R.id.menuShare -> shareCurrent()
            R.id.menuDelete -> showDeleteConfirm()
            else -> {
                onOtherMenuItem(menuItem)
            }
        }
        // Every click is reported as handled, including items passed to onOtherMenuItem.
        return true
    }

    private fun shareCurrent() {
        // Does nothing when the list is empty or the view is gone.
        if (items.isNotEmpty() && view?.findViewById<ViewPager2>(R.id.viewPager2) != null) {
            val item = items[requireView().findViewById<ViewPager2>(R.id.viewPager2).getCurrentItem()]
            val fileUri = MediaUris.getUri(requireContext(), item.mediaItemPath)
            // A wildcard MIME type chosen only from the item's video flag lets chooser targets for
            // any image or video format accept the stream.
            val shareType = if (item.isMediaItemVideo) "video/*" else "image/*"
            val shareIntent = ShareCompat.IntentBuilder.from(requireActivity())
                .setType(shareType)
                .setStream(fileUri)
                .createChooserIntent()
            // The chooser is started for a result only so onActivityResult can recognise
            // CODE_SHARE_ACTION and restore immersive mode.
            startActivityForResult(shareIntent, CODE_SHARE_ACTION)
        }
    }

    //==========界面交互=======
    private fun onSwitchShot(view: View) {
        // The current item's path is read both before and after switchShot, which edits the item
        // in place. The new path is then looked up to find the page to rebind. Only the debug log
        // uses the earlier path.
        val path = items[requireView().findViewById<ViewPager2>(R.id.viewPager2).getCurrentItem()].mediaItemPath
        items[requireView().findViewById<ViewPager2>(R.id.viewPager2).getCurrentItem()].switchShot()
        val path1 = items[requireView().findViewById<ViewPager2>(R.id.viewPager2).getCurrentItem()].mediaItemPath
        val indexOfPath = indexOfPath(path1)
        if (indexOfPath != -1) {
            requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter?.notifyItemChanged(indexOfPath)
        }
        Log.d("123->", "viewSwitchShot path=$path1   path1=$path")
    }

    private fun onSwitchShotLand(view: View) {
        // Same as onSwitchShot, without the log: switch in place, then rebind the page found by
        // the new path.
        items[requireView().findViewById<ViewPager2>(R.id.viewPager2).getCurrentItem()].switchShot()
        val indexOfPath = indexOfPath(items[requireView().findViewById<ViewPager2>(R.id.viewPager2).getCurrentItem()].mediaItemPath)
        if (indexOfPath != -1) {
            requireView().findViewById<ViewPager2>(R.id.viewPager2).adapter?.notifyItemChanged(indexOfPath)
        }
    }

    private fun onBackClick(view: View) {
        dismiss()
    }

    private fun onFullScreenClick(view: View) {
        // The button's selected state is the full-screen flag. Selected requests sensor landscape
        // and unselected requests sensor portrait; the layout itself changes later in
        // onConfigurationChanged.
        requireView().findViewById<PressImageView>(R.id.viewFullScreen).apply { isSelected = !isSelected }
        requireActivity().requestedOrientation = if (requireView().findViewById<PressImageView>(R.id.viewFullScreen).isSelected())
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }

    private fun onCloseLandClick(view: View) {
        // Shown only in full screen, where the button is selected, so this toggle returns to
        // portrait.
        requireView().findViewById<PressImageView>(R.id.viewFullScreen).apply { isSelected = !isSelected }
        requireActivity().requestedOrientation = if (requireView().findViewById<PressImageView>(R.id.viewFullScreen).isSelected())
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }

    private fun onDeleteClick(view: View) {
        // This and the landscape delete button both need the user's confirmation first.
        showDeleteConfirm()
    }

    private fun onDeleteLandClick(view: View) {
        showDeleteConfirm()
    }

    private fun onShareDownloadClick(view: View) {
        // Mode is checked at click time, so the action always matches the icon that
        // updateShareIcons last set.
        if (isLocalMode()) {
            shareCurrent()
        } else {
            onNonLocalAction()
        }
    }

    private fun onShareDownloadLandClick(view: View) {
        if (isLocalMode()) {
            shareCurrent()
        } else {
            onNonLocalAction()
        }
    }

    private fun onPageTransform(page: View, f: Float) {
        // Runs for every transform callback while paging, which keeps the icons in step with
        // isLocalMode.
        updateShareIcons()
    }

    //删除对应路径的图片，仅可变列表
    private fun removeByPath(path: String): Int {
        // Only a MutableList is edited; any other List returns -1. The first match is removed and
        // its index returned, e.g. paths [a, b, c] with b gives 1 and leaves [a, c]. The loop
        // returns right after removeAt, so the iterator is never advanced after the list changes.
        if (items is MutableList) {
            val iterator = items.iterator()
            var index = 0
            while (iterator.hasNext()) {
                val next = iterator.next()
                if (next.mediaItemPath == path) {
                    items.removeAt(index)
                    return index
                }
                index++
            }
        }
        return -1
    }

    private fun showDeleteConfirm() {
        // Cancel does nothing. OK deletes whichever page is current when it is pressed.
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.case_ui_core_delete_file_tips)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { dialog, which -> deleteCurrent(dialog, which) }
            .show()
    }

    private fun deleteCurrent(dialog: DialogInterface, which: Int) {
        // Deletion is only requested here. The list changes when the presenter calls onDeleted on
        // this dialog.
        val path = items[requireView().findViewById<ViewPager2>(R.id.viewPager2).getCurrentItem()].mediaItemPath
        val uri = items[requireView().findViewById<ViewPager2>(R.id.viewPager2).getCurrentItem()].mediaItemUri
        // On Android R and later, a content Uri goes through the Uri deleteFiles, which needs the activity.
        // Items without a Uri, or older releases, fall back to deleting by file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && uri != null) {
            // On Android R and later, when the item has a Uri, the overload that takes the
            // activity and both Uri and path lists is used. Otherwise only the path list is
            // passed.
            delegate.deleteFiles(requireActivity(), listOf(uri), listOf(path), this)
        } else {
            delegate.deleteFiles(listOf(path), this)
        }
        // Immersive flags are re-applied right after the request, whichever branch ran.
        restoreImmersive()
    }

    // ==================== 全屏 / 沉浸模式 ====================

    fun restoreImmersive() {
        // Only landscape is made immersive. In portrait, the state set by setFullScreen(false)
        // stays as it is.
        if (requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            dialog?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    private fun setFullScreen(full: Boolean) {
        if (full) {
            dialog?.window?.attributes?.apply { flags = flags or WindowManager.LayoutParams.FLAG_FULLSCREEN }
            // The attributes object is edited in place and then set back, because the window
            // applies changed LayoutParams only when they are assigned.
            dialog?.window?.attributes = dialog?.window?.attributes
            // Without layout limits, the content can extend under the system bars.
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            dialog?.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
        } else {
            // Clears only FLAG_FULLSCREEN by and-ing with its inverse, keeping every other flag.
            dialog?.window?.attributes?.apply { flags = flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv() }
            dialog?.window?.attributes = dialog?.window?.attributes
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            dialog?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
        // In full screen, the top bar, toolbar and portrait controls hide and their Land twins
        // show. Portrait does the reverse.
        requireView().findViewById<View>(R.id.topBar).visibility = if (full) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.viewToolbarView).visibility = if (full) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.viewFullScreen).visibility = if (full) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.viewShareDownload).visibility = if (full) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.viewDelete).visibility = if (full) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.viewCloseLand).visibility = if (full) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.viewDeleteLand).visibility = if (full) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.viewShareDownloadLand).visibility = if (full) View.VISIBLE else View.GONE
        // The shot-switch buttons are touched only when hasCamNum is set, so without it they keep
        // the visibility they already had.
        if (hasCamNum) {
            requireView().findViewById<View>(R.id.viewSwitchShotLand).visibility = if (full) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.viewSwitchShot).visibility = if (full) View.GONE else View.VISIBLE
        }
    }

    // ==================== Helper ====================

    // 仅在可变列表中查找
    private fun indexOfPath(path: String): Int {
        // A list that is not a MutableList returns -1 even when the path is present, so no page is
        // rebound in that case.
        if (items is MutableList) {
            var index = 0
            for (item in items) {
                if (item.mediaItemPath == path) return index
                index++
            }
        }
        return -1
    }

    private companion object {
        /**
         * Request code that onActivityResult uses to recognise the return from the share chooser.
         */
        const val CODE_SHARE_ACTION = 1024
    }
}
