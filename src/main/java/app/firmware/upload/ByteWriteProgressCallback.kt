/*
 * Logs each write-progress report from the upload and turns it into a percentage for the view
 * model's event, posted on the main dispatcher inside the view model's scope.
 */
package app.firmware.upload

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import m.mifan.acase.core.upload.Callback

/**
 * 字节数据上传进度回调
 */
class ByteWriteProgressCallback(
    private val viewModel: PreferenceViewModel
) : Callback {
    override fun onWriteProgress(writeSize: Long, length: Long) {
        Log.d("123->", "UpdatePreference writeSize=$writeSize  length=$length")
        // 切换到主线程更新UI进度
        viewModel.scope.launch {
            withContext(Dispatchers.Main) {
                if (writeSize <= length) {
                    // For example, 512 of 2048 bytes gives 25F; a report whose written size
                    // exceeds the total is dropped.
                    viewModel.event.showProgress(true, writeSize.toFloat() / length * 100F)
                }
            }
        }
    }
}
