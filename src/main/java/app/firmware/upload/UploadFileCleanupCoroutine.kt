/*
 * Marks an upload finished at 100 percent, shows success, and deletes the file only if its path
 * contains the external cache path.
 */
package app.firmware.upload

import cn.zs.tacam.R
import java.io.File

fun PreferenceViewModel.UploadFileCleanupCoroutine(file: File) {
    getEvent().updateProgress(false, 100f)
    getEvent().onShowMessage(R.string.text_upload_success)
    if (file.absolutePath.contains(context.externalCacheDir?.absolutePath ?: "1231"))
        file.delete()
}
