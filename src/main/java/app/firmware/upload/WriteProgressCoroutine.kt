/*
 * Switches to the main dispatcher and passes the byte counts on to the progress update.
 */
package app.firmware.upload

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PreferenceViewModel.WriteProgressCoroutine(writeSize: Long, length: Long) {
    withContext(Dispatchers.Main) {
        WriteProgressUpdateCoroutine(writeSize, length)
    }
}
