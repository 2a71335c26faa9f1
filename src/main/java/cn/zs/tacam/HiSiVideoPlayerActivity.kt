/*
 * Plays one media path in a full-screen player and turns a single action button into either share
 * or download. onCreate reads path, date and pageId from the extras that start puts in, starts
 * playback when the path is non-empty, and titles the screen with the date. updateShareButton sets
 * isLocalMedia from the current path, and onShareClicked reads that flag: a local path goes to the
 * system share chooser, a remote one goes to a download dialog. A successful download rewrites
 * path and calls updateShareButton again, so the same button then shares the saved file.
 */
package cn.zs.tacam

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import ui.grouping.FileStorage
import ui.grouping.MediaUris
import common.base.app.list.source.DownloadItem2 as DownloadItem
import com.xiao.nicevideoplayer.NiceVideoPlayer
import com.xiao.nicevideoplayer.TxVideoPlayerController
import m.mifan.acase.core.downloader.DownloaderDialog
import java.text.SimpleDateFormat
import java.util.ArrayList

class HiSiVideoPlayerActivity : AppCompatActivity() {
    /**
     * Current media location; starts as the "path" extra and is replaced by the saved file's path
     * after a download.
     */
    private var path = ""
    /**
     * Derived by updateShareButton from path; onShareClicked branches on it.
     */
    private var isLocalMedia = false

    @Suppress("unused")
    fun doNothing() {
    }

    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        setContentView(R.layout.activity_hisi_video_player)

        findViewById<ImageView>(R.id.viewClose).setOnClickListener { finish() }
        path = intent?.getStringExtra("path") ?: ""

        val date = intent?.getLongExtra("date", 0)
        val pageId = intent?.getIntExtra("pageId", 0)

        if (path.isNotEmpty()) {
            findViewById<NiceVideoPlayer>(R.id.viewPlayer).apply {
                setUp(path, null)
                // The controller title is the last path segment, e.g. "/dir/clip.mp4" gives
                // "clip.mp4".
                setController(TxVideoPlayerController(this@HiSiVideoPlayerActivity).also { it.setTitle(path.split("/").last()) })
                start()
            }
        }

        updateShareButton()

        // A date of 0, which is also getLongExtra's default when the extra is absent, leaves the
        // title as the layout sets it.
        if (date == null || date != 0L) {
            val formatDate = SimpleDateFormat("yyyy-MM-dd HH:mm").format(date)
            findViewById<TextView>(R.id.viewTextTitle).text = formatDate.toString()
        }

        findViewById<LinearLayout>(R.id.viewButtonDownloadShare).setOnClickListener { view ->
            onShareClicked(pageId, view)
        }
    }

    private fun updateShareButton() {
        //file is local ?
        isLocalMedia = path.contains("http://").not() && path.contains("https://").not()

        //for share button
        findViewById<TextView>(R.id.viewDownloadShare)
            .text = if (isLocalMedia) resources.getString(R.string.share_text) else resources.getString(
            R.string.download_text
        )

        findViewById<ImageView>(R.id.iconActionDownloadShare)
            .setImageResource(if (isLocalMedia) R.drawable.share_blue else R.drawable.download_blue)
    }

    private fun shareMedia() {
        val mimeType: String = if (!path.endsWith(".MP4", true) &&
            !path.endsWith(".ts", true) &&
            !path.endsWith(".mov", true)
        ) "image/*" else "video/*"
        val shareIntentBuilder = ShareCompat.IntentBuilder.from(this)
            .setType(mimeType)

        // If no Uri is found for the path, no chooser is shown and the click does nothing.
        MediaUris.getUri(this@HiSiVideoPlayerActivity, path)?.also {
            shareIntentBuilder.addStream(it)
            startActivity(shareIntentBuilder.createChooserIntent())
        }
    }

    /**
     * Maps the pageId string resource to the same code onShareClicked uses for the download
     * directory, so both ask FileStorage with one code; an unknown page gives -1.
     */
    fun buildFilePath(pageId: Int, fileName: String): String {
        return FileStorage.getFilePath(
            when (pageId) {
                R.string.cam_playback -> 11
                R.string.cam_snap -> 22
                R.string.cam_emergency -> 33
                else -> -1
            }, fileName
        )
    }

    /**
     * 下载成功后，修改path成可分享的地址
     */
    private fun onShareClicked(pageId: Int?, view: View) {
        if (isLocalMedia) {
            shareMedia()
        } else {
            val type = when (pageId) {
                R.string.cam_playback -> 11
                R.string.cam_snap -> 22
                R.string.cam_emergency -> 33
                else -> -1
            }

            // Downloads the single remote file into the directory FileStorage gives for the page's
            // code, keeping its last path segment as the file name.
            DownloaderDialog(this, FileStorage.getDirectory(type)).apply {
                val item = DownloadItem(path, path.split("/").last())

                val downloadItems = ArrayList<DownloadItem>().also { it.add(item) }
                Log.d(
                    "123-->", "下载Type:${type} path=${item.path} fileName=${item.fileName}"
                )
                show(downloadItems, object : DownloaderDialog.Event {
                    override fun onDownloadSuccess(paths: List<String>) {
                        //下载后  路径需要修改
                        path = buildFilePath(pageId!!, item.fileName)
                        //修改后,更新按钮状态
                        updateShareButton()
                    }

                    override fun onComplete() {

                    }

                })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player started in onCreate.
        findViewById<NiceVideoPlayer>(R.id.viewPlayer).release()
    }

    companion object {
        @JvmStatic
        fun start(context: Context, path: String, date: Long, pageId: Int) {
            val intent = Intent(context, HiSiVideoPlayerActivity::class.java)
            intent.putExtra("path", path)
            intent.putExtra("date", date)
            intent.putExtra("pageId", pageId)
            context.startActivity(intent)
        }
    }
}
