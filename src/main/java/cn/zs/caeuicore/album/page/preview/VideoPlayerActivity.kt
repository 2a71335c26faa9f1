/*
 * Plays one video in a NiceVideoPlayer driven by a TxVideoPlayerController. Callers launch it
 * through the companion start, which puts a path and a timestamp into the intent that onCreate
 * reads back. onCreate classifies the path as local or remote, labels the action button, shows the
 * timestamp as the title, and starts playback; onDestroy releases the player.
 */
package cn.zs.caeuicore.album.page.preview

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import cn.zs.caeuicore.R
import com.xiao.nicevideoplayer.NiceVideoPlayer
import com.xiao.nicevideoplayer.TxVideoPlayerController
import java.text.SimpleDateFormat

class VideoPlayerActivity : AppCompatActivity() {

    private var isLocalMeia = false


    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setStatusBarColor(Color.BLACK)
        setContentView(R.layout.activity_video_player)
        findViewById<ImageView>(R.id.viewClose).setOnClickListener { finish() }
        val path = intent?.getStringExtra("path") ?: ""
        val date = intent?.getLongExtra("date", 0L)

        isLocalMeia  = ! path.contains("http://") && ! path.contains("https://")
        findViewById<NiceVideoPlayer>(R.id.viewPlayer).apply {
            setUp(path, null)
            setController(TxVideoPlayerController(this@VideoPlayerActivity))
            start()
        }
        findViewById<TextView>(R.id.viewDownloadShare).text = if (isLocalMeia) resources.getString(R.string.share_text) else resources.getString(R.string.download_text)

        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // A value of 0, which is also the default when no "date" extra was passed, leaves the
        // title as the layout sets it.
        if (date == null || date != 0L)
            // The Long is formatted as epoch milliseconds in the device's default time zone, to
            // minute precision.
            findViewById<TextView>(R.id.viewTextTitle).text = dateFormat.format(date).toString()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player that onCreate set up and started.
        findViewById<NiceVideoPlayer>(R.id.viewPlayer).release()
    }

    companion object {
        @JvmStatic
        fun start(context: Context, path: String, date: Long) {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra("path", path)
            intent.putExtra("date", date)
            context.startActivity(intent)
        }
    }


}
