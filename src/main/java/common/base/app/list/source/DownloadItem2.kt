package common.base.app.list.source

/**
 * A file to download: its URL (or camera path) and the name it is saved under.
 */
data class DownloadItem2(val path: String, val fileName: String)
