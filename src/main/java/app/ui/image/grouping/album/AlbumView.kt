package app.ui.image.grouping.album

/**
 * What the host asks of an album page.
 */
interface AlbumView {
    /**
     * Zero makes CameraAlbumFragment skip the delete confirmation.
     */
    fun getSelectedCount(): Int
    fun setAllSelected(selected: Boolean)
    fun setSelectable(on: Boolean)
    fun onRearDirChange(rear: Boolean)

    /** One of the ACTION_* codes of album.preview. */
    fun onAction(action: Int)
}
