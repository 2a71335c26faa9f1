/*
 * Shows upload progress as a percentage, ignoring counts past length.
 */
package app.firmware.upload

suspend fun PreferenceViewModel.WriteProgressUpdateCoroutine(writeSize: Long, length: Long) {
    if (writeSize <= length) {
        // For example, 250 of 1000 bytes gives 250 / 1000f * 100 = 25.
        getEvent().updateProgress(true, writeSize / length.toFloat() * 100)
    }
}
