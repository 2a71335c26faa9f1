package app.allelin

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.cameraHost
import okhttp3.Response

/**
 * The HiSilicon camera's CGI calls. Each goes to CGI_PATH on the camera as "<name>.cgi?-key=value&..."
 * and its answer, lines of `var key="value";`, is read by ResponseConverter. A call that cannot
 * reach the camera gives a CODE_ERROR result with the reason as its message.
 */
class HisiProtocol {

    /**
     * code is CODE_SUCCESS, CODE_ERROR or one of the ERROR_CGI_* codes; more holds the answer's
     * values by name.
     */
    data class ProtocolResult(
        val code: Int = ERROR_CGI_FORMAT_ERROR,
        val message: String? = null,
        val more: Map<String, String> = emptyMap(),
    ) {
        /**
         * Only CODE_SUCCESS counts; CODE_ERROR and every ERROR_CGI_* code are failures.
         */
        val success: Boolean get() = code == CODE_SUCCESS

        /**
         * A missing key gives "", so numeric readers get null from toIntOrNull and fall back.
         */
        fun value(key: String): String = more[key] ?: ""
    }

    class WorkStatus(val recording: Boolean, val capturing: Boolean)

    /**
     * status is one of HI_SD_STATE_*; total and free are in MB.
     */
    class SdcardUsage(val status: Int, val total: Int, val free: Int)

    private val http = HttpProtocol(true)
    private val converter = ResponseConverter()

    /**
     * The URL ends in "?", so param's output is appended directly: ".../getwifi.cgi?".
     */
    private fun url(cgi: String) = "http://${cameraHost(API_HOST_IP_HISI)}$CGI_PATH$cgi.cgi?"

    /**
     * Each pair becomes "-key=value" with the value URL-encoded and pairs joined by "&": ("cmd" to
     * "a b") gives "-cmd=a+b".
     */
    private fun param(vararg pairs: Pair<String, Any>) =
        pairs.joinToString("&") { "-${it.first}=${URLEncoder.encode(it.second.toString(), "UTF-8")}" }

    /**
     * Any exception, a failed cast of the converted answer included, becomes CODE_ERROR carrying
     * the exception's message.
     */
    private suspend fun send(cgi: String, vararg pairs: Pair<String, Any>): ProtocolResult = try {
        http.getAsync(url(cgi), param(*pairs), converter).await() as ProtocolResult
    } catch (e: Exception) {
        ProtocolResult(CODE_ERROR, e.message)
    }

    /**
     * Blocks the calling thread until the camera answers; getParameter moves it to Dispatchers.IO.
     */
    private fun sendSync(cgi: String, vararg pairs: Pair<String, Any>): ProtocolResult = try {
        http.get(url(cgi), param(*pairs), converter)
    } catch (e: Exception) {
        ProtocolResult(CODE_ERROR, e.message)
    }

    /**
     * Null when the call fails; a value the camera leaves out becomes "".
     */
    suspend fun getDeviceAttributes(): DeviceAttributes? {
        val result = send("getdeviceattr")
        if (!result.success) return null
        return DeviceAttributes(result.value("workmode"), result.value("softversion"), result.value("model"))
    }

    /**
     * A failed call gives "", since its result holds no values.
     */
    suspend fun getChannel(): String = send("getchannel").value("channel")

    suspend fun getCameraId(): String = send("getcamid").value("camid")

    suspend fun getWorkModeName(): String = send("getworkmode").value("workmode")

    fun getMode(): String = sendSync("getworkmode").value("workmode")

    suspend fun setMode(mode: String): ProtocolResult = send("setworkmode", "workmode" to mode)

    suspend fun getWorkStatus(): WorkStatus? {
        val result = send("getworkstate")
        if (!result.success) return null
        // Only the exact value "1" counts as true.
        return WorkStatus(result.value("recording") == "1", result.value("capturing") == "1")
    }

    suspend fun getSdcardUsage(): SdcardUsage? {
        val result = send("getsdstatus")
        if (!result.success) return null
        // Numbers that are missing or unreadable fall back to HI_SD_STATE_NONE and 0 MB.
        return SdcardUsage(
            result.value("sdstatus").toIntOrNull() ?: HI_SD_STATE_NONE,
            result.value("sdtotal").toIntOrNull() ?: 0,
            result.value("sdfree").toIntOrNull() ?: 0,
        )
    }

    suspend fun formatSdcard(): ProtocolResult = send("sdformat")

    suspend fun setRecording(on: Boolean): ProtocolResult = send("workmodecmd", "cmd" to if (on) "start" else "stop")

    suspend fun startCapture(): ProtocolResult = send("workmodecmd", "cmd" to "trigger")

    /**
     * Stops a running recording; true when it was running and has stopped.
     */
    suspend fun checkStopWorking(): Boolean {
        // A failed status call counts as not recording, so nothing is stopped and false is
        // returned.
        if (getWorkStatus()?.recording != true) return false
        return setRecording(false).success
    }

    suspend fun getWifiSsid(): String = send("getwifi").value("wifissid")

    /**
     * An empty name or password is left out, so the camera keeps that part.
     */
    suspend fun setWifi(ssid: String, password: String): ProtocolResult =
        send("setwifi", *listOf("wifissid" to ssid, "wifikey" to password).filter { it.second.isNotEmpty() }.toTypedArray())

    suspend fun deleteFile(path: String): ProtocolResult = send("deletefile", "name" to path)

    /**
     * Gives 0 when the call fails or the count is unreadable.
     */
    suspend fun getMediaCount(type: String): Int = send("getfilecount", "dir" to type).value("count").toIntOrNull() ?: 0

    /**
     * The answer is JSON ({"filelist":[{"path","size","time"}]}), so its body is handed back unread.
     */
    suspend fun getMediaList(begin: Int, end: Int, type: String): Response =
        http.getResponseAsync(url("getfilelist"), param("dir" to type, "start" to begin, "end" to end)).await()

    suspend fun setParameter(mode: String, name: String, value: String): ProtocolResult =
        send("setcommparam", "workmode" to mode, "type" to name, "value" to value)

    fun getParameterValue(mode: String, name: String): String =
        sendSync("getcommparam", "workmode" to mode, "type" to name).value("value")

    suspend fun getParameter(mode: String, name: String): String =
        withContext(Dispatchers.IO) { getParameterValue(mode, name) }

    /**
     * The values a list setting can take, null when the camera names none.
     */
    fun getParameterItemsSync(mode: String, name: String): List<String>? {
        val result = sendSync("getcommparamitems", "workmode" to mode, "type" to name)
        if (!result.success) return null
        // Empty pieces are dropped: "a,,b," gives [a, b]. An empty items value gives an empty
        // list, not null.
        return result.value("items").split(",").filter { it.isNotEmpty() }
    }

    suspend fun reset(): ProtocolResult = send("reset")

    /**
     * Registers this phone as the camera's client; the answer is not awaited.
     */
    fun bind() {
        // Gives "client.cgi?-operation=register" under CGI_PATH.
        http.sendAndForget(url("client") + param("operation" to "register"))
    }

    fun unbind() {
        http.sendAndForget(url("client") + param("operation" to "unregister"))
    }

    fun release() {
        http.release()
    }
}
