/*
 * A Robolectric test of the local album's photo preview. It registers MediaStoreStandIn for the
 * MediaStore authority, writes two photos into the photos directory, opens
 * LocalCameraAlbumActivity on its second tab, and opens the preview from the first photo row. It
 * then checks swiping, sharing through a chooser, and deleting. Each delete goes through a
 * confirmation dialog and then the system's delete request, which the delete helper answers.
 */
package app.album.preview

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import album.preview.AlbumPageFragment
import mediastore.MediaStoreStandIn
import cn.zs.tacam.R
import cn.zs.tacam.ui.camera.album.LocalCameraAlbumActivity
import com.google.android.material.tabs.TabLayout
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
import ui.grouping.FileStorage
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PreviewDialogTest {

    @Test
    fun photoPreviewSwipesSharesAndDeletesThePhotoInFront() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // The files are written one minute apart, so b.jpg is newer; each file's content is its
        // name, which the share check reads back.
        val (older, newer) = listOf("a.jpg", "b.jpg").mapIndexed { i, name ->
            File(FileStorage.getDirectory(22), name).apply { writeText(name); setLastModified(1_700_000_000_000 + i * 60_000L) }
        }
        val activity = Robolectric.buildActivity(LocalCameraAlbumActivity::class.java).setup().get()
        activity.findViewById<TabLayout>(R.id.viewLocalTabs).getTabAt(1)!!.select()
        val host = activity.supportFragmentManager.fragments.single()
        var found: AlbumPageFragment? = null
        idleMainUntil {
            // The tag follows FragmentPagerAdapter's naming, android:switcher:<pager
            // id>:<position>; three items are one header and the two photos.
            found = host.childFragmentManager.findFragmentByTag("android:switcher:${R.id.viewLocalPager}:1") as AlbumPageFragment?
            found?.isResumed == true && found!!.adapter.itemCount == 3
        }
        val page = found!!
        val list = page.requireView().findViewById<RecyclerView>(R.id.viewRecyclerView)
        idleMainUntil { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idleMainUntil { page.childFragmentManager.findFragmentByTag("preview") is PreviewDialog }
        val preview = page.childFragmentManager.findFragmentByTag("preview") as PreviewDialog
        val pager = preview.requireView().findViewById<ViewPager2>(R.id.viewPager2)
        // The preview opens at index 0 on the newer photo, so index 1 is the older a.jpg.
        assertEquals(0, pager.currentItem)

        // Swipe to the older photo, share it.
        pager.setCurrentItem(1, false)
        preview.requireView().findViewById<View>(R.id.viewShareDownload).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent; the stream Uri inside it must read back the older
        // photo's text.
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("a.jpg", activity.contentResolver.openInputStream(shared)!!.reader().readText())

        // Declining the system's request keeps the photo in the pager.
        delete(preview, activity, agree = false)
        assertTrue(older.exists())
        // Declining leaves both the file and both pager pages.
        assertEquals(2, pager.adapter!!.itemCount)

        // Delete it: the newer one stays in the pager; deleting that too closes the preview.
        delete(preview, activity)
        assertFalse(older.exists())
        assertTrue(newer.exists())
        assertEquals(1, pager.adapter!!.itemCount)
        // With one photo left the dialog stays open; deleting the last photo dismisses it, which
        // clears preview.dialog.
        assertTrue(preview.dialog!!.isShowing)
        delete(preview, activity)
        assertFalse(newer.exists())
        idleMainUntil { preview.dialog == null }
    }

    /** Deletes the photo in front and answers the system's delete request. */
    private fun delete(preview: PreviewDialog, activity: Activity, agree: Boolean = true) {
        preview.requireView().findViewById<View>(R.id.viewDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The previous request is kept so the wait ends only on a new request made by this delete.
        val before = shadowOf(activity).lastIntentSenderRequest
        idleMainUntil { shadowOf(activity).lastIntentSenderRequest.let { it != null && it !== before } }
        val request = shadowOf(activity).lastIntentSenderRequest
        // Answers the request as the system would: RESULT_OK agrees, and RESULT_CANCELED declines.
        shadowOf(activity).callOnActivityResult(request.requestCode, if (agree) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
