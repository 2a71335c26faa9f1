/*
 * Plays one video from an album list inside a full-screen dialog. The user can step through the
 * list, switch camera angle, rotate to landscape, delete, download or share the clip, and grab a
 * frame. The player view is registered with NiceVideoPlayerManager and driven by a
 * TxVideoPlayerController, whose full-screen, bar-visibility and play-state events call back into
 * this fragment. currentPath, currentPathUrl and currentDate track the clip on screen; navigation,
 * camera switching and a finished download change them, and updateControls then recomputes
 * isLocalMedia and the labels. Landscape actions record a pending action and request a rotation,
 * and onConfigurationChanged runs that action once the layout is rearranged.
 */
package app.player

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ShareCompat
import androidx.fragment.app.DialogFragment
import app.ui.image.TIME_FORMAT_DEFAULT
import app.ui.image.TIME_FORMAT_FIVE
import app.ui.image.TIME_FORMAT_FOUR
import app.ui.image.TIME_FORMAT_ONE
import app.ui.image.TIME_FORMAT_THREE
import app.ui.image.TIME_FORMAT_TWO
import app.ui.image.showToast
import app.camera.menu.API_HOST_IP_MS
import m.mifan.acase.core.cameraHost
import ui.grouping.FileStorage
import ui.grouping.MediaItem2
import ui.grouping.MediaUris
import app.ui.image.grouping.album.AlbumPresenter
import app.ui.image.grouping.album.AlbumPresenter.Callback2
import ui.grouping.media.DownloadDelegate.DownloadCallback
import common.base.app.list.source.DownloadItem2
import media.ffmpeg.DownloadResult
import media.ffmpeg.DownloadTask
import cn.zs.tacam.App
import cn.zs.tacam.R
import cn.zs.caeuicore.widget.PressImageView
import com.bumptech.glide.Glide
import com.xiao.nicevideoplayer.NiceVideoPlayer
import com.xiao.nicevideoplayer.NiceVideoPlayerManager
import com.xiao.nicevideoplayer.TxVideoPlayerController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.downloader.DownloaderDialog
import java.text.SimpleDateFormat

/**
 * The fragment is its own Callback2, so the AlbumPresenter delete calls report back to onDeleted
 * here. The outer callback only learns of deletes and downloads that the fragment forwards.
 * pathList is read for previous/next navigation and MediaStore uris, and it is never modified
 * here.
 */
