/*
 * Checks an in-memory firmware payload, passes it to caseCore.updateFirmwareByByte with a
 * ByteWriteProgressCallback, and reports the result through the view model's event. An empty
 * array, or a name that does not end in .bin, .zip, .rar or .txt in any letter case, is rejected
 * before any upload starts. On success the final progress and success message are posted on the
 * main dispatcher. Failures and exceptions instead hide the progress and show a message from the
 * calling context.
 */
package app.firmware.upload

import android.util.Log
import cn.zs.tacam.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 上传字节数据任务，处理字节数组形式的文件上传
 */
class UploadBytesJob(
    private val bytes: ByteArray,
    private val fileName: String,
    private val viewModel: PreferenceViewModel
) {
    suspend fun run() {
        try {
            // 检查字节数据是否有效
            if (bytes.isEmpty() ||
                (!fileName.endsWith(".bin", true) &&
                !fileName.endsWith(".zip", true) &&
                !fileName.endsWith(".rar", true) &&
                !fileName.endsWith(".txt", true))) {
                viewModel.event.showProgress(false, 0f)
                viewModel.event.onShowMessage(R.string.text_file_error)
                return
            }
            // 调用caseCore上传字节数据
            val (code, desc) = viewModel.caseCore.updateFirmwareByByte(
                bytes,
                fileName,
                ByteWriteProgressCallback(viewModel)
            )
            // Zero is the only success code; any other value counts as a failure.
            if (code == 0) {
                viewModel.scope.launch {
                    withContext(Dispatchers.Main) {
                        viewModel.event.showProgress(false, 100F)
                        viewModel.event.onShowMessage(R.string.text_upload_success)
                    }
                }
            } else {
                viewModel.event.showProgress(false, 0f)
                // An empty desc is shown as the no-SD-card message, while any non-empty desc maps
                // to the generic failure text.
                if (desc.isEmpty()) {
                    viewModel.event.onShowMessage(R.string.text_no_sdcard)
                } else {
                    viewModel.event.onShowMessage(R.string.case_ui_core_operation_failed)
                }
                Log.d("123->", "UpdatePreference failed=$desc")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            viewModel.event.showProgress(false, 0f)
            viewModel.event.onShowMessage(R.string.case_ui_core_operation_failed)
        }
    }
}
