/*
 * Acts as a LiveViewPlayer.Delegate that plays the camera protocol's live URL in an
 * IjkLivePlayerView. The view is created once and held only weakly, so play and stop do nothing
 * once it has been collected or after release.
 */
package app.live.ijk

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import app.camera.menu.CameraProtocol
import java.lang.ref.WeakReference
import m.mifan.acase.core.LiveViewPlayer
import m.mifan.acase.core.LiveViewPlayer.PlayerEvent
import m.mifan.acase.mstare.player.IjkLivePlayerView

class IJKPlayerDelegate internal constructor(private val protocol: CameraProtocol) : LiveViewPlayer.Delegate {

  private var playerView: WeakReference<IjkLivePlayerView>? = null

  override fun getBitmap(): Bitmap? = null

  override fun getPlayerView(context: Context, event: PlayerEvent): View? {
    // Only the first call creates a view; later calls return null until release clears the
    // reference.
    if (playerView == null) {
      val view = IjkLivePlayerView(context, true, false, event)
      playerView = WeakReference(view)
      return view
    }
    return null
  }

  override fun getPlayerView(context: Context): View? = null

  override suspend fun play(modeValue: String, restore: Boolean) {
    val url = protocol.getLiveUrl()
    // An empty URL is skipped instead of being passed to the view.
    if (url.length > 0) playerView?.get()?.playUrl(url)
  }

  override fun release() {
    playerView = null
  }

  override suspend fun stop(restore: Boolean) {
    playerView?.get()?.stopPlayback()
  }

}
