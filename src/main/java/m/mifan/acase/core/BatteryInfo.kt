package m.mifan.acase.core

/**
 * grade is one of BATTERY_*.
 */
class BatteryInfo(val grade: Int)
