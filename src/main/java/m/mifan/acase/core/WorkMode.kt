package m.mifan.acase.core

/**
 * A work mode of the camera: key is the CASE_MODE_* value, value the camera's own name for it.
 */
class WorkMode(val key: Int, val value: String) {
    /**
     * The name the camera's UI-mode command takes.
     */
    val device: String get() = if (key == CASE_MODE_PHOTO) "Photo" else "Video"
}
