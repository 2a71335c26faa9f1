package app.allelin.k

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import m.mifan.acase.core.LiveViewPlayer
import m.mifan.acase.mstare.player.IjkLivePlayerView

/**
 * Plays the camera's rtsp live stream in the live view the MStar case uses too. States and errors
 * go to the PlayerEvent; a stream that cannot be opened is reported, not thrown.
 */
class LiveViewDelegate(private val url: String) : LiveViewPlayer.Delegate {

    private var playerView: IjkLivePlayerView? = null

    /**
     * The view is built on the first call and reused; later calls keep the first context and
     * event.
     */
    override fun getPlayerView(context: Context, event: LiveViewPlayer.PlayerEvent): View? =
        playerView ?: IjkLivePlayerView(context, true, false, event).also { playerView = it }

    /**
     * Without a PlayerEvent no view is made.
     */
    override fun getPlayerView(context: Context): View? = null

    override suspend fun play(modeValue: String, restore: Boolean) {
        // Does nothing until getPlayerView has built the view.
        playerView?.playUrl(url)
    }

    override suspend fun stop(restore: Boolean) {
        playerView?.stopPlayback()
    }

    override fun getBitmap(): Bitmap? = null

    override fun release() {
        playerView?.stopPlayback()
        // Dropping the view makes the next getPlayerView build a new one.
        playerView = null
    }
}
