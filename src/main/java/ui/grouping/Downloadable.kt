/*
 * Marks a selectable item as downloaded or not downloaded.
 */
package ui.grouping

/**
 * 已下载标记
 */
interface Downloadable<T> : Selectable<T> {
    fun setDownloaded(downloaded: Boolean)
}
