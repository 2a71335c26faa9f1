/*
 * Receives write-progress reports from an upload, logs each as a percentage, and forwards it to
 * the view model through a coroutine launched in vm.scope.
 */
package app.firmware.upload

import android.util.Log
import kotlinx.coroutines.launch
import m.mifan.acase.core.upload.Callback

class UploadProgressCallback(
    private val vm: PreferenceViewModel
) : Callback {
    override fun onWriteProgress(writeSize: Long, length: Long) {
        Log.d(
            "123->", "UpdatePreference " +
                    "writeSize=" + writeSize +
                    "  length=" + length +
                    "  percent=" + (writeSize / length.toFloat() * 100)
        )
        vm.scope.launch {
            vm.WriteProgressCoroutine(writeSize, length)
        }
    }
}
