/*
 * Robolectric tests that drive the camera album UI end to end against a camera object started at a
 * Wi-Fi gateway address. The Album helper joins that network, makes the matching case active and
 * connects it, opens CameraAlbumActivity, and waits until the resumed page has items.
 * browseDownloadDeleteAndPlay runs the checks that the HiSilicon and MStar tests share: group
 * headers, paging, downloading, deleting and playing. Each test then adds the checks that differ
 * for its camera. The started camera is kept in standIn so that tearDown can stop it.
 */
package album

import album.preview.PreviewDialog
import album.preview.PreviewFragment
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.allelin.API_HOST_IP_HISI
import app.camera.menu.API_HOST_IP_MS
import app.player.ExoVideoPlayerDialog
import app.player.HISIVideoPlayerFragment
import app.ui.main.pages.camera.album.CameraAlbumFragment
import camera.HisiStandIn
import camera.MsStandIn
import camera.StandInCamera
import cn.zs.tacam.R
import cn.zs.tacam.ui.camera.album.CameraAlbumActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Media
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
import testing.idleMainUntil
import testing.joinWifi
import ui.grouping.FileStorage
import ui.grouping.GroupHeaderItem
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraAlbumTest {

    /**
     * Set by Album's init; stays null when a test fails before a camera starts, and tearDown then
     * skips it.
     */
    private var standIn: StandInCamera? = null

    @After
    fun tearDown() {
        standIn?.stop()
    }

    /** The album of the camera on the Wi-Fi at gateway, once its case has connected, at the videos tab. */
    private inner class Album(camera: StandInCamera, gateway: String) {
        val activity: CameraAlbumActivity
        val fragment: CameraAlbumFragment

        init {
            // Order matters: the camera must be running and the Wi-Fi joined before the chip is
            // chosen from the gateway and the case connects; checkNotNull fails the test when
            // connectTo returns null.
            standIn = camera.start()
            joinWifi(gateway)
            CaseManager.setCaseInstance(CaseManager.getChip(gateway))
            runBlocking { checkNotNull(CaseManager.getActiveCase().connectTo()) }
            // setup() drives the activity to resumed, and the album fragment is then looked up in
            // viewFragmentContainer.
            activity = Robolectric.buildActivity(CameraAlbumActivity::class.java).setup().get()
            fragment = activity.supportFragmentManager.findFragmentById(R.id.viewFragmentContainer) as CameraAlbumFragment
            // Waits for the first page of files, so every helper below can assume a resumed page
            // with items.
            idleMainUntil { page() != null && items().isNotEmpty() }
        }

        /**
         * The first resumed PreviewFragment among the album's children; null until one is resumed.
         */
        fun page(): PreviewFragment? = fragment.childFragmentManager.fragments
            .filterIsInstance<PreviewFragment>().firstOrNull { it.isResumed }

        val list: RecyclerView get() = page()!!.requireView().findViewById(R.id.viewRecyclerView)

        /**
         * Empty rather than null while no page or adapter exists, so waits can keep polling it.
         */
        fun items() = page()?.adapter?.items.orEmpty()

        /**
         * Fails with ClassCastException at a header position such as 0, so callers pass positions
         * that hold files.
         */
        fun media(position: Int) = items()[position] as Media

        fun click(id: Int) = fragment.requireView().findViewById<View>(id).performClick()

        fun cell(position: Int): View {
            // Waits until the row is bound and no layout is pending, so the returned view is the
            // current one.
            idleMainUntil { list.findViewHolderForAdapterPosition(position) != null && !list.isLayoutRequested }
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }

        /**
         * Turns select mode on once, then taps each cell to check it.
         */
        fun select(vararg positions: Int) {
            click(R.id.viewSelect)
            positions.forEach { cell(it).performClick() }
        }

        fun isMarkedDownloaded(position: Int) =
            cell(position).findViewById<View>(R.id.viewDownloadedMark).visibility == View.VISIBLE

        fun loadMore() {
            page()!!.requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoLoadMore()
        }

        /** Starts downloading the cells at positions; the downloader's dialog. */
        fun download(vararg positions: Int): Dialog {
            select(*positions)
            click(R.id.viewDownload)
            return ShadowDialog.getLatestDialog()
        }

        /**
         * Selects the file, asks to delete it, and confirms with the positive button of the
         * confirmation dialog.
         */
        fun delete(position: Int) {
            select(position)
            click(R.id.viewDelete)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
    }

    /**
     * Downloaded videos go to the type 11 directory.
     */
    private fun localCopy(name: String) = File(FileStorage.getDirectory(11), name)

    /** Browses, pages, downloads two videos, deletes one on the camera and plays one. */
    private fun browseDownloadDeleteAndPlay(album: Album, onCamera: (String) -> Boolean, playerClass: Class<*>) {
        // Two headers with different titles mean two groups; row 0 must display the first header's
        // title.
        val headers = album.items().filterIsInstance<GroupHeaderItem>()
        assertEquals(2, headers.size)
        assertEquals(headers[0].title, (album.cell(0) as android.widget.TextView).text.toString())
        assertTrue(headers[0].title != headers[1].title)

        // Loading more must grow the list past the size of the first page.
        val firstPage = album.items().size
        album.loadMore()
        idleMainUntil { album.items().size > firstPage }

        val names = listOf(album.media(1).fileName, album.media(2).fileName)
        val dialog = album.download(1, 2)
        // The download dialog closes when the downloads end; each copy must then hold bytes and
        // its row show the mark, while row 3 stays unmarked.
        idleMainUntil { !dialog.isShowing }
        names.forEach { assertTrue(it, localCopy(it).length() > 0) }
        assertTrue(album.isMarkedDownloaded(1) && album.isMarkedDownloaded(2))
        assertFalse(album.isMarkedDownloaded(3))

        // Row 3 was not downloaded; after deleting it, it must be gone from both the camera's
        // files and the list.
        val gone = album.media(3).fileName
        val count = album.items().size
        album.delete(3)
        idleMainUntil { album.items().size < count }
        assertFalse(onCamera(gone))
        assertTrue(album.items().none { it.mediaItemFileName == gone })

        // Tapping a video row opens a fragment tagged "player", and its class differs per camera.
        album.cell(1).performClick()
        idleMainUntil { album.page()!!.childFragmentManager.findFragmentByTag("player") != null }
        assertTrue(playerClass.isInstance(album.page()!!.childFragmentManager.findFragmentByTag("player")))
    }

    @Test
    fun hisiAlbumAndPhotoPreview() {
        val camera = HisiStandIn()
        val album = Album(camera, API_HOST_IP_HISI)
        // HisiStandIn's files are matched by bare name, and its videos play in
        // ExoVideoPlayerDialog.
        browseDownloadDeleteAndPlay(album, { name -> camera.files.any { it.name == name } }, ExoVideoPlayerDialog::class.java)

        (album.page()!!.childFragmentManager.findFragmentByTag("player") as androidx.fragment.app.DialogFragment).dismiss()
        album.fragment.requireView().findViewById<ViewGroup>(R.id.viewTabLayout).getChildAt(1).performClick()
        // The second tab holds photos; the wait ends once row 1 is not a video.
        idleMainUntil { album.items().isNotEmpty() && !album.media(1).isMediaItemVideo }
        val photo = album.media(1).fileName
        album.cell(1).performClick()
        idleMainUntil { album.page()!!.childFragmentManager.findFragmentByTag("preview")?.view != null }
        val preview = album.page()!!.childFragmentManager.findFragmentByTag("preview") as PreviewDialog
        // For a camera photo this button downloads it, and the copy must appear in the type 22
        // directory.
        preview.requireView().findViewById<View>(R.id.viewShareDownload).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        idleMainUntil { !dialog.isShowing }
        assertTrue(File(FileStorage.getDirectory(22), photo).length() > 0)
    }

    @Test
    fun msAlbumAndRearDirectory() {
        val camera = MsStandIn()
        val album = Album(camera, API_HOST_IP_MS)
        // MsStandIn keys its files by path, so a file name is matched as a suffix; its videos play
        // in HISIVideoPlayerFragment.
        browseDownloadDeleteAndPlay(album, { name -> camera.files.keys.any { it.endsWith("/$name") } }, HISIVideoPlayerFragment::class.java)

        (album.page()!!.childFragmentManager.findFragmentByTag("player") as androidx.fragment.app.DialogFragment).dismiss()
        album.click(R.id.viewRearDir)
        // After switching to the rear directory, every listed path contains ch1, and the count
        // must equal the camera's /ch1/ files.
        idleMainUntil { album.items().isNotEmpty() && album.items().filterIsInstance<Media>().all { it.path.contains("ch1") } }
        assertEquals(camera.files.keys.count { it.contains("/ch1/") }, album.items().filterIsInstance<Media>().size)
    }

    @Test
    fun failedDownloadLeavesNoCopy() {
        val camera = HisiStandIn()
        val album = Album(camera, API_HOST_IP_HISI)
        val name = album.media(1).fileName
        // Removing the file from the camera after it was listed makes its download fail.
        camera.files.removeIf { it.name == name }

        val dialog = album.download(1)
        val failed = dialog.context.getString(R.string.case_ui_core_downloader_error_title)
        // Waits for the error title, then dismisses the dialog with its negative button, button2.
        idleMainUntil { shadowOf(dialog).title?.toString() == failed }
        dialog.findViewById<View>(android.R.id.button2).performClick()
        idleMainUntil { !dialog.isShowing }
        // A failed download must leave neither a file nor a downloaded mark.
        assertFalse(localCopy(name).exists())
        assertFalse(album.isMarkedDownloaded(1))
    }

    @Test
    fun failedDeleteKeepsTheFile() {
        val camera = MsStandIn()
        val album = Album(camera, API_HOST_IP_MS)
        val media = album.media(1)
        // The camera loses the file while the list still shows it, so deleting it fails.
        camera.files.keys.removeIf { it.endsWith("/${media.fileName}") }
        val count = album.items().size

        album.delete(1)
        // The action bar hides once the delete attempt ends; the list must keep its size and the
        // item.
        idleMainUntil { album.fragment.requireView().findViewById<View>(R.id.viewActionBar).visibility == View.GONE }
        assertEquals(count, album.items().size)
        assertTrue(album.items().contains(media))
    }
}
