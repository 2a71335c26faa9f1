package m.mifan.acase.core.downloader

/**
 * What a Downloader reports, on the main thread. index counts the files added since the queue was
 * last empty; workCount is how many files are still to come after this one.
 */
interface Event {
    /**
     * One file keeps the same index across its begin, progress and complete calls.
     */
    fun onDownloadBegin(path: String, index: Int)
    fun onDownloading(path: String, index: Int, receiveSize: Long, size: Long, progress: Int)
    fun onDownloadComplete(path: String, localPath: String, index: Int, isCancel: Boolean, error: Exception?, workCount: Int)
}
