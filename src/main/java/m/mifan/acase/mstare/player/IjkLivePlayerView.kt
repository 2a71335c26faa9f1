/*
 * Wraps a platform MediaPlayer in a FrameLayout whose only child is a full-size TextureView.
 * playUrl tears down any previous player before it builds a new one. The player and the Surface
 * are kept in separate fields because either may exist first: a Surface made when the texture
 * becomes available goes to a player that is already running, and a player made later takes the
 * Surface that already exists. State and errors go out only through event.
 */
package m.mifan.acase.mstare.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import m.mifan.acase.core.LiveViewPlayer.PlayerEvent

/**
 * The MStar camera's live view: plays the camera's live URL with the platform MediaPlayer on a
 * TextureView and reports its state to event. live keeps the screen on while the view is shown,
 * mute silences the stream.
 */
class IjkLivePlayerView(
    context: Context,
    live: Boolean,
    private val mute: Boolean,
    private val event: PlayerEvent
) : FrameLayout(context), TextureView.SurfaceTextureListener {

    private val textureView = TextureView(context)
    /**
     * Null while nothing plays; stopPlayback clears it before releasing, so a second call returns
     * at once.
     */
    private var player: MediaPlayer? = null
    /**
     * Set from onSurfaceTextureAvailable until onSurfaceTextureDestroyed; while null, a new player
     * starts without a surface until one arrives.
     */
    private var surface: Surface? = null

    init {
        keepScreenOn = live
        textureView.surfaceTextureListener = this
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Stops what plays and starts url; the state follows through event.
     */
    fun playUrl(url: String) {
        // Releasing the old player also reports onPlayerStateChanged(false) for it, so listeners
        // see the stop before the new start.
        stopPlayback()
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            surface?.let { mediaPlayer.setSurface(it) }
            if (mute) mediaPlayer.setVolume(0f, 0f)
            // Playback starts only after the asynchronous prepare finishes, so the playing state
            // is reported here and not from playUrl.
            mediaPlayer.setOnPreparedListener {
                it.start()
                event.onPlayerStateChanged(true)
            }
            // Returning true marks the error as handled, so MediaPlayer does not call the
            // completion listener after it.
            mediaPlayer.setOnErrorListener { _, what, extra ->
                event.onPlayerError("error $what/$extra: $url")
                true
            }
            mediaPlayer.setOnCompletionListener { event.onPlayerStateChanged(false) }
            mediaPlayer.setDataSource(url)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            // A bad URL can make setDataSource throw; the half-built player is released and the
            // failure is reported instead of thrown.
            stopPlayback()
            event.onPlayerError("${e.message}: $url")
        }
    }

    fun stopPlayback() {
        val mediaPlayer = player ?: return
        player = null
        // stop() can throw when the player was never prepared, so its failure is ignored and
        // release() still runs.
        runCatching { mediaPlayer.stop() }
        mediaPlayer.release()
        event.onPlayerStateChanged(false)
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture).also { player?.setSurface(it) }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // The surface is detached before it is released, so the player does not keep drawing into
        // a released Surface.
        player?.setSurface(null)
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}

    override fun onDetachedFromWindow() {
        stopPlayback()
        super.onDetachedFromWindow()
    }
}
