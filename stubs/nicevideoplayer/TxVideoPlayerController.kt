/*
 * Replacement for NiceVideoPlayer's TxVideoPlayerController (com.xiao.nicevideoplayer, a modified
 * fork), which no registry serves; not the real thing. The controls drawn over a NiceVideoPlayer:
 * thumbnail until the video plays, title, play/pause, a seek bar driven through the project's
 * media.seek.SeekController, the length and a full-screen button. A tap shows or hides the bars.
 */
package com.xiao.nicevideoplayer

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import media.seek.SeekController

class TxVideoPlayerController(context: Context) : FrameLayout(context), SeekController.SeekListener,
    SeekBar.OnSeekBarChangeListener {

    interface OnClickFullScreenListener {
        fun onClickFullScreenListener(full: Boolean)
    }

    interface OnPlayStateChangeListener {
        fun onPlayStateChange(playState: Int)
    }

    interface OnTopBottomViewVisibleListener {
        fun onViewVisible(visible: Boolean)
    }

    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val title = TextView(context).apply { setTextColor(Color.WHITE); setPadding(24, 24, 24, 24) }
    private val playPause = ImageView(context).apply { setImageResource(android.R.drawable.ic_media_play) }
    private val position = TextView(context).apply { setTextColor(Color.WHITE); text = "00:00" }
    private val seekBar = SeekBar(context).apply { max = 100 }
    private val length = TextView(context).apply { setTextColor(Color.WHITE) }
    private val fullScreen = TextView(context).apply { setTextColor(Color.WHITE); text = "FULL"; setPadding(24, 0, 24, 0) }
    private val bottom = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(0x80000000.toInt()) }
    private var player: NiceVideoPlayer? = null
    private var seek: SeekController? = null
    private var fullScreenListener: OnClickFullScreenListener? = null
    private var playStateListener: OnPlayStateChangeListener? = null
    private var visibleListener: OnTopBottomViewVisibleListener? = null
    private var barsVisible = true

    init {
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        bottom.addView(playPause)
        bottom.addView(position)
        bottom.addView(seekBar, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        bottom.addView(length)
        bottom.addView(fullScreen)
        addView(bottom, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        seekBar.setOnSeekBarChangeListener(this)
        setOnClickListener { setBarsVisible(!barsVisible) }
        playPause.setOnClickListener {
            val p = player ?: return@setOnClickListener
            if (p.isPlaying() || p.isBufferingPlaying()) p.pause() else if (p.isPaused() || p.isBufferingPaused()) p.restart() else p.start()
        }
        fullScreen.setOnClickListener { fullScreenListener?.onClickFullScreenListener(player?.isFullScreen() != true) }
    }

    fun setNiceVideoPlayer(player: NiceVideoPlayer) { this.player = player }

    fun setTitle(text: String) { title.text = text }

    /** The video's length in milliseconds, shown until the player knows it. */
    fun setLenght(lengthMs: Long) {
        val seconds = lengthMs / 1000
        length.text = String.format("%02d:%02d", seconds / 60, seconds % 60)
    }

    fun imageView(): ImageView = image

    fun setOnClickFullScreenListener(listener: OnClickFullScreenListener) { fullScreenListener = listener }

    fun setOnPlayStateChangeListener(listener: OnPlayStateChangeListener) { playStateListener = listener }

    fun setOnTopBottomViewVisibleListener(listener: OnTopBottomViewVisibleListener) { visibleListener = listener }

    fun onPlayModeChanged(mode: Int) {
        fullScreen.text = if (mode == NiceVideoPlayer.MODE_FULL_SCREEN) "EXIT" else "FULL"
    }

    /** Called by the player on each state change. */
    fun onPlayStateChanged(state: Int) {
        val playing = state == NiceVideoPlayer.STATE_PLAYING || state == NiceVideoPlayer.STATE_BUFFERING_PLAYING
        playPause.setImageResource(if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        // STATE_ERROR is -1, so an error brings the thumbnail back just as idle does; unlike the
        // library's controller, no loading, error or retry panel is drawn for any state.
        image.visibility = if (state <= NiceVideoPlayer.STATE_PREPARING) VISIBLE else GONE
        when (state) {
            NiceVideoPlayer.STATE_PREPARED -> seek = player?.mediaPlayer?.let { SeekController(it, this) }
            NiceVideoPlayer.STATE_PLAYING -> seek?.startUpdates()
            NiceVideoPlayer.STATE_IDLE -> { seek?.stopUpdates(); seek = null }
            else -> seek?.stopUpdates()
        }
        playStateListener?.onPlayStateChange(state)
    }

    /**
     * The bars stay as they are until the next tap: unlike the library's controller, no timer
     * hides them while the video plays.
     */
    private fun setBarsVisible(visible: Boolean) {
        barsVisible = visible
        title.visibility = if (visible) VISIBLE else GONE
        bottom.visibility = if (visible) VISIBLE else GONE
        visibleListener?.onViewVisible(visible)
    }

    override fun onProgressChanged(position: String, duration: String, progress: Int) {
        this.position.text = position
        length.text = duration
        seekBar.progress = progress
    }

    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) seek?.seekToProgress(progress)
    }

    override fun onStartTrackingTouch(bar: SeekBar) { seek?.beginSeek() }

    override fun onStopTrackingTouch(bar: SeekBar) { seek?.endSeek() }
}
