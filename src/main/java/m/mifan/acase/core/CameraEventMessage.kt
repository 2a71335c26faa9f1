package m.mifan.acase.core

import android.os.Handler
import android.os.Looper
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The camera's event socket: the camera pushes one line per event. Each line is handed, on the
 * main thread, to onEventMessage; null follows the last line when the camera closes the socket.
 */
class CameraEventMessage(private val ip: String, private val port: Int, private val event: EventMessage) {

    interface EventMessage {
        fun onEventMessage(data: String?)
    }

    private val main = Handler(Looper.getMainLooper())
    @Volatile
    private var socket: Socket? = null

    /**
     * Connects unless connected already; false when the camera cannot be reached.
     */
    suspend fun connectTo(): Boolean = withContext(Dispatchers.IO) {
        // A second call while the reader runs keeps the same socket and thread.
        if (socket?.isClosed == false) return@withContext true
        val connection = try {
            // Gives up after five seconds; the camera.host property can redirect the address.
            Socket().apply { connect(cameraSocketAddress(ip, port), 5000) }
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext false
        }
        socket = connection
        thread(isDaemon = true, name = "camera events") {
            val reader = connection.getInputStream().bufferedReader()
            while (true) {
                // A read error ends the stream just as the camera closing it does.
                val line = try {
                    reader.readLine()
                } catch (e: Exception) {
                    null
                }
                // Posted before the break, so the listener always sees the final null.
                main.post { event.onEventMessage(line) }
                if (line == null) break
            }
            connection.close()
        }
        true
    }

    fun disconnect() {
        // Closing makes the blocked read fail, so the listener still gets null.
        socket?.close()
        socket = null
    }
}
