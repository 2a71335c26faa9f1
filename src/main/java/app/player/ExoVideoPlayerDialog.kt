/*
 * Plays one album item in a full-screen dialog with an ExoSimplePlayer, and lets the user step
 * through pathList, delete, download or share the item, and take screenshots. The current item is
 * held in currentPath (what is played, a file path or a URL), currentPathUrl (its URL as listed in
 * pathList) and currentDate. Previous/next and a finished download change these and then call
 * reloadMedia, which loads the player and relabels the controls. Landscape buttons first record an
 * action in pendingScreenChange and rotate the activity; onConfigurationChanged then re-lays out
 * the view and runs that action. Deletion goes through the AlbumPresenter, whose onDeleted reply
 * is passed on to callback and closes the dialog.
 */
package app.player

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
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
import androidx.fragment.app.FragmentActivity
import app.ui.image.TIME_FORMAT_DEFAULT
import app.ui.image.TIME_FORMAT_FIVE
import app.ui.image.TIME_FORMAT_FOUR
import app.ui.image.TIME_FORMAT_ONE
import app.ui.image.TIME_FORMAT_THREE
import app.ui.image.TIME_FORMAT_TWO
import cn.zs.tacam.App
import cn.zs.tacam.R
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.xiao.nicevideoplayer.NiceTextureView
import app.exoplayer.ExoSimplePlayer
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import app.allelin.API_HOST_IP_HISI
import m.mifan.acase.core.cameraHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.ArrayList
import m.mifan.acase.core.downloader.DownloaderDialog
import ui.grouping.FileStorage
import ui.grouping.MediaItem2
import ui.grouping.MediaUris
import app.ui.image.grouping.album.AlbumPresenter
import app.ui.image.grouping.album.AlbumPresenter.Callback2
import common.base.app.list.source.DownloadItem2
import ui.grouping.media.DownloadDelegate

/**
 * 还可以 对接三种下载
 */
