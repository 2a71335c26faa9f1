package m.mifan.acase.core

import android.content.Context
import android.graphics.Bitmap
import android.view.View

/**
 * The camera's live view: a case creates the Delegate that plays its live URL.
 */
class LiveViewPlayer {

    /**
     * Reports the player's state to the screen that shows it.
     */
    interface PlayerEvent {
        fun onPlayerStateChanged(playing: Boolean)
        fun onPlayerError(message: String)
    }

    /**
     * A case makes one to play its live URL; release() frees the player.
     */
    interface Delegate {
        /**
         * The overload without an event has no PlayerEvent to report to.
         */
        fun getPlayerView(context: Context, event: PlayerEvent): View?
        fun getPlayerView(context: Context): View?
        suspend fun play(modeValue: String, restore: Boolean)
        suspend fun stop(restore: Boolean)
        fun getBitmap(): Bitmap?
        fun release()
    }
}
