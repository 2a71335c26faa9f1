/*
 * Adapts the case layer's media operations to the album screen's DownloadDelegate contract,
 * turning album tab ids into media types or storage codes. Page loads and deletions run as
 * coroutines in scope, call case and hand results back through the presenter's Callback2. UI
 * feedback such as loading indicators, delete completion and download requests goes out through an
 * AlbumEvent. setEvent must therefore be called before any delete, download or destroy call reads
 * the lateinit event.
 */
package app.camera.album

import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import cn.zs.tacam.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.MEDIA_TYPE_EMERGENCY
import m.mifan.acase.core.MEDIA_TYPE_PHOTO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.downloader.DownloaderDialog
import m.mifan.acase.core.viewmodel.CaseViewModel
import com.bumptech.glide.Glide
import ui.grouping.FileStorage
import app.ui.image.grouping.album.AlbumPresenter
import ui.grouping.media.DownloadDelegate
import common.base.app.list.source.DownloadItem2 as DownloadEntry

class CameraAlbumViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    CaseViewModel(lifecycleOwner, context), DownloadDelegate {

    /**
     * Tab ids in display order; loadPage, getLocalPath and isDownloaded map only these three ids
     * to a media type or storage code.
     */
    val albumTitleList = intArrayOf(
        R.string.cam_playback,
        R.string.cam_snap,
        R.string.cam_emergency
    )

    private lateinit var event: AlbumEvent
    private var restore = false
    /**
     * Captured once at construction, so later work mode changes on case are not reflected in this
     * value.
     */
    private val lastMode = case.currentWorkMode
    /**
     * Guards clearImageCache so Glide's caches are wiped only on the first page load of this
     * instance.
     */
    private var first = true
    /**
     * Passed to getMediaFiles as true only for the first load after creation, or after destroy
     * resets it.
     */
    private var isFirst = true

    interface AlbumEvent {
        fun onShowLoading(work: Boolean)
        fun onSelectedCountChanged(selectedCount: Int)
        fun onDeleteComplete()
        fun setDownloadDialogVisible(show: Boolean)
        fun onDestroyed()
        fun requestDownload(path: List<DownloadEntry>, pageId: Int, callback: DownloadDelegate.DownloadCallback)
    }

    /**
     * Bridges DownloaderDialog events to a DownloadCallback, reporting the downloaded paths as
     * both arguments of onDownloaded.
     */
    class DownloadListener(
        private val callback: DownloadDelegate.DownloadCallback,
        private val complete: () -> Unit
    ) : DownloaderDialog.Event {
        override fun onDownloadSuccess(path: List<String>) {
            callback.onDownloaded(path, path)
        }

        override fun onComplete() {
            complete()
        }
    }

    /**
     * The memory cache is cleared on the calling dispatcher and the disk cache on IO; the flag is
     * dropped only after both finish.
     */
    private suspend fun clearImageCache() {
        if (first) {
            Glide.get(context).clearMemory()
            withContext(Dispatchers.IO) {
                Glide.get(context).clearDiskCache()
            }
            first = false
        }
    }

    /**
     * An empty list completes at once without showing the loading indicator; otherwise the
     * indicator stays on until the coroutine reports results.
     */
    private fun deleteRequest(path: List<String>, callback: AlbumPresenter.Callback2) {
        if (path.isEmpty()) {
            event.onDeleteComplete()
            return
        }
        event.onShowLoading(true)
        scope.launch {
            val result: Map<String, Boolean> = case.deleteMediaFiles(path)
            // Keeps only paths whose delete succeeded; with input a and b and result a=true,
            // b=false, onDeleted receives [a, b] and [a].
            val deleted = result.filter { it.value }.map { it.key }

            callback.onDeleted(path, deleted)
            event.onDeleteComplete()
            event.onShowLoading(false)
        }
    }

    /**
     * An id outside albumTitleList throws IllegalArgumentException synchronously, before any
     * coroutine starts.
     */
    private fun loadAlbumRequest(id: Int, page: Int, isRearDir: Boolean, callback: AlbumPresenter.Callback2) {
        val mediaType = when (id) {
            R.string.cam_snap -> MEDIA_TYPE_PHOTO
            R.string.cam_playback -> MEDIA_TYPE_VIDEO
            R.string.cam_emergency -> MEDIA_TYPE_EMERGENCY
            else -> throw IllegalArgumentException()
        }
        scope.launch {
            clearImageCache()
            withContext(Dispatchers.IO) {
                val mediaList = case.getMediaFiles(mediaType, page, isRearDir, isFirst)
                // Cleared after the first fetch, so the next page request sends false.
                isFirst = false
                withContext(Dispatchers.Main) {
                    // Switched to Main so the callback runs on the UI thread.
                    callback.onPageLoaded(mediaList, page)
                }
            }
        }
    }

    private fun start() {
        scope.launch {
            restore = case.checkStopWorking()
        }
    }

    /**
     * An unknown id maps to -1, which is still passed to FileStorage.
     */
    override fun getLocalPath(id: Int, fileName: String): String {
        // Storage type code for the album tab
        val type = when (id) {
            R.string.cam_snap -> 22
            R.string.cam_playback -> 11
            R.string.cam_emergency -> 33
            else -> -1
        }
        return FileStorage.getFilePath(type, fileName)
    }

    override fun isDownloaded(id: Int, fileName: String): Boolean {
        val type = when (id) {
            R.string.cam_snap -> 22
            R.string.cam_playback -> 11
            R.string.cam_emergency -> 33
            else -> -1
        }
        return FileStorage.hasFile(type, fileName)
    }

    override fun deleteFiles(
        activity: FragmentActivity,
        uris: List<Uri>,
        path: List<String>,
        callback: AlbumPresenter.Callback2
    ) {

    }

    /**
     * Empty lists are ignored, so no download dialog is requested for them.
     */
    override fun download(path: MutableList<DownloadEntry>, pageId: Int, callback: DownloadDelegate.DownloadCallback) {
        if (path.isNotEmpty()) {
            event.requestDownload(path, pageId, callback)
        }
    }

    override fun setDownloadDialogVisible(show: Boolean) {
        event.setDownloadDialogVisible(show)
    }

    override fun loadPage(id: Int, page: Int, isRearDir: Boolean, callback: AlbumPresenter.Callback2) {
        loadAlbumRequest(id, page, isRearDir, callback)
    }

    override fun deleteFiles(path: List<String>, callback: AlbumPresenter.Callback2) {
        deleteRequest(path, callback)
    }

    /**
     * Playback is stopped first, and the 1500 ms delay keeps the loading indicator up before
     * onDestroyed is sent.
     */
    fun destroy() {
        event.onShowLoading(true)
        scope.launch {
            case.playback(false)
            isFirst = true
            kotlinx.coroutines.delay(1500)
            event.onShowLoading(false)
            event.onDestroyed()
        }
    }

    fun createDownloadListener(callback: DownloadDelegate.DownloadCallback, complete: () -> Unit): DownloadListener {
        return DownloadListener(callback, complete)
    }

    /**
     * True only when camNUm is at least 2.
     */
    fun hasMultipleCameras() = case.camNUm > 1

    fun setEvent(event: AlbumEvent) {
        this.event = event
        println("======lastMode:${lastMode}")
    }
}
