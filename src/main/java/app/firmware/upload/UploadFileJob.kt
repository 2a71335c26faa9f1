/*
 * Uploads a firmware file from disk through caseCore.updateFirmware, with an
 * UploadProgressCallback reporting progress, using the same size and extension checks as the
 * byte-array job. On success it launches viewModel.UploadFileCoroutine with the same file in the
 * view model's scope. On failure it hides the progress and shows a message. It also deletes the
 * file, but only when its path lies under the app's external cache directory. Exceptions are
 * caught and reported as a generic failure.
 */
package app.firmware.upload

import android.util.Log
import cn.zs.tacam.R
import kotlinx.coroutines.launch
import java.io.File

/**
 * 上传文件任务，处理单个文件的上传逻辑
 */
class UploadFileJob(
    private val file: File,
    private val viewModel: PreferenceViewModel
) {
    suspend fun run() {
        try {
            val name = file.name
            // 检查文件是否有效
            if (file.length() <= 0 ||
                (!name.endsWith(".bin", true) &&
                !name.endsWith(".zip", true) &&
                !name.endsWith(".rar", true) &&
                !name.endsWith(".txt", true))) {
                viewModel.event.showProgress(false, 0f)
                viewModel.event.onShowMessage(R.string.text_file_error)
                return
            }
            // 调用caseCore上传文件
            val (code, desc) = viewModel.caseCore.updateFirmware(
                file,
                UploadProgressCallback(viewModel)
            )
            if (code == 0) {
                viewModel.scope.launch {
                    viewModel.UploadFileCoroutine(file)
                }
            } else {
                viewModel.event.showProgress(false, 0f)
                if (desc.isEmpty()) {
                    viewModel.event.onShowMessage(R.string.text_no_sdcard)
                } else {
                    viewModel.event.onShowMessage(R.string.case_ui_core_operation_failed)
                }
                // 只删除路径包含缓存目录的文件
                val cachePath = viewModel.appContext.externalCacheDir?.absolutePath ?: "1231"
                if (file.absolutePath.contains(cachePath)) {
                    file.delete()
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
