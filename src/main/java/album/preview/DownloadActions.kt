/*
 * Holds the action code that PreviewFragment.onAction turns into a download submission.
 */
package album.preview

const val ACTION_DOWNLOAD = 2
