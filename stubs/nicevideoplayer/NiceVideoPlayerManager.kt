/*
 * Replacement for NiceVideoPlayer's NiceVideoPlayerManager (com.xiao.nicevideoplayer), which no
 * registry serves; not the real thing. It remembers the one player on screen so it can be released.
 */
package com.xiao.nicevideoplayer

class NiceVideoPlayerManager private constructor() {
    private var current: NiceVideoPlayer? = null

    fun setCurrentNiceVideoPlayer(player: NiceVideoPlayer?) {
        if (current !== player) current?.release()
        current = player
    }

    fun releaseNiceVideoPlayer() {
        current?.release()
        current = null
    }

    companion object {
        private val manager = NiceVideoPlayerManager()

        @JvmStatic
        fun instance() = manager
    }
}
