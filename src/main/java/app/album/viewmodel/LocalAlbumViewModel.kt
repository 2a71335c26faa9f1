/*
 * Lists the photo or video files in the FileStorage directory, chosen by file extension, and
 * deletes files for a local album screen. loadPage and the Android 11+ deleteFiles run in the view
 * model's coroutine scope, and every result goes back through Callback2.
 */
package app.album.viewmodel

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import cn.zs.tacam.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.viewmodel.ScopeViewModel
import ui.grouping.FileStorage
import app.ui.image.grouping.album.AlbumPresenter
import java.io.File

// 本地相册（真实数据）
class LocalAlbumViewModel(lifecycleOwner: LifecycleOwner, context: Context) :
    ScopeViewModel(lifecycleOwner, context), AlbumPresenter {

    /**
     * Every page request returns the whole filtered list; page is only echoed back and isRearDir
     * is not read.
     */
    override fun loadPage(id: Int, page: Int, isRearDir: Boolean, callback: AlbumPresenter.Callback2) {
        scope.launch {
            delay(500L)
            // The directory scan runs on the IO dispatcher, and the callback then runs back in the
            // launching context.
            val list = withContext(Dispatchers.IO) { queryAlbum(id) }
            callback.onPageLoaded(list, page)
        }
    }

    override fun onSelectModeChanged(selectable: Boolean) {
    }

    override fun deleteFiles(
        path: List<String>,
        callback: AlbumPresenter.Callback2,
    ) {
        // Runs synchronously and passes the given paths as both arguments of onDeleted.
        FileStorage.deleteFiles(path)
        callback.onDeleted(path, path)
    }

    /**
     * 查询相册
     */
    private fun queryAlbum(id: Int): List<AlbumItem> {
        // Any id other than the photo string resource selects video extensions; for example,
        // cam_setting_photo accepts only jpg and png.
        val isVideo = id != R.string.cam_setting_photo

        // listFiles returns null when the directory is missing or unreadable, which becomes an
        // empty list.
        val list = FileStorage.getDirectory()
            .listFiles { file, name -> isAcceptedFile(isVideo, file, name) }
            ?.map { AlbumItem(it.absolutePath, it.lastModified()) }
            ?: emptyList()
        return list.sorted()
    }

    private fun isAcceptedFile(
        isVideo: Boolean,
        file: File,
        name: String,
    ): Boolean {
        // Suffixes match case-insensitively, so "A.MP4" is accepted in video mode.
        if (isVideo) {
            if (!name.endsWith("mp4", true)
                && !name.endsWith("ts", true)
                && !name.endsWith("mov", true)
            ) return false
        } else {
            if (!name.endsWith("jpg", true)
                && !name.endsWith("png", true)
            ) return false
        }
        return true
    }

    /**
     * Requires API level 30 (Android 11) or higher.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    override fun deleteFiles(
        activity: FragmentActivity,
        uris: List<Uri>,
        path: List<String>,
        callback: AlbumPresenter.Callback2,
    ) {
        scope.launch {
            // Files are removed and reported as deleted only when requestDelete returns true;
            // otherwise onDeleted gets an empty deleted list.
            if (FileStorage.requestDelete(activity, uris)) {
                FileStorage.removeFiles(path.toTypedArray())
                callback.onDeleted(path, path)
            } else {
                callback.onDeleted(path, listOf())
            }
        }
    }
}
