package cn.zs.tacam

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.camera.menu.MsCase
import cn.zs.tacam.ex.logD
import m.mifan.acase.core.CaseManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.Socket
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bound service that runs a background heartbeat loop. A client gets the instance from
 * LocalBinder, calls start or stop, and can pause or resume sending through flags that the loop
 * reads on every pass.
 */
class AppService : Service() {

    private val mBinder: IBinder = LocalBinder()
    override fun onBind(intent: Intent?): IBinder {
        return mBinder
    }

    /**
     * Marked volatile because the caller's thread writes it while the loop on an IO thread reads
     * it. Clearing it ends the loop at the loop's next check.
     */
    @Volatile
    private var running = false
    /**
     * Pausing only skips the keepAlive call. The loop keeps cycling, so a resume takes effect
     * within one 5-second wait.
     */
    @Volatile
    private var pause = false;

    /**
     * Returned from onBind so that in-process callers can read service and call the control
     * methods directly.
     */
    inner class LocalBinder : Binder() {
        val service: AppService
            get() = this@AppService

    }

    fun start() {
        logD("sendHeart-> start")
        // While running is true, further start calls return here and do not launch a second loop.
        if (running) {
            return
        }
        running = true

        request()
    }

    /**
     * Nothing is cancelled here. The loop sees the cleared flag at its next while check, after
     * finishing any iteration or delay already under way.
     */
    fun stop() {
        logD("sendHeart-> stop")
        running = false
    }

    fun pauseSendHeart() {
        pause = true
    }

    fun startSendHeart() {
        pause = false
    }

    // Keeps the active case alive every 5 seconds while running and not paused
    private fun request() {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                while (running) {
                    try {
                        // The active case is looked up on every pass, so a case that becomes
                        // active later is picked up. A case that is not an MsCase is skipped
                        // without any message.
                        val case = CaseManager.getActiveCase()
                        if (case is MsCase && !pause) {
                            case.keepAlive();
                            println("123->  sendHeart   sending")
                        }
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                        logD(e)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // The wait sits outside the try, so a keepAlive that throws an IOException
                    // still waits 5 s before the next attempt.
                    delay(5000L)
                }
            }
        }
    }

    /**
     * Opens one socket and, while running, writes a raw HTTP heartbeat request on it every 5
     * seconds and prints the reply.
     */
    private fun sendHeart() {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                val socket = Socket();
                val isa = InetSocketAddress("192.168.1.1", 80);
                // connect throws if it fails or passes the 5000 ms timeout. The call is outside
                // the try, so a failure ends this coroutine.
                socket.connect(isa, 5000);
                if (!socket.isConnected) {
                    return@withContext
                }
                val outputStreamWriter = OutputStreamWriter(socket.getOutputStream())
                while (running) {
                    try {
                        val str = StringBuffer()
                            .append("GET http://192.168.1.1/cgi-bin/Config.cgi?action=set&property=Playback&value=heartbeat http/1.1\r\n")
                            .append("Host: 192.168.1.1\r\n")
                            .append("User-Agent: okhttp/3.12.1\r\n")
                            .append("Accept-Encoding: gzip\r\n")
                            .append("Connection: keep-alive\r\n")
                            .append("\r\n").toString()
                        outputStreamWriter.write(str)

                        val input = socket.getInputStream()
                        val out = ByteArrayOutputStream()
                        val buff = ByteArray(1024)
                        var len = 0;
                        // read returns -1 only once the peer closes its side. Until then, chunks
                        // of up to 1024 bytes are collected in out.
                        while (input.read(buff).also { len = it } != -1) {
                            out.write(buff, 0, len)
                        }
                        println("123->   sendHeart  " + String(out.toByteArray()) + " ")
                        input.close()
                    } catch (e: UnknownHostException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    delay(5000)
                }
            }
        }
    }
}
