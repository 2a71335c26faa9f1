package app.allelin

import m.mifan.acase.hisi.DeviceAttr

/**
 * The HiSilicon camera's attributes: its work mode, firmware version and model name.
 */
class DeviceAttributes(mode: String, version: String, val name: String) : DeviceAttr(mode, version)
