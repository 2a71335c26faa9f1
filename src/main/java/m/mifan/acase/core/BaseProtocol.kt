/*
 * Declares suspend operations for resolution lookup and single or batch media file deletion, plus
 * mode checks and release; log does nothing.
 */
package m.mifan.acase.core

abstract class BaseProtocol {

    abstract suspend fun getResolution(mode: String): String

    abstract fun isResolutionParameter(name: String):Boolean

    abstract suspend fun deleteMediaFile(path: String): Boolean

    abstract suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean>

    abstract fun isPhotoMode(mode: String): Boolean

    abstract fun release()

    fun log(any: Any) {
    }

}
