/*
 * Exercises the in-album video player for two camera families. openAlbum starts a StandInCamera,
 * joins its gateway, connects the matching case and waits for a resumed PreviewFragment with
 * items. openPlayer taps adapter position 1 and returns the dialog fragment tagged "player". The
 * shared playDownloadAndDelete then walks pause and play, Next, download and delete. The started
 * camera is kept in a field so tearDown stops it even when a test fails, and shootAndClose
 * collects errors thrown on any thread after the player closes.
 */
package app.player

import album.preview.PreviewFragment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.allelin.API_HOST_IP_HISI
import app.camera.menu.API_HOST_IP_MS
import app.ui.main.pages.camera.album.CameraAlbumFragment
import camera.HisiStandIn
import camera.MsStandIn
import camera.StandInCamera
import cn.zs.tacam.App
import cn.zs.tacam.R
import cn.zs.tacam.ui.camera.album.CameraAlbumActivity
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.xiao.nicevideoplayer.NiceVideoPlayer
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.CaseManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import testing.idleMainUntil
import testing.joinWifi
import ui.grouping.FileStorage
import java.io.File
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {

    /**
     * Set by openAlbum; it stays null if a test fails before starting one, and tearDown then does
     * nothing.
     */
    private var camera: StandInCamera? = null

    @After
    fun tearDown() {
        camera?.stop()
    }

    /** The video page of the camera's album on the Wi-Fi at gateway, once it has loaded. */
    private fun openAlbum(standIn: StandInCamera, gateway: String): PreviewFragment {
        camera = standIn.start()
        // The Wi-Fi is joined before getChip picks the case for the gateway, and connectTo must
        // return non-null, so a failed connect fails here rather than later in the album.
        joinWifi(gateway)
        CaseManager.setCaseInstance(CaseManager.getChip(gateway))
        runBlocking { checkNotNull(CaseManager.getActiveCase().connectTo()) }
        val activity = Robolectric.buildActivity(CameraAlbumActivity::class.java).setup().get()
        val album = activity.supportFragmentManager.findFragmentById(R.id.viewFragmentContainer) as CameraAlbumFragment
        var page: PreviewFragment? = null
        // Each poll reassigns page, so the fragment that met the condition is the one returned; a
        // resumed page with no items keeps the loop waiting.
        idleMainUntil {
            page = album.childFragmentManager.fragments.filterIsInstance<PreviewFragment>().firstOrNull { it.isResumed }
            page?.adapter?.unselectedItems.orEmpty().isNotEmpty()
        }
        return page!!
    }

    /** Taps the first video of the page; the player that opens. */
    private fun openPlayer(page: PreviewFragment): DialogFragment {
        val list = page.requireView().findViewById<RecyclerView>(R.id.viewRecyclerView)
        // Waiting for a bound holder with no pending layout makes the click land on a laid-out
        // row.
        idleMainUntil { list.findViewHolderForAdapterPosition(1) != null && !list.isLayoutRequested }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The player is added after the click; waiting for its view lets callers use requireView
        // at once.
        idleMainUntil { page.childFragmentManager.findFragmentByTag("player")?.view != null }
        return page.childFragmentManager.findFragmentByTag("player") as DialogFragment
    }

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * createdFromResId gives the drawable resource the play button shows, so a changed id means
     * the player switched between playing and paused.
     */
    private fun View.playIcon() = shadowOf(findViewById<ImageView>(R.id.playerPlayView).drawable).createdFromResId

    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    private fun cancel() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()

    /** The model of the Glide load that went last into the image view. */
    private fun ImageView.glideModel() = getTag(R.id.glide_custom_view_target_tag).toString().substringAfter("[model=")

    /** The thread of the ExoPlayer that the player plays on; it ends when the player is released. */
    private fun exoThread(player: DialogFragment) =
        (player.requireView().findViewById<PlayerView>(R.id.viewPlayer).player as ExoPlayer).playbackLooper.thread

    /** Takes a screenshot and closes the player at once; nothing may fail once the shot is saved. */
    private fun shootAndClose(player: DialogFragment) {
        val failures = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // An error on any thread without its own handler is caught here rather than lost; the
        // previous handler goes back before the assertion.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failures += e }
        player.requireView().click(R.id.bt_shot)
        player.requireView().click(R.id.viewClose)
        // idleMainUntil keeps draining the main looper until the clock passes end, giving the
        // screenshot save and the release 1500 ms to raise a late error.
        val end = System.currentTimeMillis() + 1500
        idleMainUntil { System.currentTimeMillis() > end }
        Thread.setDefaultUncaughtExceptionHandler(handler)
        // Comparing with an empty list prints every caught throwable in the failure message.
        assertEquals(emptyList<Throwable>(), failures)
    }

    /** Pauses and plays (or the reverse), moves to the next video, downloads it and deletes it from the camera. */
    private fun playDownloadAndDelete(player: DialogFragment, page: PreviewFragment, downloadedLabel: Int, onCamera: (String) -> Boolean) {
        val view = player.requireView()
        // items[1] is the video that Next must show, and its file name is the one deleted below.
        val items = page.adapter.unselectedItems
        // Two taps must change the icon and then bring it back, whichever state the player started
        // in.
        val icon = view.playIcon()
        view.click(R.id.playerPlayView)
        idleMainUntil { view.playIcon() != icon }
        view.click(R.id.playerPlayView)
        idleMainUntil { view.playIcon() == icon }

        view.click(R.id.playerNextView)
        // The title format comes from the app's system default pattern, so the expected text
        // matches it in any locale.
        val format = SimpleDateFormat(App.sInstance.getSystemDefaultDateFormat())
        assertEquals(format.format(items[1].mediaItemTime), view.text(R.id.viewTextTitle))

        val name = items[1].mediaItemFileName
        view.click(R.id.viewButtonDownloadShare)
        val downloader = ShadowDialog.getLatestDialog()
        idleMainUntil { !downloader.isShowing }
        assertTrue(File(FileStorage.getDirectory(11), name).length() > 0)
        // The label after a download depends on the player: downloadedLabel is downloaded_text for
        // the NiceVideoPlayer and share_text for the ExoPlayer.
        assertEquals(view.context.getString(downloadedLabel), view.text(R.id.viewDownloadShare))

        view.click(R.id.viewDelete)
        confirm()
        // A confirmed delete closes the player; only then is the camera's file list checked.
        idleMainUntil { !player.isAdded }
        assertFalse(onCamera(name))
        // The album drops the item only after the player closes, so this waits rather than
        // asserting at once.
        idleMainUntil { page.adapter.unselectedItems.none { it.mediaItemFileName == name } }
    }

    @Test
    fun niceVideoPlayerOfMStarCamera() {
        // Lets Robolectric's MediaPlayer "decode" the camera's files.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val standIn = MsStandIn()
        val page = openAlbum(standIn, API_HOST_IP_MS)
        val player = openPlayer(page)
        assertTrue(player is HISIVideoPlayerFragment)
        val nice = player.requireView().findViewById<NiceVideoPlayer>(R.id.viewPlayer)
        // Playback starts only after the looper runs, so the tests below begin from a playing
        // state.
        idleMainUntil { nice.isPlaying() }
        // A cancelled delete leaves the video playing.
        player.requireView().click(R.id.viewDelete)
        cancel()
        assertTrue(nice.isPlaying())
        // The two-camera MStar case switches to the rear shot of the video, title and thumbnail;
        // the landscape button switches back.
        val switchShot = player.requireView().findViewById<View>(R.id.viewSwitchShot)
        assertEquals(View.VISIBLE, switchShot.visibility)
        switchShot.performClick()
        val controller = nice.playerController
        // single fails unless the controller has exactly one TextView child; that view shows the
        // shot's file name.
        val title = (0 until controller.childCount).map { controller.getChildAt(it) }.filterIsInstance<TextView>().single()
        val front = page.adapter.unselectedItems[0].mediaItemFileName
        // replace changes every "F." in the first item's name; for example A_F.MP4 becomes
        // A_R.MP4.
        assertEquals(front.replace("F.", "R."), title.text.toString())
        // The thumbnail is checked through the Glide model, the URL or path last loaded into the
        // controller's image view.
        assertTrue(controller.imageView().glideModel().contains(front.replace("F.", "R.")))
        player.requireView().click(R.id.viewSwitchShotLand)
        assertTrue(controller.imageView().glideModel().contains(front))
        idleMainUntil { nice.isPlaying() }
        // MsStandIn keys its files by full path, so the file is matched by its name suffix.
        playDownloadAndDelete(player, page, R.string.downloaded_text) { name -> standIn.files.keys.any { it.endsWith("/$name") } }
        // Item 1 is deleted by now, so openPlayer taps the video that moved into position 1.
        shootAndClose(openPlayer(page))
    }

    @Test
    fun exoPlayerOfHisiCamera() {
        val standIn = HisiStandIn()
        val page = openAlbum(standIn, API_HOST_IP_HISI)
        val player = openPlayer(page)
        assertTrue(player is ExoVideoPlayerDialog)
        // A cancelled delete keeps the player; closing the player releases it.
        val playbackThread = exoThread(player)
        player.requireView().click(R.id.viewDelete)
        cancel()
        // join(500) returns after at most 500 ms; a live thread after that means the cancelled
        // delete kept the player.
        playbackThread.join(500)
        assertTrue(playbackThread.isAlive)
        // HisiStandIn holds file objects, so the video is matched by its name.
        playDownloadAndDelete(player, page, R.string.share_text) { name -> standIn.files.any { it.name == name } }
        val again = openPlayer(page)
        val againThread = exoThread(again)
        shootAndClose(again)
        // join waits up to 5000 ms for release after close; a thread still alive then means the
        // player was never released.
        againThread.join(5000)
        assertFalse(againThread.isAlive)
    }

    @Test
    fun failedDeleteFromPlayerKeepsTheVideo() {
        val standIn = HisiStandIn()
        val page = openAlbum(standIn, API_HOST_IP_HISI)
        val player = openPlayer(page)
        val video = page.adapter.unselectedItems[0]
        // Removing the file from HisiStandIn makes the camera's delete fail; the player still
        // closes on confirm, and the item must remain in the adapter.
        standIn.files.removeIf { it.name == video.mediaItemFileName }

        player.requireView().click(R.id.viewDelete)
        confirm()
        idleMainUntil { !player.isAdded }
        assertTrue(page.adapter.unselectedItems.contains(video))
    }
}