class ExoVideoPlayerDialog(
    private val delegate: AlbumPresenter,
    private var path: String,
    private var pathUrl: String,
    private val pageId: Int,
    private val date: Long,
    private val callback: Callback2,
    private val pathList: List<MediaItem2>
) : DialogFragment(), Callback2, DialogInterface.OnKeyListener {
    // The system re-creates a player that was open (after a restart) through this constructor; it
    // has no album to play then, so it closes at once (see onCreate).
    constructor() : this(NoAlbum, "", "", 0, 0L, NoAlbum, emptyList())

    /**
     * Created in onViewCreated; onPause and onDestroyView use it, so both rely on the view having
     * been created first.
     */
    private lateinit var exoSimplePlayer: ExoSimplePlayer
    /**
     * What the player loads: a file path or a URL. reloadMedia decides from it whether the action
     * button shares or downloads.
     */
    private var currentPath: String = path
    /**
     * The item's URL as listed in pathList; indexOfPath also matches on it, so the position is
     * still found while currentPath is a downloaded copy.
     */
    private var currentPathUrl: String = pathUrl
    private var isRemote = false
    private var currentDate: Long = date
    /**
     * Action to run once a rotation ends: SCREEN_CHANGE_DELETE, SCREEN_CHANGE_SHARE_DOWNLOAD, or
     * -1 for none. showDeleteDialog and shareOrDownload reset it to -1, so each recorded action
     * runs only once.
     */
    private var pendingScreenChange = -1
    private var isFullscreen = false
    private lateinit var viewFullscreenButton: ImageView
    /**
     * Runs after setFullscreen changes the requested orientation. The layout follows the new
     * orientation first, so a dialog opened by the pending action appears over the layout that is
     * now shown.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyFullscreenLayout(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        when (pendingScreenChange) {
            SCREEN_CHANGE_DELETE -> {
                showDeleteDialog()
            }
            SCREEN_CHANGE_SHARE_DOWNLOAD -> {
                shareOrDownload()
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), R.style.AppTheme2)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registered here because the Dialog from onCreateDialog exists by the time the view is
        // created; onKey then receives the back key.
        dialog?.setOnKeyListener(this)
        return inflater.inflate(R.layout.activity_exo_video_player, container, false)
    }



    /**
     * Back in landscape returns to portrait and is consumed. In portrait, returning false lets the
     * dialog handle back as usual, which closes it.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        var handled = false
        if (keyCode == KeyEvent.KEYCODE_BACK && requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            setFullscreen(false)
            handled = true
        }
        return handled
    }
    override fun onPause() {
        super.onPause()
        // Stopping on pause keeps playback from going on in the background; the player object
        // itself is kept until onDestroyView.
        exoSimplePlayer.stop()

    }

    // The player, its decoder and its listener go with the dialog's view.
    override fun onDestroyView() {
        super.onDestroyView()
        exoSimplePlayer.release()
    }

    @SuppressLint("SimpleDateFormat")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setNavigationBarColor(resources.getColor(R.color.colorPrimaryDark))
        viewFullscreenButton = view.findViewById(R.id.exo_fullscreen)
        view.findViewById<ImageView>(R.id.viewClose)
            .setOnClickListener { v: View? -> dismiss() }
        Log.d("123->", "path=$path")
        // exoSimplePlayer is created whatever the path, since reloadMedia, onPause and every
        // control use it; only a non-empty path is loaded here.
        view.findViewById<AspectRatioFrameLayout>(R.id.exo_content_frame)?.setAspectRatio(
            16f / 9f)
        // The texture view is handed to ExoSimplePlayer together with the PlayerView and
        // playerEvent, which receives its state changes.
        val texture = NiceTextureView(requireContext())
        val player_layout = view.findViewById<PlayerView>(R.id.viewPlayer)
        exoSimplePlayer = ExoSimplePlayer(player_layout, playerEvent, texture)
        if (currentPath.isNotEmpty()) {
            exoSimplePlayer.loadSource(currentPath)
        }
        // reloadMedia also sets isRemote and the share/download labels that the buttons set up
        // below rely on.
        reloadMedia()

        //刷新标题
        updateDateTitle(currentDate)
        view.findViewById<ImageView>(R.id.viewDelete)
            .setOnClickListener { showDeleteDialog() }
        // In portrait isLandscape() is false, so a tap goes fullscreen; in landscape a tap goes
        // back to portrait.
        viewFullscreenButton.setOnClickListener { setFullscreen(!isLandscape()) }
        // The landscape delete button records the action and rotates back to portrait;
        // onConfigurationChanged shows the confirmation once the rotation is done.
        view.findViewById<ImageView>(R.id.viewDeleteLand).setOnClickListener { v: View? ->
            pendingScreenChange = SCREEN_CHANGE_DELETE
            setFullscreen(!isLandscape())
        }

        view.findViewById<LinearLayout>(R.id.viewButtonDownloadShare)
            .setOnClickListener { shareOrDownload() }
        view.findViewById<ImageView>(R.id.viewDownloadShareLand)
            .setOnClickListener { v: View? ->
                pendingScreenChange = SCREEN_CHANGE_SHARE_DOWNLOAD
                setFullscreen(!isLandscape())
            }
        view.findViewById<ImageView>(R.id.bt_shot)
            .setOnClickListener { _: View? -> takeScreenshot() }
        view.findViewById<ImageView>(R.id.viewShotLand)
            .setOnClickListener { _: View? -> takeScreenshot() }
        // Reads view, which is only set once onViewCreated runs, so it is called at the end here.
        bindClickListeners()
    }

    private val playerEvent: ExoSimplePlayer.PlaybackCallback = object : ExoSimplePlayer.PlaybackCallback {
        override fun onErrorChanged(error: Boolean) {

        }

        // isReady drives the play/pause icon: ready shows pause, otherwise play. playEnd is not
        // read.
        override fun onPlayStateChanged(isReady: Boolean, playEnd: Boolean) {
            if (isReady) {
                view!!.findViewById<ImageView>(R.id.playerPlayView)
                    .setImageResource(R.drawable.player_pause)
            } else {
                view!!.findViewById<ImageView>(R.id.playerPlayView)
                    .setImageResource(R.drawable.player_play)
            }
        }

        override fun onPrepared() {

        }

    }

    override fun onPageLoaded(list: List<MediaItem2>, page: Int) {
        TODO("Not yet implemented")
    }

    /**
     * Reply from delegate.deleteFiles: passed on to the album's callback, then the dialog closes
     * whatever the success list holds.
     */
    override fun onDeleted(path: List<String>, success: List<String>) {
        callback.onDeleted(path, success)
        dismiss()
    }

    /**
     * Returns the last index whose mediaItemUrl equals target or currentPathUrl, else -1. Example:
     * with URLs [a, b, c], currentPath a downloaded copy of b and currentPathUrl b, the loop
     * yields 1.
     */
    private fun indexOfPath(target: String): Int {
        var index = -1
        for (i in pathList.indices) {
            if (pathList[i].mediaItemUrl == target || pathList[i].mediaItemUrl == currentPathUrl) {
                index = i
            }
        }
        return index
    }

    private fun bindClickListeners() {
        // Toggles on the player's own isPlaying and sets the icon at once, without waiting for
        // onPlayStateChanged.
        view!!.findViewById<ImageView>(R.id.playerPlayView).setOnClickListener { _: View? ->
            val isPlaying = exoSimplePlayer.isPlaying
            if (isPlaying) {
                exoSimplePlayer.pause()
                view!!.findViewById<ImageView>(R.id.playerPlayView)
                    .setImageResource(R.drawable.player_play)
            } else {
                exoSimplePlayer.play()
                view!!.findViewById<ImageView>(R.id.playerPlayView)
                    .setImageResource(R.drawable.player_pause)
            }
        }
        view!!.findViewById<ImageView>(R.id.playerPreviousView).setOnClickListener {
            val currentIndex = indexOfPath(currentPath)
            // Both -1 (item not found) and 0 (first item) stop here with a toast.
            if (currentIndex <= 0) {
                Toast.makeText(requireContext(), R.string.text_no_previous_video, Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            val mediaItem = pathList[currentIndex - 1]
            currentPathUrl = mediaItem.mediaItemUrl
            // Plays a downloaded copy when one exists for the page's storage type, else streams
            // the URL. currentPathUrl keeps the URL either way, so indexOfPath still finds the
            // item.
            currentPath = if (isLocalFileExists(pageId, mediaItem.mediaItemFileName)) {
                getLocalPath(pageId, mediaItem.mediaItemFileName)
            } else {
                mediaItem.mediaItemUrl
            }
            currentDate = mediaItem.mediaItemTime
            reloadMedia()
            updateDateTitle(currentDate)
        }
        view!!.findViewById<ImageView>(R.id.playerNextView).setOnClickListener {
            val size = pathList.size
            val indexOfPath: Int = indexOfPath(currentPath)
            // With size 3 and index 2 this stops; index -1 moves on to item 0. An empty list gives
            // -1 >= -1 and stops.
            if (indexOfPath >= size - 1) {
                Toast.makeText(requireContext(), R.string.text_no_next_video, Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            val mediaItem = pathList[indexOfPath + 1]
            currentPathUrl = mediaItem.mediaItemUrl
            currentPath = if (isLocalFileExists(pageId, mediaItem.mediaItemFileName)) {
                getLocalPath(pageId, mediaItem.mediaItemFileName)
            } else {
                mediaItem.mediaItemUrl
            }
            currentDate = mediaItem.mediaItemTime
            reloadMedia()
            updateDateTitle(currentDate)
        }
    }

    /**
     * Maps the page's string id to the storage type passed to FileStorage; any other page gives
     * -1. getLocalPath and shareOrDownload use the same mapping and must stay in step with it.
     */
    private fun isLocalFileExists(pageId: Int, fileName: String): Boolean {
        // storage type of the page's files
        val type = when (pageId) {
            R.string.cam_snap -> 22
            R.string.cam_playback -> 11
            R.string.cam_emergency -> 33
            else -> -1
        }
        return FileStorage.hasFile(type, fileName)
    }

    /**
     * Same mapping as isLocalFileExists; it is used after that check passes or after a download
     * succeeds.
     */
    fun getLocalPath(pageId: Int, fileName: String): String {
        // storage type of the page's files
        val type = when (pageId) {
            R.string.cam_snap -> 22
            R.string.cam_playback -> 11
            R.string.cam_emergency -> 33
            else -> -1
        }
        return FileStorage.getFilePath(type, fileName)
    }

    private fun isLandscape(): Boolean {
        // Reads the requested orientation rather than the current configuration, so it reflects
        // setFullscreen at once, before the rotation completes.
        return requireActivity().requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    /**
     * Only requests the orientation and updates the button icon and resize mode; the layout itself
     * changes later in onConfigurationChanged through applyFullscreenLayout.
     */
    private fun setFullscreen(full: Boolean) {
        requireActivity().requestedOrientation =
            if (full) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        viewFullscreenButton.setImageResource(if (full) R.drawable.exo_controls_fullscreen_exit else R.drawable.ic_fullscreen_white_24dp)
        view!!.findViewById<PlayerView>(R.id.viewPlayer).resizeMode =
            if (full) AspectRatioFrameLayout.RESIZE_MODE_FILL else AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
    }

    private fun showDeleteDialog() {
        // Cleared first so that the next rotation does not open this dialog again.
        pendingScreenChange = -1
        // The player is released once the user confirms, so Cancel leaves it playing.
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.case_ui_core_delete_file_tips)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                exoSimplePlayer.release()
                // Paths containing ZSTaCam are deleted through the presenter by that path or by
                // its MediaStore Uri, and other paths by hisiPath. With a DownloadCallback, the
                // copy named by currentPathUrl is deleted instead, unless that URL is empty or
                // itself contains ZSTaCam.
                if (currentPath.contains("ZSTaCam")) {
                    if (callback is DownloadDelegate.DownloadCallback) {
                        if (currentPathUrl.isNotEmpty() && !currentPathUrl.contains("ZSTaCam")) {
                            delegate.deleteFiles(listOf(hisiPath(currentPathUrl)), this)
                        }
                    } else {
                        // On Android 11 (R) and later, a shared-storage item is deleted through
                        // its MediaStore Uri. If the item is not in the list or has no Uri, nothing
                        // is deleted and the dialog stays open.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val indexOfPath = indexOfPath(currentPath)
                            val media = pathList.getOrNull(indexOfPath)
                            val mediaItemUri = media?.mediaItemUri
                            if (mediaItemUri != null) {
                                delegate.deleteFiles(requireActivity(), listOf(mediaItemUri), listOf(currentPath), this)
                            }
                        } else {
                            delegate.deleteFiles(listOf(currentPath), this)
                        }
                    }
                } else {
                    delegate.deleteFiles(listOf(hisiPath(currentPath)), this)
                }
            }
            .show()
    }

    private fun shareOrDownload() {
        // Cleared first so that a later rotation does not run this again.
        pendingScreenChange = -1
        if (isRemote) shareMedia() else {
            // Playback stops while the download dialog runs; reloadMedia loads the item again on
            // success.
            exoSimplePlayer.stop()
            // storage type of the page's files
            var type = -1
            when (pageId) {
                R.string.cam_snap -> type = 22
                R.string.cam_playback -> type = 11
                R.string.cam_emergency -> type = 33
            }
            val downloaderDialog = DownloaderDialog(requireActivity(), FileStorage.getDirectory(type))
            val list = ArrayList<DownloadItem2>()
            val item = DownloadItem2(currentPath, currentPath.split("/").last())
            list.add(item)
            Log.d("123-->", "下载Type:" + type + " path=" + item.path + " fileName=" + item.fileName)
            downloaderDialog.show(list, object : DownloaderDialog.Event {
                override fun onDownloadSuccess(paths: List<String>) {
                    // The player switches to the downloaded copy. reloadMedia then sees a path
                    // without http and turns the button into share.
                    currentPath = getLocalPath(pageId, item.fileName)
                    if (callback is DownloadDelegate.DownloadCallback) {
                        callback.onDownloaded(paths, paths)
                    }
                    reloadMedia()
                }
                override fun onComplete() {

                }
            })
        }
    }

    private fun takeScreenshot() {
        // Shown while the frame is saved on the IO dispatcher.
        val view_progress = view!!.findViewById<View>(R.id.loadProgress)
        view_progress!!.visibility = View.VISIBLE
        GlobalScope.launch(Dispatchers.IO) {
            // Saved in the directory of storage type 22, the type that the cam_snap page maps to.
            val path = exoSimplePlayer.saveScreenshot(FileStorage.getDirectory(22).absolutePath)
            // Keeps the progress view up for 500 ms more before it is hidden.
            delay(500)
            withContext(Dispatchers.Main) {
                // This runs after the coroutine resumes, maybe after the dialog is dismissed, so it
                // keeps to the progress view and its context that were taken before.
                view_progress.visibility = View.GONE
                // An empty path means that no file was saved.
                if (path != "") {
                    Toast.makeText(view_progress.context, R.string.shot_image_save_local, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(view_progress.context, R.string.shot_image_save_local_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun reloadMedia() {
        isRemote = !currentPath.contains("http://") && !currentPath.contains("https://")
        // Paused before loading, so the old item stops before the new source replaces it.
        exoSimplePlayer.pause()
        exoSimplePlayer.loadSource(currentPath)
        view!!.findViewById<TextView>(R.id.viewDownloadShare).text =
            if (isRemote) resources.getString(R.string.share_text) else resources.getString(R
                .string.download_text)
        view!!.findViewById<ImageView>(R.id.iconActionDownloadShare)
            .setImageResource(if (isRemote) R.drawable.share_blue else R.drawable.download_blue)
        view!!.findViewById<ImageView>(R.id.viewDownloadShareLand)
            .setImageResource(if (isRemote) R.drawable.share_landscape else R.drawable.download_landscape)
        // The delete buttons follow the requested orientation, matching what applyFullscreenLayout
        // shows.
        view!!.findViewById<ImageView>(R.id.viewDelete)
            .setVisibility(if (isLandscape()) View.GONE else View.VISIBLE)
        view!!.findViewById<ImageView>(R.id.viewDeleteLand)
            .setVisibility(if (isLandscape()) View.VISIBLE else View.GONE)
    }

    /**
     * Called with the orientation from the new configuration: landscape gives full set to true,
     * portrait gives false.
     */
    private fun applyFullscreenLayout(full: Boolean) {
        val viewPlayer = view!!.findViewById<PlayerView>(R.id.viewPlayer)
        val params = viewPlayer.layoutParams
        val dm = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(dm)
        if (full) {
            val layoutParams = dialog?.window?.attributes
            if (layoutParams != null) {
                // OR adds FLAG_FULLSCREEN without touching the window's other flags; the portrait
                // branch removes only that bit by AND with its inverse.
                layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            }
            dialog?.window?.attributes = layoutParams
            dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            dialog?.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            val layoutParams = dialog?.window?.attributes
            if (layoutParams != null) {
                layoutParams.flags = layoutParams.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            }
            dialog?.window?.attributes = layoutParams
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            dialog?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            // Height 0 together with dimensionRatio H,16:9 lets ConstraintLayout derive the height
            // from the width: a 1080 px width gives about 608 px.
            params.height = 0
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            (params as ConstraintLayout.LayoutParams).dimensionRatio = "H,16:9"
        }
        // Assigning layoutParams again requests a new layout with the changed size.
        view!!.findViewById<PlayerView>(R.id.viewPlayer).layoutParams = params
        // Fullscreen hides the portrait controls and shows their landscape counterparts; portrait
        // does the reverse.
        view!!.findViewById<View>(R.id.viewClose).visibility =
            if (full) View.GONE else View.VISIBLE
        view!!.findViewById<View>(R.id.viewTextTitle).visibility =
            if (full) View.GONE else View.VISIBLE
        view!!.findViewById<View>(R.id.viewDelete).visibility =
            if (full) View.GONE else View.VISIBLE
        view!!.findViewById<View>(R.id.viewDeleteLand).visibility =
            if (full) View.VISIBLE else View.GONE
        view!!.findViewById<View>(R.id.viewButtonDownloadShare).visibility =
            if (full) View.GONE else View.VISIBLE
        view!!.findViewById<View>(R.id.viewShotLand).visibility =
            if (full) View.VISIBLE else View.GONE
        view!!.findViewById<View>(R.id.viewDownloadShareLand).visibility =
            if (full) View.VISIBLE else View.GONE
    }

    private fun updateDateTitle(mDate: Long) {
        // A zero date leaves the title as it was.
        if (mDate != 0L) {
            // time format codes from the app settings
            val format: SimpleDateFormat? = when (App.sInstance.getCurrentTimeFormat()) {
                // Each setting value selects the date pattern shown in the title.
                TIME_FORMAT_DEFAULT -> {
                    SimpleDateFormat(App.sInstance.getSystemDefaultDateFormat())
                }
                TIME_FORMAT_ONE -> {
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                }
                TIME_FORMAT_TWO -> {
                    SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                }
                TIME_FORMAT_THREE -> {
                    SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                }
                TIME_FORMAT_FOUR -> {
                    SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
                }
                TIME_FORMAT_FIVE -> {
                    SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                }
                else -> {
                    null
                }
            }
            // mDate is formatted as milliseconds since the epoch.
            view!!.findViewById<TextView>(R.id.viewTextTitle).text = format?.format(mDate).toString()
        }
    }

    private fun shareMedia() {
        // Paths ending in .MP4, .ts or .mov, in any letter case, are shared as video; anything
        // else is shared as an image.
        val formatType: String =
            if (currentPath.endsWith(".MP4", true) || currentPath.endsWith(".ts", true) || currentPath.endsWith(".mov", true)) "video/*" else "image/*"
        val builder = ShareCompat.IntentBuilder.from(requireActivity()).setType(formatType)
        // When there is no Uri for the path, nothing is shared.
        val uri = MediaUris.getUri(requireContext(), currentPath) ?: return
        builder.addStream(uri)
        startActivity(builder.createChooserIntent())
    }

    companion object {
        /**
         * Values of pendingScreenChange; -1 stands for no pending action.
         */
        const val SCREEN_CHANGE_DELETE = 1
        const val SCREEN_CHANGE_SHARE_DOWNLOAD = 2
    }
}

/**
 * The path a HiSilicon camera deletes a file by: its URL without the host (both players use it).
 * Other cases keep the URL: the camera.host setting can give both camera families the same host.
 */
internal fun hisiPath(url: String) =
    if (CaseManager.getActiveCase().getChip() == Chip.Hisi) url.replace("http://${cameraHost(API_HOST_IP_HISI)}/", "") else url

/** What a player that the system re-creates stands on in place of its album until it closes. */
internal object NoAlbum : AlbumPresenter, Callback2 {
    /**
     * Every member is empty, so calls made before the re-created dialog closes have no effect.
     */
    override fun loadPage(id: Int, page: Int, isRearDir: Boolean, callback: Callback2) {}
    override fun deleteFiles(path: List<String>, callback: Callback2) {}
    override fun deleteFiles(activity: FragmentActivity, uris: List<Uri>, path: List<String>, callback: Callback2) {}
    override fun onPageLoaded(list: List<MediaItem2>, page: Int) {}
    override fun onDeleted(path: List<String>, success: List<String>) {}
}
