/*
 * Drives the two standalone video player activities under Robolectric, each built from an intent
 * that carries a path and a date. The @Before hook lets the shadow MediaPlayer accept any source,
 * so playback can start. The first test plays a local file and a remote https address and checks
 * which label the download/share button shows. The second starts MsStandIn, plays one of its
 * videos over HTTP, downloads it into FileStorage and then expects a share chooser. Each test
 * waits with idleMainUntil for isPlaying, since playback begins only after the main looper runs.
 */
package app.player

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.camera.menu.API_HOST_IP_MS
import camera.MsStandIn
import cn.zs.caeuicore.album.page.preview.VideoPlayerActivity
import cn.zs.tacam.HiSiVideoPlayerActivity
import cn.zs.tacam.R
import com.xiao.nicevideoplayer.NiceVideoPlayer
import m.mifan.acase.core.cameraHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import testing.idleMainUntil
import ui.grouping.FileStorage
import java.io.File
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class PlayerActivitiesTest {

    @Before
    fun decodable() {
        // MediaInfo(60_000, 0) gives every data source a 60000 ms duration and no preparation
        // delay, so prepare completes as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    /**
     * Both activities read the extras "path" and "date"; date is a millisecond timestamp.
     */
    private fun intent(activity: Class<*>, path: String, date: Long) =
        Intent(RuntimeEnvironment.getApplication(), activity).putExtra("path", path).putExtra("date", date)

    @Test
    fun videoPlayerActivityPlaysADownloadedVideo() {
        // The contents only need to make the file exist and be non-empty; decoding is answered by
        // the media info provider.
        val file = File(FileStorage.getDirectory(11), "a.mp4").apply { writeText("video") }
        val date = 1_714_550_400_000
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java,
            intent(VideoPlayerActivity::class.java, file.path, date)).setup().get()
        idleMainUntil { activity.findViewById<NiceVideoPlayer>(R.id.viewPlayer).isPlaying() }
        assertEquals(activity.getString(R.string.share_text), activity.findViewById<TextView>(R.id.viewDownloadShare).text)
        // The expected title is date formatted with the pattern yyyy-MM-dd HH:mm in the JVM's
        // default zone and locale.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm").format(date), activity.findViewById<TextView>(R.id.viewTextTitle).text)
        // A video on a secure web address is remote too: it offers the download.
        val remote = Robolectric.buildActivity(VideoPlayerActivity::class.java,
            intent(VideoPlayerActivity::class.java, "https://localhost/a.mp4", date)).setup().get()
        assertEquals(activity.getString(R.string.download_text), remote.findViewById<TextView>(R.id.viewDownloadShare).text)
    }

    @Test
    fun hiSiVideoPlayerActivityPlaysDownloadsThenSharesACameraVideo() {
        val camera = MsStandIn().start() as MsStandIn
        try {
            // Takes the first file whose path starts with /SD/Normal/ch0/; first throws if
            // MsStandIn holds none.
            val path = camera.files.keys.first { it.startsWith("/SD/Normal/ch0/") }
            val url = "http://${cameraHost(API_HOST_IP_MS)}$path"
            val activity = Robolectric.buildActivity(HiSiVideoPlayerActivity::class.java,
                intent(HiSiVideoPlayerActivity::class.java, url, 0).putExtra("pageId", R.string.cam_playback)).setup().get()
            idleMainUntil { activity.findViewById<NiceVideoPlayer>(R.id.viewPlayer).isPlaying() }
            val button = activity.findViewById<View>(R.id.viewButtonDownloadShare)
            button.performClick()
            // Right after the click the latest dialog is the download's; once it stops showing,
            // the download has ended.
            val downloader = ShadowDialog.getLatestDialog()
            idleMainUntil { !downloader.isShowing }
            // The saved name is the last path segment, so a camera path ending in /x.mp4 lands as
            // x.mp4; a length above zero proves bytes arrived.
            assertTrue(File(FileStorage.getDirectory(11), path.substringAfterLast("/")).length() > 0)
            assertEquals(activity.getString(R.string.share_text), activity.findViewById<TextView>(R.id.viewDownloadShare).text)
            // After the download the same button shares instead, which shows up as a chooser
            // intent.
            button.performClick()
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        } finally {
            // Stopping in finally keeps the camera from outliving a failed assertion.
            camera.stop()
        }
    }
}
