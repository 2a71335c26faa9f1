package app.camera.album

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import app.album.viewmodel.AlbumItem
import cn.zs.tacam.App
import cn.zs.tacam.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.viewmodel.CaseViewModel
import ui.grouping.FileStorage
import ui.grouping.MediaQuery
import app.ui.image.grouping.album.AlbumPresenter
import java.text.SimpleDateFormat

/**
 * Serves the local camera album: every load reads a whole directory, and deletes report back
 * through both the callback and the event listener.
 */
internal class LocalCameraAlbumViewModel(
    lifecycleOwner: LifecycleOwner, context: Context
) : CaseViewModel(lifecycleOwner, context), AlbumPresenter {

    /**
     * Must be set through setEvent before either deleteFiles overload runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var event: AlbumEventListener

    // A new formatter on each use: overlapping loads parse on several IO threads.
    private val dateFormat get() = SimpleDateFormat("yyyyMMddHHmmss")

    /*
        Local file names carry their timestamp:
            names starting with "file" hold a two-digit-year timestamp split by '-'
            other names hold a timestamp after a three-character prefix, split by '-'
        When a name does not parse, the file's last-modified time is used.
     */
    private suspend fun getMedias(id: Int): List<AlbumItem> {
        // Playback and emergency ids list video files and snapshot ids list images, so any other
        // id is treated as images.
        val isVideo = (id == R.string.cam_playback || id == R.string.cam_emergency)
        // Directory types: 11 recordings, 33 emergency recordings, 22 snapshots
        val paramId = when (id) {
            R.string.cam_playback -> 11
            R.string.cam_emergency -> 33
            R.string.cam_snap -> 22
            else -> -1
        }
        // Any id outside the three cases maps to -1; on Android 11 and later that reaches the
        // throwing branch of the query below.
        val filePath = FileStorage.getDirectory(paramId)

        val fileList = mutableListOf<AlbumItem>()
        // Below Android 11 the directory is listed directly and timestamps come from file names;
        // from Android 11 on, MediaQuery supplies path, time and uri.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            filePath.listFiles { _, name ->
                if (isVideo) {
                    name.endsWith("mp4", true) || name.endsWith("ts", true) || name.endsWith("mov", true)
                } else
                    name.endsWith("jpg", true) || name.endsWith("png", true)
            }?.forEach {
                // A name without a '-' or too short for substring throws here, so the catch falls
                // back to lastModified instead of dropping the file.
                val item = try {
                    val name = it.name
                    val splitSub = name.split("-")
                    if (name.startsWith("file", true)) {
                        // For "file" names the extension is cut off after the dash, and "20" is
                        // prefixed to turn yyMMddHHmmss into the yyyyMMddHHmmss pattern.
                        val date = splitSub[0].substring(4) + splitSub[1].split(".")[0]
                        AlbumItem(it.absolutePath, dateFormat.parse("20$date").time, null)
                    } else {
                        val date = splitSub[0].substring(3) + splitSub[1]
                        // The extension is not cut off here; parse(String) reads from the start of
                        // the text and ignores anything left after the pattern.
                        AlbumItem(it.absolutePath, dateFormat.parse(date).time, null)
                    }
                } catch (e: Exception) {
                    // Items from the file listing have no Uri, unlike the queried ones.
                    AlbumItem(it.absolutePath, it.lastModified(), null)
                }
                fileList.add(item)
            }
        } else {
            val mediaQuery = MediaQuery(App.sInstance)
            val list = withContext(Dispatchers.IO) {
                val list = when (paramId) {
                    11 -> mediaQuery.queryVideos(filePath.absolutePath)
                    33 -> mediaQuery.queryVideos(filePath.absolutePath)
                    22 -> mediaQuery.queryImages(filePath.absolutePath)
                    else -> throw IllegalArgumentException("未支持的id = $paramId")
                }
                // Only this branch fills the uri that the Android 11 delete path needs.
                list.map { AlbumItem(it.path(), it.time(), it.uri()) }
            }
            fileList.addAll(list)
        }
        if (fileList.size > 1) {
            // Newest first by timestamp; lists of zero or one item are returned unsorted.
            fileList.sortWith(compareByDescending { it.mediaItemTime })
        }
        return fileList
    }

    override fun loadPage(
        id: Int,
        page: Int,
        isRearDir: Boolean,
        callback: AlbumPresenter.Callback2
    ) {
        scope.launch {
            delay(500)
            // Reading the directory and parsing names runs on the IO dispatcher, so the callback
            // below runs back in the scope's context.
            val list = withContext(Dispatchers.IO) {
                getMedias(id)
            }
            // The full album goes out on page 0, and every later page gets an empty list, which
            // stops further paging; isRearDir is not used.
            if (page > 0)
                callback.onPageLoaded(emptyList(), page)
            else {
                callback.onPageLoaded(list, page)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    override fun deleteFiles(
        activity: FragmentActivity,
        uris: List<Uri>,
        path: List<String>,
        callback: AlbumPresenter.Callback2
    ) {
        scope.launch {
            // Both outcomes refresh the listener; on failure no path is reported as deleted and
            // FileStorage is left untouched.
            val result = FileStorage.requestDelete(activity, uris)
            if (result) {
                FileStorage.removeFiles(path.toTypedArray())
                callback.onDeleted(path, path)
                event.onRefresh()
            } else {
                callback.onDeleted(path, emptyList())
                event.onRefresh()
            }

        }
    }

    /**
     * This overload has no API requirement and works from paths alone, unlike the Uri-based one
     * above.
     */
    override fun deleteFiles(path: List<String>, callback: AlbumPresenter.Callback2) {
        // Every requested path is reported as deleted without checking the result of deleteFiles().
        FileStorage.deleteFiles(path)
        callback.onDeleted(path, path)
        event.onRefresh()
    }

    // Select mode needs nothing from the local album.
    override fun onSelectModeChanged(selectable: Boolean) {}

    fun setEvent(event: AlbumEventListener) {
        this.event = event
    }

    /**
     * Only onRefresh is called from this class.
     */
    interface AlbumEventListener {
        fun onSelectedCountChanged(selectedCount: Int)
        fun onShowLoading(work: Boolean)

        fun onRefresh()
    }
}
