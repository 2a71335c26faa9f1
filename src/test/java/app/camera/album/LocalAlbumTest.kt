/*
 * Drives the local album end to end under Robolectric. Files are written into FileStorage
 * directories with chosen modification times, and LocalCameraAlbumActivity is opened either
 * directly or through the launcher and home screens. Each tab's AlbumPageFragment is then read
 * back as rows of date headers and file names. Selection, delete, share, preview and player
 * launches are done by clicking views, and the system delete request is answered through the
 * activity's shadow. setUp registers MediaStoreStandIn at MediaStore.AUTHORITY, and tearDown puts
 * SDK_INT back so the test that lowers it does not affect the others.
 */
package app.camera.album

import album.preview.AlbumPageFragment
import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.album.preview.PreviewDialog
import app.ui.image.TIME_FORMAT_ONE
import cn.zs.caeuicore.album.page.preview.VideoPlayerActivity
import cn.zs.tacam.App
import cn.zs.tacam.R
import cn.zs.tacam.ui.HomeActivity
import cn.zs.tacam.ui.LauncherActivity
import cn.zs.tacam.ui.camera.album.LocalCameraAlbumActivity
import com.google.android.material.tabs.TabLayout
import mediastore.MediaStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import testing.idleMainUntil
import ui.grouping.FileStorage
import ui.grouping.GroupHeaderItem
import java.io.File
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class LocalAlbumTest {

    private val app = App.sInstance
    /**
     * Minute precision only, so file times carry no seconds; any seconds checked later can only
     * come from file names.
     */
    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm")
    private lateinit var media: MediaStoreStandIn
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        // Registered at MediaStore.AUTHORITY, so the app's MediaStore queries reach this provider.
        // It is kept in media so a file's Uri can be looked up.
        media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // The user chose yyyy-MM-dd as the time format.
        app.updateCurrentTimeFormat(TIME_FORMAT_ONE)
    }

    @After
    fun tearDown() {
        // Restores VANILLA_ICE_CREAM after the test that sets SDK_INT to Q.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }

    /**
     * Writes the file's own name as its content, then sets the modification time. As the tests
     * below show, type 11 files appear on page 0, type 22 on page 1 and type 33 on page 2.
     */
    private fun place(type: Int, name: String, modified: String) = File(FileStorage.getDirectory(type), name).apply {
        writeText(name)
        setLastModified(time.parse(modified)!!.time)
    }

    /**
     * The order matters because tests index into this list: indices 0 to 3 are type 11, 4 and 5
     * are type 22, and 6 is type 33. Every name except clip.mp4 carries a date, in either six- or
     * eight-digit form.
     */
    private fun placeAll() = listOf(
        place(11, "file240105-123045.mp4", "2024-01-05 12:30"),
        place(11, "abc20240106-083000.mp4", "2024-01-06 08:30"),
        place(11, "abc20240106-090000.mp4", "2024-01-06 09:00"),
        place(11, "clip.mp4", "2024-01-04 10:00"),
        place(22, "file240105-120000.jpg", "2024-01-05 12:00"),
        place(22, "abc20240107-130000.jpg", "2024-01-07 13:00"),
        place(33, "file240107-090000.mp4", "2024-01-07 09:00"),
    )

    /** From the launcher: agree, open the drawer's local files and answer the storage request. */
    private fun openFromLauncher(grant: Boolean): HomeActivity {
        // The launcher shows a dialog first, and its positive button must be pressed before the
        // launcher starts HomeActivity. HomeActivity's intent is then taken from the launcher's
        // shadow.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        home.findViewById<View>(R.id.viewLocalFile).performClick()
        // Clicking local files must request exactly one permission, the storage write permission.
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
        // A denial also sets shouldShowRequestPermissionRationale, so the denied path reaches the
        // dialog that deniedStorageShowsRationale checks.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(request.requestedPermissions[0], true)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result is delivered by hand, then the main looper is drained so that any activity
        // the grant starts is recorded before returning.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return home
    }

    private fun openAlbum(intent: Intent? = null) {
        activity = Robolectric.buildActivity(LocalCameraAlbumActivity::class.java, intent).setup().get()
    }

    private fun page(position: Int): AlbumPageFragment {
        // Selecting the tab lets the pager create the page. The page is then looked up inside the
        // activity's single hosted fragment, under the android:switcher:pagerId:position tag that
        // the pager gives its fragments.
        activity.findViewById<TabLayout>(R.id.viewLocalTabs).getTabAt(position)!!.select()
        val host = activity.supportFragmentManager.fragments.single()
        var page: AlbumPageFragment? = null
        // Loading finishes after the tab switch, so this waits for a resumed page with items; a
        // page with no items never meets the condition.
        idleMainUntil {
            page = host.childFragmentManager.findFragmentByTag("android:switcher:${R.id.viewLocalPager}:$position")
                    as AlbumPageFragment?
            page?.isResumed == true && page!!.adapter.itemCount > 0
        }
        return page!!
    }

    /** Headers and file names as the page lists them. */
    private fun rows(page: AlbumPageFragment) =
        page.adapter.items.map { if (it is GroupHeaderItem) "# ${it.title}" else it.mediaItemFileName }

    private fun click(page: AlbumPageFragment, name: String) {
        // The RecyclerView only has holders for laid-out positions, so it scrolls to the first
        // item with that name and waits for its holder before clicking.
        val position = page.adapter.items.indexOfFirst { it.mediaItemFileName == name }
        val recycler = page.requireView().findViewById<RecyclerView>(R.id.viewRecyclerView)
        recycler.scrollToPosition(position)
        idleMainUntil { recycler.findViewHolderForAdapterPosition(position) != null }
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun button(id: Int) = activity.findViewById<View>(id).performClick()

    /** Answers the system's delete request for the Uris, as the user does. */
    private fun answerDeleteRequest(agree: Boolean) {
        // Waiting for an IntentSender request confirms the app asked the system to delete. The
        // answer is then fed back as OK or CANCELED, and the looper is drained so the album
        // reacts.
        idleMainUntil { shadowOf(activity).lastIntentSenderRequest != null }
        val request = shadowOf(activity).lastIntentSenderRequest
        shadowOf(activity).callOnActivityResult(request.requestCode, if (agree) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun localFilesFromLauncherGroupedSelectedDeletedAndShared() {
        val files = placeAll()
        val opened = shadowOf(openFromLauncher(grant = true)).nextStartedActivity
        assertEquals(LocalCameraAlbumActivity::class.java.name, opened.component!!.className)
        openAlbum(opened)
        val videos = page(0)
        // Only type 11 files appear, with days newest first and times newest first within a day:
        // 09:00 comes before 08:30 on 2024-01-06. clip.mp4 sits under 2024-01-04, its modification
        // day; here modification times and name dates agree.
        assertEquals(
            listOf("# 2024-01-06", "abc20240106-090000.mp4", "abc20240106-083000.mp4", "# 2024-01-05",
                "file240105-123045.mp4", "# 2024-01-04", "clip.mp4"), rows(videos)
        )
        button(R.id.viewLocalSelect)
        // Select all counts the four files but not the headers. The second press clears the
        // selection before two files are clicked.
        button(R.id.viewLocalSelectAll)
        assertEquals(4, videos.adapter.selectedCount)
        button(R.id.viewLocalSelectAll)
        click(videos, "abc20240106-083000.mp4")
        click(videos, "clip.mp4")
        assertEquals("2 selected", activity.findViewById<TextView>(R.id.viewLocalTitle).text.toString())
        button(R.id.viewLocalDelete)
        // After agreeing, only files[1] and files[3] are gone from disk. Their rows disappear,
        // along with the 2024-01-04 header that is left with no files.
        answerDeleteRequest(agree = true)
        assertFalse(files[1].exists() || files[3].exists())
        assertTrue(files[0].exists())
        assertEquals(listOf("# 2024-01-06", "abc20240106-090000.mp4", "# 2024-01-05", "file240105-123045.mp4"), rows(videos))

        button(R.id.viewLocalSelect)
        click(videos, "file240105-123045.mp4")
        button(R.id.viewLocalShare)
        // Sharing starts a chooser wrapping an intent whose EXTRA_STREAM Uri comes from the app's
        // file provider. Querying that Uri gives the file's name and its byte length.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("cn.zs.tacam.fileprovider", uri.authority)
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("file240105-123045.mp4", it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(files[0].length(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }

        // The third tab holds only the type 33 file.
        assertEquals(listOf("# 2024-01-07", "file240107-090000.mp4"), rows(page(2)))
    }

    @Test
    fun photoOpensPreviewThatDeletesAndVideoOpensPlayer() {
        val files = placeAll()
        openAlbum()
        val videos = page(0)
        // Clicking a video starts VideoPlayerActivity with the file's absolute path in the path
        // extra.
        click(videos, "file240105-123045.mp4")
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, player.component!!.className)
        assertEquals(files[0].absolutePath, player.getStringExtra("path"))

        val photos = page(1)
        assertEquals(listOf("# 2024-01-07", "abc20240107-130000.jpg", "# 2024-01-05", "file240105-120000.jpg"), rows(photos))
        click(photos, "file240105-120000.jpg")
        // Clicking a photo shows PreviewDialog in the page's child fragments under the preview
        // tag. Its delete button asks for confirmation in an AlertDialog before the system request
        // is made.
        idleMainUntil { photos.childFragmentManager.findFragmentByTag("preview") is PreviewDialog }
        val preview = photos.childFragmentManager.findFragmentByTag("preview") as PreviewDialog
        preview.requireView().findViewById<View>(R.id.viewDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        answerDeleteRequest(agree = true)
        assertFalse(files[4].exists())
        // Only the other photo and its header remain.
        assertEquals(listOf("# 2024-01-07", "abc20240107-130000.jpg"), rows(photos))
    }

    @Test
    fun deniedStorageShowsRationale() {
        openFromLauncher(grant = false)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.be_careful), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
    }

    @Test
    fun android11TakesMediaStoreTimesAndKeepsFilesWhenDeleteDeclined() {
        // MediaStore's time (here the time the file was added) wins over the date in the name.
        val file = place(11, "file240105-123045.mp4", "2024-02-01 10:00")
        openAlbum()
        val videos = page(0)
        assertEquals(listOf("# 2024-02-01", "file240105-123045.mp4"), rows(videos))
        // On this SDK each item carries the Uri the provider gives for its file.
        assertEquals(media.uriOf(file), videos.adapter.items[1].mediaItemUri)
        button(R.id.viewLocalSelect)
        click(videos, file.name)
        button(R.id.viewLocalDelete)
        // Declining the request leaves the file on disk, and the header and file rows stay in the
        // adapter.
        answerDeleteRequest(agree = false)
        assertTrue(file.exists())
        assertEquals(2, videos.adapter.itemCount)

        // A second answer for the first page, as after a refresh pulled while loading, replaces the rows and says so.
        var shown = videos.adapter.itemCount
        // shown starts at the current two rows and moves only with range insert and remove
        // notifications. The check is that those notifications net out to the two rows that a
        // single item produces.
        videos.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { shown += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { shown -= itemCount }
        })
        // One file item for page index 0 should again give its header plus the file row.
        videos.onPageLoaded(listOf(videos.adapter.items[1]), 0)
        assertEquals(2, shown)
    }

    @Test
    fun beforeAndroid11NamesGiveTheDateAndDeleteGoesByPath() {
        // Robolectric runs only SDK 35 on every machine, so the Android 10 branch is taken by setting SDK_INT.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        // Both dated files were modified on 2024-03-01, yet the expected headers follow the dates
        // in their names. clip.mp4 has no date in its name, so it falls back to its modification
        // day.
        val files = listOf(
            place(11, "file240105-123045.mp4", "2024-03-01 10:00"),
            place(11, "abc20240106-083000.mp4", "2024-03-01 10:00"),
            place(11, "clip.mp4", "2024-01-04 10:00"),
        )
        openAlbum()
        val videos = page(0)
        assertEquals(
            listOf("# 2024-01-06", "abc20240106-083000.mp4", "# 2024-01-05", "file240105-123045.mp4", "# 2024-01-04", "clip.mp4"),
            rows(videos)
        )
        val full = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // The item's time comes from the name down to the second: file240105-123045 gives
        // 2024-01-05 12:30:45.
        assertEquals("2024-01-05 12:30:45", full.format(videos.adapter.items[3].mediaItemTime))
        // Items carry no MediaStore Uri on this SDK.
        assertNull(videos.adapter.items[1].mediaItemUri)
        button(R.id.viewLocalSelect)
        click(videos, "clip.mp4")
        button(R.id.viewLocalDelete)
        // No IntentSender request is made on this path. The file is removed from disk directly,
        // leaving two headers and two files, four rows in all.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).lastIntentSenderRequest)
        assertFalse(files[2].exists())
        assertEquals(4, videos.adapter.itemCount)
    }
}
