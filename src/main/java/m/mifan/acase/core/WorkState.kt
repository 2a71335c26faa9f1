/*
 * One reading of the camera's work mode, recording, card and message.
 */
package m.mifan.acase.core

class WorkState(
    val workMode: WorkMode,
    val isRecording: Boolean,
    val recordTime: Int,
    val hasSdcard: Boolean,
    val message: String
)
