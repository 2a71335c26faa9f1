/*
 * Six integer time-format codes plus the string key TIME_FORMAT_KAY, all compile-time constants.
 */
package app.ui.image

const val TIME_FORMAT_DEFAULT = 4369
const val TIME_FORMAT_ONE = 8738
const val TIME_FORMAT_TWO = 13107
const val TIME_FORMAT_THREE = 17476
const val TIME_FORMAT_FOUR = 21845
const val TIME_FORMAT_FIVE = 26214

const val TIME_FORMAT_KAY= "timeFormat"
