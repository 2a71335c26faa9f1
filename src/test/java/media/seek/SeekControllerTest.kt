/*
 * Checks SeekController on a TextureMediaPlayer whose ShadowMediaPlayer media lasts 200 s.
 * beginSeek pauses the player, seekToProgress maps a percentage onto the duration and reports the
 * position, duration and progress to the listener as mm:ss texts, and endSeek resumes playing only
 * if the video was playing before the seek.
 */
package media.seek

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import tv.danmaku.ijk.media.player.TextureMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SeekControllerTest {

    @Test
    fun seekMapsProgressOntoTheDurationAndResumesOnlyAPlayingVideo() {
        // 200,000 ms is the 03:20 shown as the duration.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200_000, 0) }
        val player = TextureMediaPlayer()
        player.setDataSource(RuntimeEnvironment.getApplication(), "/sdcard/a.mp4", null)
        player.prepareAsync()
        // Idling the main looper completes the prepare that prepareAsync started.
        shadowOf(Looper.getMainLooper()).idle()
        player.start()
        val shown = mutableListOf<Triple<String, String, Int>>()
        val seek = SeekController(player, object : SeekController.SeekListener {
            override fun onProgressChanged(position: String, duration: String, progress: Int) {
                shown.add(Triple(position, duration, progress))
            }
        })

        seek.beginSeek()
        assertFalse(player.isPlaying)
        // 25% of 200,000 ms is 50,000 ms, shown as 00:50.
        seek.seekToProgress(25)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(50_000L, player.currentPosition)
        assertEquals(Triple("00:50", "03:20", 25), shown.last())
        seek.endSeek()
        assertTrue(player.isPlaying)

        // A paused video stays paused after a seek.
        seek.pausePlayer()
        seek.beginSeek()
        // 50% of 200,000 ms is 100,000 ms, shown as 01:40.
        seek.seekToProgress(50)
        seek.endSeek()
        assertFalse(player.isPlaying)
        assertEquals(Triple("01:40", "03:20", 50), shown.last())
    }
}
