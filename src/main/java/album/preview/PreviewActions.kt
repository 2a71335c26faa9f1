/*
 * Integer codes for preview actions and no-file states; ACTION_DOWNLOAD, value 2, lives beside
 * them.
 */
package album.preview

const val ACTION_DELETE = 1
const val ACTION_SHARE = 3
const val ACTION_STOP_HIDE = 4
const val ACTION_SWITCH_SHOT = 5
const val NO_FILE_IMAGE = 1212
const val NO_FILE_VIDEO = 1213
const val NO_FILE_Emergency = 1214
