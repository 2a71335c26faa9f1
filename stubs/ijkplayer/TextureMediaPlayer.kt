/*
 * Replacement for ijkplayer's TextureMediaPlayer (tv.danmaku.ijk.media.player), which no registry
 * serves; not the real thing. It keeps the members this project calls and hands every one of them
 * on to android.media.MediaPlayer.
 */
package tv.danmaku.ijk.media.player

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface

class TextureMediaPlayer {
    private val player = MediaPlayer()
    private var prepared = false

    var onPrepared: (() -> Unit)? = null
    var onCompletion: (() -> Unit)? = null
    var onError: (() -> Unit)? = null
    /** true when buffering starts, false when it ends. */
    var onBuffering: ((Boolean) -> Unit)? = null

    init {
        player.setOnPreparedListener { prepared = true; onPrepared?.invoke() }
        player.setOnCompletionListener { onCompletion?.invoke() }
        player.setOnErrorListener { _, _, _ -> onError?.invoke(); true }
        player.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> onBuffering?.invoke(true)
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> onBuffering?.invoke(false)
            }
            false
        }
    }

    val duration: Long get() = if (prepared) player.duration.toLong() else 0L

    val currentPosition: Long get() = if (prepared) player.currentPosition.toLong() else 0L

    val isPlaying: Boolean get() = prepared && player.isPlaying

    fun setDataSource(context: Context, url: String, headers: Map<String, String>?) {
        player.setDataSource(context, Uri.parse(url), headers)
    }

    fun prepareAsync() = player.prepareAsync()

    fun setSurface(surface: Surface?) = player.setSurface(surface)

    fun start() { if (prepared) player.start() }

    fun pause() { if (prepared) player.pause() }

    fun seekTo(positionMs: Long) { if (prepared) player.seekTo(positionMs.toInt()) }

    fun release() {
        prepared = false
        player.release()
    }
}
