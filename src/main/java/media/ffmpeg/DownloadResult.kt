package media.ffmpeg

/**
 * What a DownloadTask reports to: the file it stands for, and whether its command worked.
 */
open class DownloadResult {
    /**
     * Subclasses override this to name the file.
     */
    open fun getTargetPath(): String = ""

    /** Called on the task's thread once the command has run. */
    open fun onFinished(success: Boolean) {}
}
