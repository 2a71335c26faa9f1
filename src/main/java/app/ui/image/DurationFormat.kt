/*
 * Splits a count of seconds into hours, minutes and seconds by integer division and remainder,
 * then formats them zero-padded or returns them as an array.
 */
package app.ui.image

fun formatHms(se: Int): String {
    val hours = se / 3600
    val minutes = (se % 3600) / 60
    val remainingSeconds = se % 60
    return String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds)
}

fun formatDurationSmart(se: Int): String {
    val hours = se / 3600
    val minutes = (se % 3600) / 60
    val remainingSeconds = se % 60

    // For example, 3725 gives "01:02:05", while 125 drops the hour and gives "02:05".
    return if (hours > 0) {
        String.format("%02d:%02d:%02d", hours, minutes, remainingSeconds)
    } else {
        String.format("%02d:%02d", minutes, remainingSeconds)
    }
}
// 时分秒拆分
fun splitDuration(se: Int): IntArray {
    val h = se / 3600
    val m = (se % 3600) / 60
    val s = se % 60
    return intArrayOf(h, m, s)
}
