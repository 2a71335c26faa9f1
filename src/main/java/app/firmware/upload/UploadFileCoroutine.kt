/*
 * Runs the post-upload cleanup on the main dispatcher, so its UI updates happen on the main
 * thread.
 */
package app.firmware.upload

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend fun PreferenceViewModel.UploadFileCoroutine(file: File) {
    withContext(Dispatchers.Main) {
        UploadFileCleanupCoroutine(file)
    }
}
