package m.mifan.acase.hisi

/**
 * The camera's work mode and firmware version, as a case reads them.
 */
open class DeviceAttr(val mode: String, val version: String)
