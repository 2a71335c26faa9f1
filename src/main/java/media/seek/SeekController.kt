/*
 * Wraps a TextureMediaPlayer to drive a seek bar, reporting formatted position, duration and
 * percentage to a SeekListener on the main thread. While updates run, a self-reposting runnable
 * reports once per second. beginSeek remembers whether playback was running and pauses;
 * seekToProgress maps a percentage to a position and reports it at once; endSeek resumes playback
 * and updates only if it had been playing. Pausing or starting the player cancels pending updates,
 * so callers restart them with startUpdates.
 */
package media.seek

import android.os.Handler
import android.os.Looper
import tv.danmaku.ijk.media.player.TextureMediaPlayer
import java.util.Formatter
import java.util.Locale

class SeekController(
    private val ijkPlayer: TextureMediaPlayer,
    private val event: SeekListener
) {

    // 跟踪seek状态的标志
    private var seekState = false

    // 记录seek开始前的播放状态
    private var lastSeekPlayState = false

    // 使用主线程处理器
    private val mainHandler = Handler(Looper.getMainLooper())

    // 格式化时间的构建器
    private val formatBuilder = StringBuilder()

    // 写入formatBuilder的格式化器
    private val formatter = Formatter(formatBuilder, Locale.getDefault())

    // 定时更新进度的Runnable
    private val updateRunnable = object : Runnable {
        override fun run() {
            updateProgress()
            // Reposts itself every 1000 ms until cancelUpdates removes it.
            mainHandler.postDelayed(this, 1000)
        }
    }

    // 格式化时间
    private fun formatTime(timeMs: Long): String {
        val totalSeconds = timeMs / 1000
        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600

        // The builder is shared across calls, so it is cleared first or each result would be
        // appended to the previous one.
        formatBuilder.setLength(0)

        // For example, 3725000 ms gives 1:02:05, while 65000 ms gives 01:05.
        return if (hours > 0) {
            formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            formatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    fun rewind() {
        pausePlayer()

        ijkPlayer.seekTo(0)

        updateProgress(0)
    }

    fun cancelUpdates() {
        mainHandler.removeCallbacks(updateRunnable)
    }

    fun seekToProgress(progress: Int) {
        // For example, progress 25 with a duration of 200000 ms seeks to 50000 ms.
        val newPosition = (progress / 100.0f * ijkPlayer.duration).toLong()

        ijkPlayer.seekTo(newPosition)

        // 立即更新UI显示，而不等待seekTo完成
        updateProgress(newPosition)

        println("===============seekState:$seekState")
    }


    fun beginSeek() {
        // 设置seek状态为true
        seekState = true

        // 记录seek开始时的播放状态
        lastSeekPlayState = ijkPlayer.isPlaying

        pausePlayer()
    }


    fun endSeek() {
        // 设置seek状态为false
        seekState = false

        // 如果seek之前是播放状态，恢复播放
        if (lastSeekPlayState) {
            startPlayer()

            startUpdates()
        }
    }

    fun startUpdates() {
        // Removing first keeps a single update chain even if this is called repeatedly.
        mainHandler.removeCallbacks(updateRunnable)
        mainHandler.post(updateRunnable)
    }

    fun pausePlayer() {
        cancelUpdates()
        ijkPlayer.pause()
    }

    fun startPlayer() {
        cancelUpdates()
        ijkPlayer.start()
    }


    fun stopUpdates() {
        cancelUpdates()
    }


    fun updateProgress(position: Long = -1) {
        // The default -1 means the player's live position is read instead of a supplied one.
        val currentPosition = if (position == -1L) ijkPlayer.currentPosition else position
        val duration = ijkPlayer.duration

        // 回调进度给View
        event.onProgressChanged(
            formatTime(currentPosition),                        // 当前时间字符串
            formatTime(duration),                               // 总时长字符串
            Math.round(currentPosition * 1.0f / duration * 100) // 进度百分比
        )
    }

    interface SeekListener {
        fun onProgressChanged(
            position: String,         // 当前时间字符串
            duration: String,         // 总时长字符串
            progress: Int             // 进度百分比
        )
    }
}
