/*
 * Stand-in for the dash camera, a device that is not rebuilt here. It answers, on loopback, the
 * HTTP calls and the event socket that the app sends to a camera, from a small state of its own,
 * so that every answer follows from what was asked before. start() binds free ports and points the
 * app's "camera.host" setting at them; each camera family answers in its own subclass.
 */
package camera

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

abstract class StandInCamera {
    class Reply(val code: Int, val body: ByteArray, val contentType: String = "text/plain")

    private var http: HttpServer? = null
    private var events: ServerSocket? = null
    private val clients = CopyOnWriteArrayList<Socket>()

    val httpPort: Int get() = http!!.address.port

    /** Answers one request; query holds the decoded parameters, in order. */
    protected abstract fun answer(method: String, path: String, query: List<Pair<String, String>>, body: ByteArray): Reply

    fun start(): StandInCamera {
        val loopback = InetAddress.getLoopbackAddress()
        val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        server.createContext("/") { exchange -> serve(exchange) }
        server.start()
        http = server
        val socket = ServerSocket(0, 50, loopback)
        events = socket
        thread(isDaemon = true, name = "stand-in events") {
            while (!socket.isClosed) {
                runCatching { clients.add(socket.accept()) }
            }
        }
        System.setProperty("camera.host", "${loopback.hostAddress}:${server.address.port}:${socket.localPort}")
        return this
    }

    fun stop() {
        System.clearProperty("camera.host")
        http?.stop(0)
        events?.close()
        clients.forEach { runCatching { it.close() } }
        clients.clear()
    }

    /** Sends one line to every app connected to the event socket. */
    fun pushEvent(line: String) {
        clients.forEach { client ->
            runCatching { client.getOutputStream().apply { write("$line\n".toByteArray()); flush() } }
        }
    }

    /** How many apps are connected to the event socket. */
    val eventClients: Int get() = clients.count { !it.isClosed }

    private fun serve(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val query = uri.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.map {
            val key = it.substringBefore("=")
            val value = it.substringAfter("=", "")
            java.net.URLDecoder.decode(key, "UTF-8") to java.net.URLDecoder.decode(value, "UTF-8")
        }
        val reply = try {
            answer(exchange.requestMethod, uri.path, query, exchange.requestBody.readBytes())
        } catch (e: Exception) {
            Reply(500, e.toString().toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }
}
