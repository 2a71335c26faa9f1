/*
 * A Wi-Fi network's name and password, held as read-only strings.
 */
package m.mifan.acase.core

class WifiInfo(val name: String, val password: String)
