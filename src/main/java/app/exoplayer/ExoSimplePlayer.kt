/*
 * Wraps a SimpleExoPlayer, built with TS access-unit detection, that renders into the given
 * PlayerView and optionally into an extra TextureView, and reports its state through a
 * PlaybackCallback. loadSource raises isPrepare before preparing, and the listener clears it on
 * the first READY or error, so each load reports onErrorChanged once: false on success, true on
 * failure. Play and pause only toggle playWhenReady, and play rewinds after the end. release
 * removes the listener before releasing the player. Screenshots are read from the extra
 * TextureView.
 */
package app.exoplayer

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.TextureView
import android.view.ViewGroup
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import java.io.FileOutputStream

class ExoSimplePlayer(private val playerView: PlayerView, private val event: PlaybackCallback, private val mTextureView: TextureView?) {

    constructor(playerView: PlayerView, event: PlaybackCallback) : this(playerView, event, null)

    interface PlaybackCallback {
        fun onPlayStateChanged(play: Boolean, end: Boolean)
        fun onErrorChanged(error: Boolean)
        fun onPrepared()
    }

    private val player: SimpleExoPlayer = SimpleExoPlayer.Builder(playerView.context, DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)).build()

    private val dataSourceFactory = DefaultDataSourceFactory(playerView.context, "ExoSimplePlayer")
    private var isPrepare = false
    private var isPlayEnd = false
    private var mBitmap: Bitmap? = null
    private var captureBitmap: Bitmap? = null

    private val playerEvent = object : Player.EventListener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerStateChanged(playWhenReady, playbackState)
            isPlayEnd = playbackState == Player.STATE_ENDED
            // Only the first READY after loadSource reports success; later buffering-to-READY
            // cycles skip this because isPrepare is already false.
            if (isPrepare && playbackState == Player.STATE_READY) {
                isPrepare = false
                event.onErrorChanged(false)
            }
            when (playbackState) {
                // READY forwards playWhenReady, so a paused but ready player reports false;
                // BUFFERING and IDLE send nothing to the callback.
                Player.STATE_READY -> { event.onPlayStateChanged(playWhenReady, false) }
                Player.STATE_ENDED -> { event.onPlayStateChanged(false, true)  }
            }

            println("========onPlayerStateChanged:$playWhenReady , $playbackState")
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            super.onPlayerError(error)
            if (isPrepare) {
                isPrepare = false
                event.onErrorChanged(true)
            }
        }
    }

    init {
        playerView.player = player
        mTextureView?.let {
            // Index 1 puts the texture view after the PlayerView's first child, so it draws above
            // that child and below any later ones.
            playerView.addView(it, 1, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            player.setVideoTextureView(it)
        }
        player.addListener(playerEvent)
    }

    val duration: Long get() = player.duration

    val position: Long get() = player.currentPosition

    val isPlaying: Boolean get() {
        println("====player.playbackState ${player.playbackState}")
        // This stays true while buffering as long as playWhenReady is set; only the ended state or
        // a pause makes it false.
        return player.playbackState != Player.STATE_ENDED && player.playWhenReady
    }

    fun pause() { player.playWhenReady = false }

    fun play() {
        println("=== player.playWhenReady ${player.playWhenReady}")
        // After the end, playing again needs a rewind first, or setPlayWhenReady(true) would leave the player at
        // the end.
        if (player.playbackState == Player.STATE_ENDED) {
            player.seekToDefaultPosition()
        }
        player.playWhenReady = true
    }

    fun release() {
        player.removeListener(playerEvent)
        player.release()
    }

    fun seekTo(positionMs: Long) = player.seekTo(positionMs)

    fun loadSource(path: String) {
        isPrepare = true
        val uri = if (path.startsWith("http", ignoreCase = true)) {
            Uri.parse(path)
        } else {
            Uri.fromFile(File(path))
        }
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
        // The callback runs before prepare, so it comes before any state change for this source.
        event.onPrepared()
        // Resets the position to the start but keeps existing player state such as playWhenReady.
        player.prepare(mediaSource, true, false)
    }

    /**
     * 视频截图
     * @param savePath 文件保存路径
     * @return 保存成功后的图片路径
     */
    fun saveScreenshot(savePath: String?): String? {
        // Without a texture view the result is an empty string, the same as when saving fails.
        if (mTextureView == null) return ""
        var shotImagePath = ""
        try {
            // 用textureview获取屏幕快照
            val bitmapWidth = playerView.measuredWidth
            val bitmapHeight = playerView.measuredHeight
            val bitmap = mTextureView.getBitmap(bitmapWidth, bitmapHeight)
            // Names are unique per millisecond; a null savePath makes File resolve the name on its
            // own, relative to the working directory.
            val shotImagePathFile = File(savePath, "SHOT_IMAGE" + System.currentTimeMillis() + ".JPG")
            // 保存的图片
            val imagePath = shotImagePathFile.absolutePath
            val fileOutputStream = FileOutputStream(shotImagePathFile)
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
            fileOutputStream.close()
            // The bitmap is recycled once written, since nothing else holds it.
            if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
            Log.d("shotImage-->", "保存成功，已经保存到$imagePath")
            shotImagePath = imagePath
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("shotImage-->", "保存失败$e")
        }
        return shotImagePath
    }

    fun stop() {
        player.stop()
    }
}
