package m.mifan.acase.core

/**
 * What a case reports once it has connected to a camera.
 */
class DeviceInfo(val version: String, val name: String, val chip: Chip, val cameraId: String)
