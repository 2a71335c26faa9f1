/*
 * A horizontal progress dialog runs a batch of downloads through a Downloader backed by an
 * HttpDownloader that writes into saveDirectory. The dialog shows each file's name and progress.
 * It also records which files succeeded. A batch starts with show(paths, event), which resets
 * state, registers the dialog for download callbacks, queues the items and shows the dialog. When
 * no work remains, the dialog closes itself. Closing it scans the saved files and reports the
 * source paths to the listener. Activities locked to sensor landscape get their navigation bar
 * hidden again.
 */
package m.mifan.acase.core.downloader

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import m.mifan.acase.R
import common.base.app.list.source.DownloadItem2
import java.io.File

class DownloaderDialog(private val mContext: Context, saveDirectory: File) : ProgressDialog(mContext), m.mifan.acase.core.downloader.Event {
    private val mainHandler = Handler(Looper.getMainLooper())

    private val downloader = Downloader()
    /**
     * Pairs of (source path, local path) for downloads that ended without cancel or error. Cleared
     * when each batch starts and read by scan() on dismiss.
     */
    private val complete = mutableListOf<Pair<String, String>>()
    var event: DownloaderDialog.Event? = null
    private var button: TextView? = null

    init {
        downloader.setDelegate(HttpDownloader(saveDirectory))
        setProgressStyle(STYLE_HORIZONTAL)

        // scan() runs before event is cleared, so the listener receives onDownloadSuccess first
        // and onComplete second.
        this.setOnDismissListener {
            downloader.removeEvent(this)
            downloader.remove()

            scan()

            event?.onComplete()
            event = null
        }
        // The handler is empty, so a tap only triggers the dialog's default dismissal, which runs
        // the dismiss listener above.
        this.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.resources.getString(android.R.string.cancel)) { _, _ ->

        }
    }

    @SuppressLint("WrongConstant")
    private fun hideNavigation() {
        // Only a FragmentActivity requesting SCREEN_ORIENTATION_SENSOR_LANDSCAPE gets immersive
        // mode. Any other context is left unchanged.
        if (mContext is FragmentActivity && mContext.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            var uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or//隐藏虚拟按键
                    View.SYSTEM_UI_FLAG_FULLSCREEN
            Log.d("123->", "隐藏虚拟按键")
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            val decorView = window?.decorView
            decorView?.systemUiVisibility = uiOptions
        }
    }

    private fun scan() {
        // If nothing succeeded, there is no media scan and no onDownloadSuccess call.
        if (complete.isEmpty()) {
            return
        }
        // local files go to the media scanner, the source paths go to the listener
        val localPaths = complete.map { it.second }.toTypedArray()
        println("============scan:${localPaths.joinToString()} ${event}")
        MediaScannerConnection.scanFile(context, localPaths, null, null)
        val list = complete.map { it.first }
        event?.onDownloadSuccess(list)
    }

    override fun dismiss() {
        super.dismiss()
        hideNavigation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.decorView?.setOnSystemUiVisibilityChangeListener { visibility -> hideNavigation() }
    }

    override fun onDownloadBegin(path: String, index: Int) {
        val name = path.split("/").last()

        setTitle("${context.resources.getString(R.string.case_ui_core_downloader_title)} :${name}")
        println("======onDownloadBegin:" + path + " , index=" + index + ",count=" + downloader.count)
    }

    private var first = true
    /**
     * An error switches the dialog to the error title and does not close it. Otherwise, a
     * workCount of zero closes it 3000 ms later. Example: in a batch of three, an error-free third
     * completion with workCount 0 schedules the close.
     */
    override fun onDownloadComplete(path: String, localPath: String, index: Int, isCancel: Boolean, error: Exception?, workCount: Int) {
        println("======onDownloadComplete:" + path + " , " + localPath + "," + isCancel + " ," + error)
        if (error != null) {
            setTitle(context.resources.getString(R.string.case_ui_core_downloader_error_title))
            button?.setText(android.R.string.ok)
            setCancelable(true)
        } else if (workCount == 0) {
            setTitle(context.resources.getString(R.string.case_ui_core_downloader_complete_title))
            button?.setText(android.R.string.ok)
            setCancelable(true)
            mainHandler.postDelayed({
                dismiss()
            }, 3000)
        }
        // Cancelled or failed items are never reported.
        if (!isCancel && error == null) {
            complete.add(Pair(path, localPath))
        }
    }

    override fun onDownloading(path: String, index: Int, receiveSize: Long, size: Long, progress: Int) {
        setProgress(progress)
    }

    fun release() {
        downloader.release()
    }

    override fun show() {
        super.show()
        // button2 is the negative button, which exists only after super.show() has built the
        // views.
        this.button = this.findViewById(android.R.id.button2)
        this.button?.setText(android.R.string.cancel)
        hideNavigation()
    }

    fun show(paths: List<DownloadItem2>, event: Event) {
        this.event = event
        // A close still pending from the last batch must not close this one.
        mainHandler.removeCallbacksAndMessages(null)

        first = true
        complete.clear()
        // Back cannot close the dialog mid-batch until an error or the batch finishing makes it
        // cancelable again.
        setCancelable(false)
        // Removing before adding keeps a repeated show() from registering the dialog twice.
        downloader.removeEvent(this)
        downloader.addEvent(this)
        paths.forEach {
            downloader.add(it.path, it.fileName)
        }
        setTitle("${context.resources.getString(R.string.case_ui_core_downloader_title)}...")

        show()
    }

    interface Event {
        fun onDownloadSuccess(path: List<String>)
        fun onComplete()
    }
}
