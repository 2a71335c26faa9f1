package ui.grouping

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import kotlin.coroutines.resume

/**
 * The phone's album: one directory per page type under the folder ZSTaCam in the shared DCIM directory
 * (so MediaStore indexes it), or in the app's own files when there is none.
 * Types: 11 recordings, 22 snapshots, 33 emergency recordings; any other type is the root.
 */
object FileStorage {

    /**
     * init must run before any other call; otherwise reading root throws.
     */
    private lateinit var root: File

    fun init(context: Context) {
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        // Falls back to the app's external files, then to its internal files.
        val base = dcim ?: context.getExternalFilesDir(null) ?: context.filesDir
        // The players tell a downloaded copy from a camera file by this folder name in its path.
        root = File(base, "ZSTaCam")
    }

    /** The directory of a page type, created when missing. */
    fun getDirectory(type: Int = -1): File {
        val dir = when (type) {
            11 -> File(root, "Video")
            22 -> File(root, "Photo")
            33 -> File(root, "Emergency")
            else -> root
        }
        // Result ignored: mkdirs returns false when the directory already exists, so every call
        // only makes sure it is there.
        dir.mkdirs()
        return dir
    }

    fun getFilePath(type: Int, fileName: String): String = File(getDirectory(type), fileName).absolutePath

    /**
     * A directory with that name does not count.
     */
    fun hasFile(type: Int, fileName: String): Boolean = File(getDirectory(type), fileName).isFile

    /** Deletes the files; true when none of them is left. */
    fun deleteFiles(paths: List<String>): Boolean = paths.map { File(it) }.all { it.delete() || !it.exists() }

    /** Removes what is left of files whose media entries were deleted through [requestDelete]. */
    fun removeFiles(paths: Array<String>) {
        // The result is ignored; files that could not be deleted stay in place.
        deleteFiles(paths.asList())
    }

    /**
     * Android 11+: asks the user, through the system's delete request, to delete the media Uris;
     * true when the user agreed.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    suspend fun requestDelete(activity: FragmentActivity, uris: List<Uri>): Boolean {
        // With nothing to delete, no dialog is shown and the answer counts as agreed.
        if (uris.isEmpty()) return true
        val sender = MediaStore.createDeleteRequest(activity.contentResolver, uris).intentSender
        return suspendCancellableCoroutine { cont ->
            var launcher: ActivityResultLauncher<IntentSenderRequest>? = null
            // Registered outside any lifecycle, so it is unregistered by hand on a result and on
            // cancellation.
            launcher = activity.activityResultRegistry.register(
                "FileStorage.requestDelete", ActivityResultContracts.StartIntentSenderForResult()
            ) { result ->
                launcher?.unregister()
                // A result that arrives after cancellation is dropped.
                if (cont.isActive) cont.resume(result.resultCode == Activity.RESULT_OK)
            }
            // launcher is assigned by now, because register returned before this line.
            cont.invokeOnCancellation { launcher.unregister() }
            launcher.launch(IntentSenderRequest.Builder(sender).build())
        }
    }
}
