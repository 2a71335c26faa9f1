package m.mifan.acase.core

import java.net.InetSocketAddress

/**
 * The system property "camera.host" points every device address at another machine:
 * "host:httpPort:eventPort" stands for the camera's HTTP and live URLs (port 80) and for its event
 * socket (port 8000). Without it the camera's own address stands.
 */
private val setting: List<String>? get() = System.getProperty("camera.host")?.split(":")

/**
 * The host part of a device URL, "192.168.1.1" or the setting's "host:httpPort".
 */
fun cameraHost(ip: String): String = setting?.let { "${it[0]}:${it[1]}" } ?: ip

fun cameraSocketAddress(ip: String, port: Int): InetSocketAddress {
    val host = setting ?: return InetSocketAddress(ip, port)
    return InetSocketAddress(host[0], if (port == 80) host[1].toInt() else host[2].toInt())
}
