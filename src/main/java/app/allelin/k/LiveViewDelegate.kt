package app.allelin.k

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import android.view.View
import m.mifan.acase.core.LiveViewPlayer

/**
 * Plays the camera's rtsp live stream with the platform MediaPlayer on a TextureView. States and
 * errors go to the PlayerEvent; a stream that cannot be opened is reported, not thrown.
 */
class LiveViewDelegate(private val url: String) : LiveViewPlayer.Delegate {

    private var textureView: TextureView? = null
    private var surface: Surface? = null
    private var player: MediaPlayer? = null
    private var event: LiveViewPlayer.PlayerEvent? = null

    override fun getPlayerView(context: Context, event: LiveViewPlayer.PlayerEvent): View? {
        this.event = event
        return getPlayerView(context)
    }

    override fun getPlayerView(context: Context): View? {
        return textureView ?: TextureView(context).also { view ->
            view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                    surface = Surface(texture).also { player?.setSurface(it) }
                }

                override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

                override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                    player?.setSurface(null)
                    surface?.release()
                    surface = null
                    return true
                }

                override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
            }
            textureView = view
        }
    }

    override suspend fun play(modeValue: String, restore: Boolean) {
        if (player != null) return
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setOnPreparedListener {
            it.start()
            event?.onPlayerStateChanged(true)
        }
        mediaPlayer.setOnErrorListener { _, what, extra ->
            event?.onPlayerError("live view error $what/$extra")
            true
        }
        try {
            mediaPlayer.setDataSource(url)
            surface?.let { mediaPlayer.setSurface(it) }
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            releasePlayer()
            event?.onPlayerError(e.message ?: e.toString())
        }
    }

    override suspend fun stop(restore: Boolean) {
        if (player == null) return
        releasePlayer()
        event?.onPlayerStateChanged(false)
    }

    override fun getBitmap(): Bitmap? = runCatching { textureView?.bitmap }.getOrNull()

    override fun release() {
        releasePlayer()
        surface?.release()
        surface = null
        textureView = null
        event = null
    }

    private fun releasePlayer() {
        player?.let {
            runCatching { it.stop() }
            it.release()
        }
        player = null
    }
}
