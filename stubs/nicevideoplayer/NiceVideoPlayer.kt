/*
 * Replacement for NiceVideoPlayer (com.xiao.nicevideoplayer, a modified fork), which no registry
 * serves; not the real thing. A FrameLayout with a texture view and a TxVideoPlayerController that
 * plays one URL or file through the ijkplayer replacement TextureMediaPlayer (android.media
 * .MediaPlayer underneath). Only the members the project calls. Where nothing can decode (as under
 * Robolectric without media info) it still takes the URL and reports STATE_ERROR.
 */
package com.xiao.nicevideoplayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import java.io.File
import java.io.FileOutputStream
import tv.danmaku.ijk.media.player.TextureMediaPlayer

class NiceVideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), TextureView.SurfaceTextureListener {

    companion object {
        const val TYPE_IJK = 111

        const val MODE_NORMAL = 10
        const val MODE_FULL_SCREEN = 11

        const val STATE_ERROR = -1
        const val STATE_IDLE = 0
        const val STATE_PREPARING = 1
        const val STATE_PREPARED = 2
        const val STATE_PLAYING = 3
        const val STATE_PAUSED = 4
        const val STATE_BUFFERING_PLAYING = 5
        const val STATE_BUFFERING_PAUSED = 6
        const val STATE_COMPLETED = 7
    }

    private val textureView = NiceTextureView(context)
    private var surface: Surface? = null
    private var contentView: View? = null
    private var url: String? = null
    private var headers: Map<String, String>? = null
    private var mode = MODE_NORMAL
    private var state = STATE_IDLE

    /** The player that plays now, null while idle. */
    var mediaPlayer: TextureMediaPlayer? = null
        private set

    lateinit var playerController: TxVideoPlayerController
        private set

    init {
        textureView.surfaceTextureListener = this
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Only the ijkplayer kind exists here, so every type plays through TextureMediaPlayer. */
    fun setPlayerType(type: Int) {}

    /** The view that holds the player: the screen stays on over it while a video plays. */
    fun setContentView(view: View) { contentView = view }

    fun setUp(url: String, headers: Map<String, String>?) {
        this.url = url
        this.headers = headers
    }

    fun setController(controller: TxVideoPlayerController) {
        if (::playerController.isInitialized) removeView(playerController)
        playerController = controller
        controller.setNiceVideoPlayer(this)
        addView(controller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Opens the URL given to setUp and plays it once it is prepared. */
    fun start() {
        // Unlike the library's start(), this one neither registers the player with
        // NiceVideoPlayerManager nor asks for audio focus.
        if (state != STATE_IDLE) return
        val player = TextureMediaPlayer()
        mediaPlayer = player
        // Prepared goes straight to playing here; the library waits for the render-start info
        // before it reports playing.
        player.onPrepared = { setState(STATE_PREPARED); player.start(); setState(STATE_PLAYING) }
        player.onCompletion = { setState(STATE_COMPLETED) }
        player.onError = { setState(STATE_ERROR) }
        player.onBuffering = { buffering ->
            setState(when {
                buffering && state == STATE_PAUSED -> STATE_BUFFERING_PAUSED
                buffering -> STATE_BUFFERING_PLAYING
                state == STATE_BUFFERING_PAUSED -> STATE_PAUSED
                else -> STATE_PLAYING
            })
        }
        setState(STATE_PREPARING)
        try {
            player.setSurface(surface)
            player.setDataSource(context, url ?: "", headers)
            player.prepareAsync()
        } catch (e: Exception) {
            setState(STATE_ERROR)
        }
    }

    /** Plays on after a pause; after an error or the end it opens the URL again. */
    fun restart() {
        when (state) {
            STATE_PAUSED -> { mediaPlayer?.start(); setState(STATE_PLAYING) }
            STATE_BUFFERING_PAUSED -> { mediaPlayer?.start(); setState(STATE_BUFFERING_PLAYING) }
            STATE_COMPLETED, STATE_ERROR -> { releaseStop(); start() }
        }
    }

    fun pause() {
        when (state) {
            STATE_PLAYING -> { mediaPlayer?.pause(); setState(STATE_PAUSED) }
            STATE_BUFFERING_PLAYING -> { mediaPlayer?.pause(); setState(STATE_BUFFERING_PAUSED) }
        }
    }

    /** Stops and frees the media player only; the URL, controller and mode stay. */
    fun releaseStop() {
        mediaPlayer?.release()
        mediaPlayer = null
        setState(STATE_IDLE)
    }

    /** Frees the media player and leaves full screen. */
    fun release() {
        releaseStop()
        mode = MODE_NORMAL
        if (::playerController.isInitialized) playerController.onPlayModeChanged(MODE_NORMAL)
    }

    fun isPlaying() = state == STATE_PLAYING
    fun isPaused() = state == STATE_PAUSED
    fun isBufferingPlaying() = state == STATE_BUFFERING_PLAYING
    fun isBufferingPaused() = state == STATE_BUFFERING_PAUSED
    fun isFullScreen() = mode == MODE_FULL_SCREEN

    fun setCurrentMode(mode: Int) { this.mode = mode }

    /**
     * Saves the frame on screen as a JPEG in the directory; gives its path, or null when no frame
     * could be had.
     */
    fun shotImage(dir: String): String? {
        val bitmap = textureView.bitmap ?: return null
        val file = File(dir, "SHOT_IMAGE" + System.currentTimeMillis() + ".JPG")
        return try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            file.absolutePath
        } catch (e: Exception) {
            null
        } finally {
            bitmap.recycle()
        }
    }

    private fun setState(newState: Int) {
        state = newState
        contentView?.keepScreenOn = newState == STATE_PLAYING || newState == STATE_BUFFERING_PLAYING
        if (::playerController.isInitialized) playerController.onPlayStateChanged(newState)
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        mediaPlayer?.setSurface(surface)
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        mediaPlayer?.setSurface(null)
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}