class HISIVideoPlayerFragment(
    private val delegate: AlbumPresenter,
    private var path: String,
    private var pathUrl: String,
    private val pageId: Int,
    private val date: Long,
    private val callback: Callback2,
    private val pathList: List<MediaItem2>,
    private val isLocalAlbum: Boolean = false
) : DialogFragment(), Callback2, DialogInterface.OnKeyListener, TxVideoPlayerController.OnClickFullScreenListener,
    TxVideoPlayerController.OnPlayStateChangeListener, TxVideoPlayerController.OnTopBottomViewVisibleListener {

    // The system re-creates a player that was open (after a restart) through this constructor; it
    // has no album to play then, so it closes at once (see onCreate).
    constructor() : this(NoAlbum, "", "", 0, 0L, NoAlbum, emptyList())

    /**
     * Values for screenChangeDone; -1 means no action waits for a rotation.
     */
    companion object {
        const val SCREEN_CHANGE_DELETE = 1
        const val SCREEN_CHANGE_SHARE_DOWNLOAD = 2
    }

    private var isLocalMedia = false
    /**
     * Holds the task started by startCompress, whose result reports the .mp4 target path.
     */
    var asyncTask: DownloadTask? = null
    /**
     * The action to run when the next configuration change arrives. confirmDelete and
     * startDownload both reset it to -1 first, so a later rotation does not repeat the action.
     */
    private var screenChangeDone = -1
    /**
     * Starts as the constructor path. Navigation may point it at a local copy, camera switching
     * may rewrite it, and a successful download points it at the downloaded file.
     */
    private var currentPath = path
    /**
     * Keeps the list item's url even when currentPath is a local copy, so currentMediaIndex can
     * still find the item after the path changes.
     */
    private var currentPathUrl = pathUrl
    private var currentDate = date

    // Index of the last list item whose url matches the current path or url, -1 if none
    private val currentMediaIndex: Int
        get() = pathList.indexOfLast { it.mediaItemUrl == currentPath || it.mediaItemUrl == currentPathUrl }

    /**
     * Any restored instance is closed, not only one built by the no-arg constructor, because the
     * constructor arguments are not part of the saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    /**
     * A plain Dialog styled with AppTheme2; the layout comes from onCreateView.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), R.style.AppTheme2)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The dialog already exists when onCreateView runs, so the Back-key handler in onKey can
        // be attached here.
        getDialog()?.setOnKeyListener(this)
        return inflater.inflate(R.layout.activity_hisi_video_player, container, false)
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Back in landscape only leaves full screen and consumes the key. Returning false anywhere
        // else lets the dialog handle Back and dismiss as usual.
        if (keyCode != KeyEvent.KEYCODE_BACK || requireActivity().requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            return false
        }
        setFullScreen(false)
        return true
    }

    @SuppressLint("SimpleDateFormat")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.navigationBarColor = resources.getColor(R.color.colorPrimaryDark)
        requireView().findViewById<ImageView>(R.id.viewClose).setOnClickListener { dismiss() }

        Log.d("123->", "path=$path")

        // An empty path leaves the player unset; the controls and time text below are still filled
        // in.
        if (currentPath.isNotEmpty()) {
            requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setPlayerType(NiceVideoPlayer.TYPE_IJK)
            requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setContentView(requireView().findViewById(R.id.playerParentView))

            // Registering the player with the manager lets onStop release it through
            // NiceVideoPlayerManager.
            NiceVideoPlayerManager.instance().setCurrentNiceVideoPlayer(requireView().findViewById(R.id.viewPlayer))
            requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setUp(currentPath, null)

            val controller = TxVideoPlayerController(requireActivity())
            controller.setTitle(currentPath.split("/").last())
            controller.setLenght(98000)
            controller.setOnClickFullScreenListener(this)
            controller.setOnTopBottomViewVisibleListener(this)
            controller.setOnPlayStateChangeListener(this)

            // A path containing "ZSTaCam" is loaded by Glide as its own thumbnail. Otherwise the
            // thumbnail sits under a "thumb" prefix, e.g. ".../mnt/mmc/a.mp4" becomes
            // ".../thumb/mnt/mmc/a.mp4".
            val thumbUrl = if (currentPath.contains("ZSTaCam")) currentPath else currentPath.replace("mnt/mmc", "thumb/mnt/mmc")
            Glide.with(this).load(thumbUrl).into(controller.imageView())

            requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setController(controller)
            requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).start()
        }

        // The switch-camera button appears only when the active case has more than one camera and
        // the clip is served from the camera host (matched case-insensitively).
        if (CaseManager.getActiveCase().camNUm > 1 && currentPath.contains(cameraHost(API_HOST_IP_MS), true)) {
            requireView().findViewById<View>(R.id.viewSwitchShot).visibility = View.VISIBLE
        }

        updateControls()
        updateTimeText(currentDate)

        // Toggles between the two camera views of the same clip. A "ch0" path with "F." becomes
        // "ch1" with "R.", e.g. ".../ch0/A_0001F.MP4" becomes ".../ch1/A_0001R.MP4", and the
        // reverse case maps back. A "reardir" path has "/reardir" removed. Any other path gets
        // "/reardir" inserted after the host, so two presses return the original path.
        requireView().findViewById<PressImageView>(R.id.viewSwitchShot).setOnClickListener {
            if (currentPath.contains(cameraHost(API_HOST_IP_MS), true)) {
                val switchedPath = when {
                    currentPath.contains("ch0", true) && currentPath.contains("F.", true) ->
                        currentPath.replace("ch0", "ch1").replace("F.", "R.")
                    currentPath.contains("ch1", true) && currentPath.contains("R.", true) ->
                        currentPath.replace("ch1", "ch0").replace("R.", "F.")
                    currentPath.contains("reardir", true) ->
                        currentPath.replace("/reardir", "")
                    else ->
                        currentPath.replace(cameraHost(API_HOST_IP_MS), cameraHost(API_HOST_IP_MS) + "/reardir")
                }
                // The old stream is released before setUp and start load the switched path.
                // currentPath is updated last, so the title, thumbnail and player all use
                // switchedPath.
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).releaseStop()
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.setTitle(switchedPath.split("/").last())

                // For a camera-host path the thumbnail is fetched from "/thumb" inserted right
                // after the host.
                val thumbLink = if (switchedPath.contains("ZSTaCam")) switchedPath else switchedPath.replace(cameraHost(API_HOST_IP_MS), cameraHost(API_HOST_IP_MS) + "/thumb")
                Glide.with(this).load(thumbLink).into(requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.imageView())

                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setUp(switchedPath, null)
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).start()
                currentPath = switchedPath
            }
        }

        // Same toggle as the portrait button, shown in landscape instead. Its thumbnail inserts
        // "thumb/" before "mnt/mmc", like the initial load.
        requireView().findViewById<PressImageView>(R.id.viewSwitchShotLand).setOnClickListener {
            if (currentPath.contains(cameraHost(API_HOST_IP_MS), true)) {
                val switchedPath = when {
                    currentPath.contains("ch0", true) && currentPath.contains("F.", true) ->
                        currentPath.replace("ch0", "ch1").replace("F.", "R.")
                    currentPath.contains("ch1", true) && currentPath.contains("R.", true) ->
                        currentPath.replace("ch1", "ch0").replace("R.", "F.")
                    currentPath.contains("reardir", true) ->
                        currentPath.replace("/reardir", "")
                    else ->
                        currentPath.replace(cameraHost(API_HOST_IP_MS), cameraHost(API_HOST_IP_MS) + "/reardir")
                }
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).releaseStop()
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.setTitle(switchedPath.split("/").last())

                val thumbLink = if (switchedPath.contains("ZSTaCam")) switchedPath else switchedPath.replace("mnt/mmc", "thumb/mnt/mmc")
                Glide.with(this).load(thumbLink).into(requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.imageView())

                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setUp(switchedPath, null)
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).start()
                currentPath = switchedPath
            }
        }

        // In portrait, delete asks for confirmation at once.
        requireView().findViewById<ImageView>(R.id.viewDelete).setOnClickListener { confirmDelete() }

        // In landscape, the delete is deferred. Toggling full screen requests a rotation, and
        // onConfigurationChanged calls confirmDelete after the layout has switched.
        requireView().findViewById<ImageView>(R.id.viewDeleteLand).setOnClickListener {
            screenChangeDone = SCREEN_CHANGE_DELETE
            setFullScreen(!requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).isFullScreen())
        }

        // The portrait button runs startDownload directly. That method decides between download,
        // share and doing nothing from isLocalMedia and isLocalAlbum.
        requireView().findViewById<LinearLayout>(R.id.viewButtonDownloadShare).setOnClickListener { startDownload() }

        requireView().findViewById<PressImageView>(R.id.viewDownloadShareLand).setOnClickListener {
            if (isLocalMedia && !isLocalAlbum) {
                requireContext().showToast(R.string.downloaded_text)
            } else {
                // The download (or, for local album media, the share) is deferred until the
                // orientation change arrives in onConfigurationChanged. Other local media only
                // shows the "downloaded" toast.
                screenChangeDone = SCREEN_CHANGE_SHARE_DOWNLOAD
                setFullScreen(!requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).isFullScreen())
            }
        }

        // Portrait and landscape shot buttons both capture the current frame.
        requireView().findViewById<PressImageView>(R.id.bt_shot).setOnClickListener { onShotImage() }

        requireView().findViewById<PressImageView>(R.id.viewShotLand).setOnClickListener { onShotImage() }

        setupClickListeners()
    }

    private fun setupClickListeners() {
        // Toggles playback from the player's state: playing or buffering-while-playing pauses, and
        // paused or buffering-while-paused restarts. Any other state, such as idle or completed,
        // ignores the tap.
        requireView().findViewById<ImageView>(R.id.playerPlayView).setOnClickListener {
            if (requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).isPlaying() ||
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).isBufferingPlaying()) {
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).pause()
            } else if (requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).isPaused() ||
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).isBufferingPaused()) {
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).restart()
            }
        }

        // Moves one item back from currentMediaIndex. An index of 0 or -1 (current path not in the
        // list) shows the "no previous" toast.
        requireView().findViewById<ImageView>(R.id.playerPreviousView).setOnClickListener {
            val index = currentMediaIndex
            if (index > 0) {
                val item = pathList[index - 1]
                currentPathUrl = item.mediaItemUrl
                // A copy already stored on the device under this page's storage type is played in
                // preference to the remote url.
                currentPath = if (hasLocalFile(pageId, item.mediaItemFileName)) getLocalPath(pageId, item.mediaItemFileName) else item.mediaItemUrl
                currentDate = item.mediaItemTime

                // The center controls are hidden while the new clip loads; the controller's bar
                // events show them again through setControlCenterVisible.
                requireView().findViewById<View>(R.id.playerControlCenterView).visibility = View.GONE
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).releaseStop()
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.setTitle(currentPath.split("/").last())

                val thumbUrl = if (currentPath.contains("ZSTaCam")) currentPath else currentPath.replace("mnt/mmc", "thumb/mnt/mmc")
                Glide.with(this).load(thumbUrl).into(requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.imageView())

                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setUp(currentPath, null)
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).start()
                // updateControls re-evaluates local/remote state for the new path, so the
                // download/share label matches the new clip.
                updateControls()
                updateTimeText(currentDate)
            } else {
                Toast.makeText(requireContext(), R.string.text_no_previous_video, Toast.LENGTH_SHORT).show()
            }
        }

        // Moves one item forward. If the current path is not in the list, the index is -1, so with
        // 3 items -1 < 2 holds and item 0 plays. An empty list gives -1 < -1, which is false, and
        // the "no next" toast.
        requireView().findViewById<ImageView>(R.id.playerNextView).setOnClickListener {
            val total = pathList.size
            val index = currentMediaIndex
            if (index < total - 1) {
                val item = pathList[index + 1]
                currentPathUrl = item.mediaItemUrl
                currentPath = if (hasLocalFile(pageId, item.mediaItemFileName)) getLocalPath(pageId, item.mediaItemFileName) else item.mediaItemUrl
                currentDate = item.mediaItemTime

                requireView().findViewById<View>(R.id.playerControlCenterView).visibility = View.GONE
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).releaseStop()
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.setTitle(currentPath.split("/").last())

                val thumbUrl = if (currentPath.contains("ZSTaCam")) currentPath else currentPath.replace("mnt/mmc", "thumb/mnt/mmc")
                Glide.with(this).load(thumbUrl).into(requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.imageView())

                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setUp(currentPath, null)
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).start()
                updateControls()
                updateTimeText(currentDate)
            } else {
                Toast.makeText(requireContext(), R.string.text_no_next_video, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Maps the album page resource to the FileStorage type code and asks whether that storage
     * holds the file name. A page other than the three listed passes -1.
     */
    private fun hasLocalFile(pageId: Int, fileName: String): Boolean {
        val sd = when(pageId) {
            R.string.cam_emergency -> 33
            R.string.cam_snap -> 22
            R.string.cam_playback -> 11
            else -> -1
        }
        return FileStorage.hasFile(sd, fileName)
    }

    /**
     * Uses the same page-to-type mapping as hasLocalFile, so a file reported present here resolves
     * to its stored path.
     */
    fun getLocalPath(pageId: Int, fileName: String): String {
        val sd = when(pageId) {
            R.string.cam_emergency -> 33
            R.string.cam_snap -> 22
            R.string.cam_playback -> 11
            else -> -1
        }
        return FileStorage.getFilePath(sd, fileName)
    }

    /**
     * Reads the orientation this fragment requested, not the current display orientation. It
     * therefore reports landscape as soon as setFullScreen(true) has run.
     */
    private fun isLandscape(): Boolean = requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

    /**
     * The controller's full-screen button goes through the same path as the landscape action
     * buttons.
     */
    override fun onClickFullScreenListener(full: Boolean) = setFullScreen(full)

    /**
     * The center play/previous/next controls follow the controller's top and bottom bars.
     */
    override fun onViewVisible(visible: Boolean) = setControlCenterVisible(visible)

    /**
     * The player mode and controller are switched first; requesting the orientation then triggers
     * the configuration change that rearranges the dialog's layout.
     */
    private fun setFullScreen(isFullscreen: Boolean) {
        val orientation = if (isFullscreen) {
            requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setCurrentMode(NiceVideoPlayer.MODE_FULL_SCREEN)
            requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.onPlayModeChanged(NiceVideoPlayer.MODE_FULL_SCREEN)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setCurrentMode(NiceVideoPlayer.MODE_NORMAL)
            requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).playerController.onPlayModeChanged(NiceVideoPlayer.MODE_NORMAL)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        requireActivity().requestedOrientation = orientation
    }

    fun setControlCenterVisible(isShow: Boolean) {
        val visibility = if (isShow) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.playerControlCenterView).visibility = visibility
    }

    /**
     * Keeps the center play button's icon in step with the player. Both playing states show the
     * pause icon and both paused states show the play icon. Preparing hides the center controls.
     */
    override fun onPlayStateChange(playState: Int) {
        when (playState) {
            NiceVideoPlayer.STATE_PREPARING -> requireView().findViewById<View>(R.id.playerControlCenterView).visibility = View.GONE
            NiceVideoPlayer.STATE_BUFFERING_PLAYING -> requireView().findViewById<ImageView>(R.id.playerPlayView).setImageResource(R.drawable.player_pause)
            NiceVideoPlayer.STATE_PLAYING -> requireView().findViewById<ImageView>(R.id.playerPlayView).setImageResource(R.drawable.player_pause)
            NiceVideoPlayer.STATE_PAUSED -> requireView().findViewById<ImageView>(R.id.playerPlayView).setImageResource(R.drawable.player_play)
            NiceVideoPlayer.STATE_BUFFERING_PAUSED -> requireView().findViewById<ImageView>(R.id.playerPlayView).setImageResource(R.drawable.player_play)
            8 -> requireView().findViewById<View>(R.id.playerControlCenterView).visibility = View.GONE
        }
    }

    /**
     * The layout is rearranged for the new orientation before any pending delete or download runs,
     * so the confirmation or downloader dialog opens over the new layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayoutForOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        when (screenChangeDone) {
            SCREEN_CHANGE_DELETE -> confirmDelete()
            SCREEN_CHANGE_SHARE_DOWNLOAD -> startDownload()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * view may be null once the view is destroyed, so the lookup is guarded before releasing the
     * player.
     */
    override fun onPause() {
        super.onPause()
        if (view?.findViewById<NiceVideoPlayer>(R.id.viewPlayer) != null) {
            requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).release()
        }
    }

    /**
     * Releases whichever player the manager holds as current, which onViewCreated set to this
     * fragment's player.
     */
    override fun onStop() {
        super.onStop()
        NiceVideoPlayerManager.instance().releaseNiceVideoPlayer()
    }

    private fun confirmDelete() {
        // The pending rotation action is cleared. Playback is released once the user confirms, so
        // Cancel leaves the video playing.
        screenChangeDone = -1

        AlertDialog.Builder(requireContext())
            .setMessage(R.string.case_ui_core_delete_file_tips)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).release()
                // A path containing "ZSTaCam" is treated as a local file, and how it is deleted
                // depends on the callback type and the API level.
                if (currentPath.contains("ZSTaCam")) {
                    // With a DownloadCallback, the remote original is deleted through hisiPath of
                    // currentPathUrl. This happens only when that url is set and is not itself a
                    // "ZSTaCam" path.
                    if (callback is DownloadCallback) {
                        if (currentPathUrl.isNotEmpty() && !currentPathUrl.contains("ZSTaCam")) {
                            val deletePaths = listOf(hisiPath(currentPathUrl))
                            delegate.deleteFiles(deletePaths, this)
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // On API 30 and later the local file is deleted through the MediaStore uri
                        // of the current list item. A null uri, or no such item, skips the delete.
                        val uri = pathList.getOrNull(currentMediaIndex)?.mediaItemUri
                        if (uri != null) {
                            delegate.deleteFiles(requireActivity(), listOf(uri), listOf(currentPath), this)
                        }
                    } else {
                        // Below API 30, the local file is deleted by its path.
                        delegate.deleteFiles(listOf(currentPath), this)
                    }
                } else {
                    // A remote clip is deleted by passing currentPath through hisiPath.
                    val deletePaths = listOf(hisiPath(currentPath))
                    delegate.deleteFiles(deletePaths, this)
                }
            }
            .show()
    }

    override fun onPageLoaded(list: List<MediaItem2>, page: Int) {
        TODO("Not yet implemented")
    }

    /**
     * The returned result overrides only getTargetPath, which reports targetPath.
     */
    private fun createDownloadResult(
        path: String,
        localPath: String,
        isCancel: Boolean = false,
        error: Exception? = null,
        targetPath: String
    ): DownloadResult {
        return object : DownloadResult() {
            override fun getTargetPath(): String {
                return targetPath
            }
        }
    }

    /**
     * Local media is not downloaded: it is shared when the fragment shows the local album and
     * otherwise left as it is. Remote media releases the player and opens the downloader for one
     * item named by the last path segment.
     */
    private fun startDownload() {
        screenChangeDone = -1
        if (isLocalMedia) {
            if (isLocalAlbum) shareFile()
            return
        }
        requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).release()
        // The same page-to-type mapping as hasLocalFile picks the target directory, so a
        // downloaded file is found there by later navigation.
        val type = when (pageId) {
            R.string.cam_emergency -> 33
            R.string.cam_snap -> 22
            R.string.cam_playback -> 11
            else -> -1
        }
        val directory = FileStorage.getDirectory(type)
        val dialog = DownloaderDialog(requireActivity(), directory)
        val items = ArrayList<DownloadItem2>()
        items.add(DownloadItem2(currentPath, currentPath.split("/").last()))

        Log.d("123-->", "下载Type:$type path=${items[0].path} fileName=${items[0].fileName}")

        // On success, currentPath points at the stored copy, the callback receives the downloaded
        // list as both arguments, and updateControls turns the remote label into "downloaded" or
        // "share".
        dialog.show(items, object : DownloaderDialog.Event {
            override fun onDownloadSuccess(list: List<String>) {
                currentPath = getLocalPath(pageId, items[0].fileName)
                if (callback is DownloadCallback) {
                    callback.onDownloaded(list, list)
                }
                updateControls()
            }

            override fun onComplete() {}
        })
    }

    /**
     * Delete results from the presenter are passed to the album callback, and then the player
     * closes whatever the outcome.
     */
    override fun onDeleted(path: List<String>, success: List<String>) {
        callback.onDeleted(path, success)
        dismiss()
    }

    // Replaces a trailing ".ts" extension with ".mp4"
    fun toMp4Path(path: String): String {
        // Matching ignores case. For "clip.ts", length 7 minus 2 keeps "clip." and appending "mp4"
        // gives "clip.mp4"; "A.TS" gives "A.mp4".
        var result = path
        if (path.endsWith(".ts", true)) {
            result = path.substring(0, path.length - 2) + "mp4"
        }
        return result
    }

    /**
     * The target is the .mp4 form of the current path. The task is given the result first and then
     * run with the probe arguments for the current path.
     */
    private fun startCompress() {
        val targetPath = toMp4Path(currentPath)
        asyncTask = DownloadTask()
        asyncTask?.setResult(
            createDownloadResult(
                path,
                currentPath,
                targetPath = targetPath
            )
        )
        asyncTask?.execute(buildProbeArgs(currentPath))
    }

    /**
     * The format string is split on single spaces into an argument array, e.g. "-i a.ts -vcodec
     * copy -acodec copy a.mp4" yields seven elements.
     */
    private fun buildConvertArgs(srcFile: String, targetFile: String): Array<String> {
        return String.format("-i %s -vcodec copy -acodec copy %s", srcFile, targetFile).split(Regex(" ")).toTypedArray()
    }

    /**
     * "-i a.ts -hide_banner" splits into ["-i", "a.ts", "-hide_banner"].
     */
    private fun buildProbeArgs(srcFile: String): Array<String> {
        return String.format("-i %s -hide_banner", srcFile).split(Regex(" ")).toTypedArray()
    }

    private fun shareFile() {
        val mimeType =
            if (currentPath.endsWith(".MP4", true) || currentPath.endsWith(".ts", true) || currentPath.endsWith(".mov", true)) {
                "video/*"
            } else {
                "image/*"
            }
        val shareBuilder = ShareCompat.IntentBuilder.from(requireActivity()).setType(mimeType)
        val uri = MediaUris.getUri(requireContext(), currentPath) ?: return
        shareBuilder.addStream(uri)
        startActivity(shareBuilder.createChooserIntent())
    }

    /**
     * Called after every change of currentPath that can alter local/remote state. It also re-runs
     * setUp on the player with the current path.
     */
    private fun updateControls() {
        val path = currentPath
        isLocalMedia = !path.contains("http://") && !path.contains("https://")
        requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).setUp(currentPath, null)

        // Remote media shows "download". Local media shows "share" in the local album and
        // "downloaded" elsewhere.
        requireView().findViewById<TextView>(R.id.viewDownloadShare).text = when {
            !isLocalAlbum && isLocalMedia -> resources.getString(R.string.downloaded_text)
            isLocalMedia && isLocalAlbum -> resources.getString(R.string.share_text)
            else -> resources.getString(R.string.download_text)
        }

        requireView().findViewById<ImageView>(R.id.iconActionDownloadShare).setImageResource(if (isLocalMedia && isLocalAlbum) R.drawable.share_blue else R.drawable.download_blue)
        requireView().findViewById<PressImageView>(R.id.viewDownloadShareLand).setImageResource(if (isLocalMedia && isLocalAlbum) R.drawable.share_landscape else R.drawable.download_landscape)

        // The portrait and landscape delete buttons are mutually exclusive, chosen by the
        // requested orientation.
        requireView().findViewById<ImageView>(R.id.viewDelete).visibility = if (!isLandscape()) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.viewDeleteLand).visibility = if (isLandscape()) View.VISIBLE else View.GONE

        // For a clip without a second camera view, both switch buttons are hidden. This undoes the
        // visibility onViewCreated may have set for an earlier clip.
        if (CaseManager.getActiveCase().camNUm > 1 && path.contains(cameraHost(API_HOST_IP_MS), true)) {
            requireView().findViewById<View>(R.id.viewSwitchShot).visibility = if (isLandscape()) View.GONE else View.VISIBLE
            requireView().findViewById<View>(R.id.viewSwitchShotLand).visibility = if (isLandscape()) View.VISIBLE else View.GONE
        } else {
            requireView().findViewById<View>(R.id.viewSwitchShot).visibility = View.GONE
            requireView().findViewById<View>(R.id.viewSwitchShotLand).visibility = View.GONE
        }
    }

    /**
     * full is true when the new configuration is landscape. It toggles the window between
     * immersive full screen and normal, resizes the player, and swaps portrait controls for
     * landscape ones.
     */
    private fun updateLayoutForOrientation(full: Boolean) {
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)

        if (full) {
            // The FLAG_FULLSCREEN bit is set on the window attributes, which are then reapplied.
            // The portrait branch clears only that bit with an and-not mask, so other flags are
            // kept.
            dialog?.window?.attributes?.also { it.flags = it.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN }
            dialog?.window?.setAttributes(dialog?.window?.attributes)
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            dialog?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            dialog?.window?.attributes?.also { it.flags = it.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv() }
            dialog?.window?.setAttributes(dialog?.window?.attributes)
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            dialog?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }

        // In portrait, height 0 with ratio "H,16:9" makes the constraint layout derive the height
        // from the width. For example, a 1080 px wide player is 607 px tall. Landscape fills the
        // parent and clears the ratio.
        val layoutParams = requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).layoutParams as ConstraintLayout.LayoutParams
        if (full) {
            layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            layoutParams.dimensionRatio = ""
        } else {
            layoutParams.height = 0
            layoutParams.dimensionRatio = "H,16:9"
        }
        requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer).layoutParams = layoutParams

        requireView().findViewById<View>(R.id.viewClose).visibility = if (full) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.viewTextTitle).visibility = if (full) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.viewDelete).visibility = if (full) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.viewDeleteLand).visibility = if (full) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.viewButtonDownloadShare).visibility = if (full) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.viewShotLand).visibility = if (full) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.viewDownloadShareLand).visibility = if (full) View.VISIBLE else View.GONE

        // Switch buttons change only for multi-camera clips on the camera host; otherwise
        // updateControls has already hidden both.
        if (CaseManager.getActiveCase().camNUm > 1 && currentPath.contains(cameraHost(API_HOST_IP_MS), true)) {
            requireView().findViewById<View>(R.id.viewSwitchShot).visibility = if (full) View.GONE else View.VISIBLE
            requireView().findViewById<View>(R.id.viewSwitchShotLand).visibility = if (full) View.VISIBLE else View.GONE
        }
    }

    private fun onShotImage() {
        val player = requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer)
        val progress = requireView().findViewById<View>(R.id.loadProgress)
        progress.visibility = View.VISIBLE
        // The screenshot is written on the IO dispatcher. The progress view is hidden on the main
        // thread 500 ms after shotImage returns. The views are looked up beforehand, so a player
        // closed in the meantime is not asked for its view.
        GlobalScope.launch(Dispatchers.IO) {
            // FileStorage type 22 is the one hasLocalFile maps cam_snap to, so the captured frame
            // goes to the same storage as snapshots.
            player.shotImage(FileStorage.getDirectory(22).absolutePath)
            delay(500L)
            withContext(Dispatchers.Main) {
                progress.visibility = View.GONE
            }
        }
    }

    /**
     * A zero date leaves the title text unchanged. Otherwise the pattern follows the app's
     * time-format setting, and the default setting uses the system's date format.
     */
    private fun updateTimeText(mDate: Long) {
        if (mDate != 0L) {
            val format = when (App.sInstance.getCurrentTimeFormat()) {
                TIME_FORMAT_DEFAULT -> SimpleDateFormat(App.sInstance.getSystemDefaultDateFormat())
                TIME_FORMAT_ONE -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                TIME_FORMAT_TWO -> SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                TIME_FORMAT_THREE -> SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                TIME_FORMAT_FOUR -> SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
                TIME_FORMAT_FIVE -> SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                else -> null
            }
            requireView().findViewById<TextView>(R.id.viewTextTitle).text = format?.format(mDate).toString()
        }
    }
}
