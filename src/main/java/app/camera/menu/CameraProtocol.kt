/*
 * Talks to a camera over HTTP and an event socket. Most calls build an
 * "action=...&property=...&value=..." query for Config.cgi and send it through the one shared
 * HttpProtocol. KeyValueConverter turns each reply into a CommandResult: a code, a key/value map
 * and the raw text. Media lists, menu XML and uploads use their own converters. A
 * CameraEventMessage connection on port 8000 pushes event lines that processEvent turns into
 * CameraListener callbacks. The rear flag picks between two live URLs, which stay at the RTSP
 * default until requestLiveUrl fills them, so call it before getLiveUrl.
 */
package app.camera.menu

import android.annotation.SuppressLint
import android.util.Log
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import m.mifan.acase.core.BaseProtocol
import m.mifan.acase.core.CameraEventMessage
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.PAGE_SIZE
import m.mifan.acase.core.SD_STATE_NORMAL
import m.mifan.acase.core.SdcardInfo
import m.mifan.acase.core.WifiInfo
import m.mifan.acase.core.cameraHost
import m.mifan.acase.core.upload.Callback
import m.mifan.acase.core.upload.ProgressRequestBodyWrapper
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * ip defaults to API_HOST_IP_MS; baseUrl, configUrl and defaultLiveUrl are all built from it once,
 * at construction.
 */
class CameraProtocol(private val ip: String = API_HOST_IP_MS) : BaseProtocol(), CameraEventMessage.EventMessage {
    /**
     * Kept between calls so startCameraEvent can reuse the existing connection unless
     * stopCameraEvent has set eventStopped.
     */
    private var eventMessage: CameraEventMessage? = null
    private var eventStopped: Boolean = false
    /**
     * Set only by setRear and read by isRear and getLiveUrl; getMediaFiles takes its own rear
     * argument and ignores this field.
     */
    private var rear: Boolean = false
    private var listener: CameraListener? = null
    /**
     * The single HTTP client for every request here; release() releases it.
     */
    private val httpProtocol = HttpProtocol(true)
    private val baseUrl = "http://${cameraHost(ip)}"
    /**
     * Ends with '?', so the query built by the command helpers follows it directly.
     */
    private val configUrl = "$baseUrl/cgi-bin/Config.cgi?"
    private val converter = KeyValueConverter()
    private val defaultLiveUrl = "rtsp://${cameraHost(ip)}/liveRTSP/av4"
    private var liveUrlRear: String = defaultLiveUrl
    private var liveUrlFront: String = defaultLiveUrl
    /**
     * Built on the first getMediaFiles call; LazyThreadSafetyMode.NONE means the lazy
     * initialisation takes no lock.
     */
    private val mediaConverter by lazy(LazyThreadSafetyMode.NONE) { MediaConverter(baseUrl) }

    /**
     * The defaults (code -1, empty map, null source) are what the command helpers return when a
     * request throws, so isSuccess() is false for them.
     */
    class CommandResult(val code: Int = -1,
                        val map: Map<String, String> = mapOf(),
                        val source: String? = null) : ProtocolResult {
        override fun isSuccess() = code == 0
        /**
         * A missing key gives "", so callers cannot tell a missing key from an empty value.
         */
        fun getValue(key: String) = map.getOrElse(key) { "" }

        fun value(key: String) = getValue(key)

        override fun message() = source ?: "code $code"
    }

    /**
     * The answer to a camera command as the converters build it; it is a CommandResult.
     */
    interface ProtocolResult {
        fun isSuccess(): Boolean
        fun message(): String

        companion object {
            /**
             * Lets ProtocolResult(code, ...) build a CommandResult; note that retData becomes
             * source and retDataMap becomes map.
             */
            operator fun invoke(code: Int, retData: String = "", retDataMap: Map<String, String> = mapOf()): CommandResult =
                CommandResult(code, retDataMap, retData)
        }
    }

    /**
     * The listener MsCase sets; it is a CameraListener.
     */
    interface ProtocolListener : CameraListener

    fun getListener(): CameraListener? = listener

    fun setListener(listener: CameraListener?) {
        this.listener = listener
    }

    interface CameraListener {
        /**
         * SD卡状态变化
         *
         * @param work 是否可用
         */
        fun onSdCardStatusChange(work: Boolean)

        /**
         * Has an empty default body, so implementers only need to override onSdCardStatusChange.
         */
        fun onNeedRefreshStatus() {}

    }

    /**
     * Sends the same "get" request as getMenuProperty; both exist side by side.
     */
    private suspend fun getProperty(property: String): CommandResult {
        return asyncExecuteCommand("get", arrayOf("property=$property"))
    }

    ///////// CameraEventMessage.EventMessage /////////////
    private fun processEvent(data: String?) {
        Log.d("123->", "processEvent data=" + data)
        // A null line fails this test and is ignored.
        if (data?.contains("event:") == true) {
            // Takes the text between the first and second ':' and trims it. For example, "event:
            // sd card plugin" gives "sd card plugin", which calls onSdCardStatusChange(true). Any
            // text after a second ':' is dropped, and actions not listed below are ignored.
            val action = data.split(":")[1].trim()
            when (action) {
                "sd card plugin" -> listener?.onSdCardStatusChange(true)
                "sd card plugout" -> {
                    listener?.onSdCardStatusChange(false)
                }

                "exception" -> {
                    listener?.onNeedRefreshStatus()
                }
            }
        }
    }

    /**
     * CameraEventMessage calls this because startCameraEvent passes this object as its receiver.
     */
    override fun onEventMessage(data: String?) {
        processEvent(data)
    }

    ////////////////////////////////////////////////////

    /**
     * 发送设置命令
     *
     * @param property 配置项
     * @param value    配置值
     */
    private fun sendSetProperty(property: String, value: String) {
        // Fire-and-forget: property and value are joined into the URL exactly as given, and no
        // result comes back.
        sendRequest(configUrl + "action=set&property=" + property + "&value=" + value)
    }

    /**
     * 异步发送配置命令
     *
     * @param action  命令，如 "set","get","del","reardir"
     * @param items   请求数组
     * @param timeout 超时时间，-1 表示不设超时
     */
    private suspend fun asyncExecuteCommand(action: String,
                                    items: Array<String>,
                                    timeout: Int = -1
    ): CommandResult {
        // Joins the items with '&' after the action. For example, set with ["property=Video",
        // "value=record"] gives "action=set&property=Video&value=record".
        val param: String = if (items.isEmpty()) {
            "action=$action"
        } else "action=$action&${items.joinToString("&")}"
        return try {
            // -1 selects the request without a timeout; any other value is passed to
            // getAsyncWithTimeout.
            if (timeout != -1) {
                // The cast relies on KeyValueConverter producing a CommandResult; a
                // ClassCastException would fall into the catch below.
                httpProtocol.getAsyncWithTimeout(configUrl, param, timeout, converter).await() as CommandResult
            } else {
                httpProtocol.getAsync(configUrl, param, converter).await() as CommandResult
            }
        } catch (e: Exception) {
            e.printStackTrace()
            CommandResult()
        }
    }

    /**
     * Blocking twin of asyncExecuteCommand with the same query format and error handling;
     * removeFileSync uses it.
     */
    private fun executeCommand(action: String,
                               vararg items: String
    ): CommandResult {
        val param: String = if (items.isEmpty()) {
            "action=$action"
        } else "action=$action&${items.joinToString("&")}"
        return try {
            httpProtocol.get(configUrl, param, converter) as CommandResult
        } catch (e: Exception) {
            e.printStackTrace()
            CommandResult()
        }
    }

    /**
     * 发送请求
     *
     * @param url 地址
     */
    private fun sendRequest(url: String) {
        // Exceptions are printed and dropped; the caller gets no sign of failure.
        try {
            httpProtocol.sendAndForget(url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 转换目录
     *
     * @param path 路径
     * @return http://192.168.1.1/VIDEO/2023061416444000FTM.ts
     * to $VIDEO$2023061416444000FTM.ts
     */
    private fun encodePath(path: String): String {
        // Turns a full URL or a path into the '$'-separated form the del command uses. For
        // example, "<baseUrl>/VIDEO/a.ts" loses baseUrl and becomes "$VIDEO$a.ts". An http URL for
        // a different host keeps its scheme and host, with those slashes turned into '$' too.
        return if (path.startsWith("http")) {
            path.replace(baseUrl, "").replace("/", "$")
        } else path.replace("/", "$")
    }

    /**
     * 获取 SD 卡容量信息
     *
     * @return SdcardInfo
     */
    private fun parseSdcardInfo(source: String): SdcardInfo {
        // The source is read as "free|total": index 1 is total and index 0 is free. With no '|',
        // index 1 throws.
        val total = source.split("|")[1]
        val free = source.split("|")[0]
        val format = DecimalFormat("0.00")
        val totalFormat: String
        val freeFormat: String
        val totalUnit: String
        val freeUnit: String
        val usageRate: Double
        val totalCapacity: Double
        val usedFormat: String
        // These four branches handle total and free ending in the same unit (byte, kb, mb or gb,
        // any case). They differ only in the suffix and the unit label. used = total - free is
        // formatted to two decimals. usageRate holds that used amount, not a ratio.
        if (total.endsWith("byte", true) && free.endsWith("byte", true)) {
            val index = total.indexOf("byte", 0, true)
            totalFormat = total.substring(0, index)
            totalCapacity = totalFormat.toDouble()
            freeFormat = free.replace("byte", "", true)
            val freeFormatSub = freeFormat.toDouble()
            usedFormat = format.format(totalCapacity - freeFormatSub)
            usageRate = usedFormat.toDouble()
            // The SdcardInfo figures are hundredths of the unit: used, total minus used, and
            // total, each truncated to Int. For example, "12.5GB|30.25GB" gives used "17.75" and
            // the values 1775, 1250, 3025.
            val info = SdcardInfo(SD_STATE_NORMAL, (100 * usageRate).toInt(), (100 * (totalCapacity - usageRate)).toInt(), (100 * totalCapacity).toInt())
            info.totalFormat = totalFormat
            info.freeFormat = freeFormat
            info.totalUnit = "Byte"
            info.usedUnit = "Byte"
            info.usedFormat = usedFormat
            return info
        } else if (total.endsWith("kb", true) && free.endsWith("kb", true)) {
            val index = total.indexOf("kb", 0, true)
            totalFormat = total.substring(0, index)
            totalCapacity = totalFormat.toDouble()
            freeFormat = free.replace("kb", "", true)
            val freeFormatSub = freeFormat.toDouble()
            usedFormat = format.format(totalCapacity - freeFormatSub)
            usageRate = usedFormat.toDouble()
            val info = SdcardInfo(SD_STATE_NORMAL, (100 * usageRate).toInt(), (100 * (totalCapacity - usageRate)).toInt(), (100 * totalCapacity).toInt())
            info.totalFormat = totalFormat
            info.freeFormat = freeFormat
            info.totalUnit = "KB"
            info.usedUnit = "KB"
            info.usedFormat = usedFormat
            return info
        } else if (total.endsWith("mb", true) && free.endsWith("mb", true)) {
            val index = total.indexOf("mb", 0, true)
            totalFormat = total.substring(0, index)
            totalCapacity = totalFormat.toDouble()
            freeFormat = free.replace("mb", "", true)
            val freeFormatSub = freeFormat.toDouble()
            usedFormat = format.format(totalCapacity - freeFormatSub)
            usageRate = usedFormat.toDouble()
            val info = SdcardInfo(SD_STATE_NORMAL, (100 * usageRate).toInt(), (100 * (totalCapacity - usageRate)).toInt(), (100 * totalCapacity).toInt())
            info.totalFormat = totalFormat
            info.freeFormat = freeFormat
            info.totalUnit = "MB"
            info.usedUnit = "MB"
            info.usedFormat = usedFormat
            return info
        } else if (total.endsWith("gb", true) && free.endsWith("gb", true)) {
            val index = total.indexOf("gb", 0, true)
            totalFormat = total.substring(0, index)
            totalCapacity = totalFormat.toDouble()
            freeFormat = free.replace("gb", "", true)
            val freeFormatSub = freeFormat.toDouble()
            usedFormat = format.format(totalCapacity - freeFormatSub)
            usageRate = usedFormat.toDouble()
            val info = SdcardInfo(SD_STATE_NORMAL, (100 * usageRate).toInt(), (100 * (totalCapacity - usageRate)).toInt(), (100 * totalCapacity).toInt())
            info.totalFormat = totalFormat
            info.freeFormat = freeFormat
            info.totalUnit = "GB"
            info.usedUnit = "GB"
            info.usedFormat = usedFormat
            return info
        } else if (total.endsWith("byte", true)) {
            totalFormat = total.replace("byte", "", true)
            totalCapacity = BigDecimal(totalFormat).divide(BigDecimal(1024), RoundingMode.HALF_EVEN).setScale(2, RoundingMode.UP).toDouble()
            totalUnit = "Byte"
        } else if (total.endsWith("kb", true)) {
            totalFormat = total.replace("kb", "", true)
            totalCapacity = totalFormat.toDouble()
            totalUnit = "KB"
        } else if (total.endsWith("mb", true)) {
            totalFormat = total.replace("mb", "", true)
            totalCapacity = BigDecimal(totalFormat).multiply(BigDecimal(1024)).setScale(2, RoundingMode.UP).toDouble()
            totalUnit = "MB"
        } else if (total.endsWith("gb", true)) {
            totalFormat = total.replace("gb", "", true)
            totalCapacity = BigDecimal(totalFormat).multiply(BigDecimal(1024)).multiply(BigDecimal(1024)).setScale(2, RoundingMode.UP).toDouble()
            totalUnit = "GB"
        } else {
            totalFormat = ""
            totalUnit = ""
            totalCapacity = 1.0
        }
        // free is brought to KB as well. usedFormat is (total - free) expressed back in free's own
        // unit, and usageRate is that value in KB again. For example, "512mb|2gb" gives total
        // 2097152, free 524288, usedFormat "1536.00" and usageRate 1572864.
        if (free.endsWith("byte", true)) {
            freeFormat = free.replace("byte", "", true)
            val freeKb = BigDecimal(freeFormat).divide(BigDecimal(1024), RoundingMode.HALF_EVEN).setScale(2, RoundingMode.UP).toDouble()
            usedFormat = BigDecimal((totalCapacity - freeKb) * 1024).setScale(2, RoundingMode.UP).toString()
            usageRate = BigDecimal(usedFormat).divide(BigDecimal(1024), RoundingMode.HALF_EVEN).setScale(2, RoundingMode.UP).toDouble()
            freeUnit = "Byte"
        } else if (free.endsWith("kb", true)) {
            freeFormat = free.replace("kb", "", true)
            freeUnit = "KB"
            usedFormat = BigDecimal(totalCapacity - freeFormat.toDouble()).setScale(2, RoundingMode.UP).toString()
            usageRate = usedFormat.toDouble()
        } else if (free.endsWith("mb", true)) {
            freeFormat = free.replace("mb", "", true)
            val freeKb = BigDecimal(freeFormat).multiply(BigDecimal(1024)).setScale(2, RoundingMode.UP).toDouble()
            usedFormat = BigDecimal((totalCapacity - freeKb) / 1024).setScale(2, RoundingMode.UP).toString()
            usageRate = BigDecimal(usedFormat).multiply(BigDecimal(1024)).setScale(2, RoundingMode.UP).toDouble()
            freeUnit = "MB"
        } else if (free.endsWith("gb", true)) {
            freeFormat = free.replace("gb", "", true)
            val freeKb = BigDecimal(freeFormat).multiply(BigDecimal(1024)).multiply(BigDecimal(1024)).setScale(2, RoundingMode.UP).toDouble()
            usedFormat = BigDecimal((totalCapacity - freeKb) / 1024 / 1024).setScale(2, RoundingMode.UP).toString()
            usageRate = BigDecimal(usedFormat).multiply(BigDecimal(1024)).multiply(BigDecimal(1024)).setScale(2, RoundingMode.UP).toDouble()
            freeUnit = "GB"
        } else {
            freeFormat = ""
            freeUnit = ""
            usageRate = 1.0
            usedFormat = ""
        }
        // The same hundredths scheme as above, but on the KB scale. With "512mb|2gb" it gives
        // 157286400, 52428800 and 209715200. Products beyond Int.MAX_VALUE are clamped by
        // Double.toInt().
        val info = SdcardInfo(SD_STATE_NORMAL, (100 * usageRate).toInt(), (100 * (totalCapacity - usageRate)).toInt(), (100 * totalCapacity).toInt())
        info.totalFormat = totalFormat
        info.freeFormat = freeFormat
        info.totalUnit = totalUnit
        // The used unit is taken from the free part's suffix, not the total's.
        info.usedUnit = freeUnit
        info.usedFormat = usedFormat
        return info
    }

    /**
     * 根据配置项获取配置
     *
     * @param item 配置项
     * @return CommandResult
     */
    suspend fun getMenuProperty(item: String): CommandResult {
        // Reads one setting; failures come back as a default CommandResult with code -1.
        return asyncExecuteCommand("get", arrayOf("property=$item"))
    }

    /**
     * 获取存储卡信息
     *
     * @param property 存储卡，如 "SD0"
     * @return SdcardInfo
     */
    suspend fun getSdCardInfo(property: String): SdcardInfo {
        // The same key is used for the request and the lookup. A missing value (getValue gives "")
        // takes the default rather than parseSdcardInfo, which needs a '|'.
        val result = getMenuProperty("Camera.Menu.${property}")
        val value = result.getValue("Camera.Menu.$property")
        return if (value.isNotEmpty()) {
            parseSdcardInfo(value)
        } else SdcardInfo(SD_STATE_NORMAL, 1, 1, 1)
    }

    /**
     * 获取直播地址的视频流配置
     *
     * @return 配置
     */
    suspend fun getStreamType(): String {
        // An empty string means either the request failed or the key was missing.
        val result = getProperty("Camera.Preview.RTSP.av")
        return  if (result.isSuccess()) {
            result.getValue("Camera.Preview.RTSP.av")
        } else {
            ""
        }
    }

    /**
     * 获取当前版本
     *
     * @return 版本号
     */
    suspend fun getVersion(): String {
        // Fetches the whole Camera.Menu.* set and keeps only FWversion.
        val result = getMenuProperty("Camera.Menu.*")
        return if (result.isSuccess()) {
            parseFwVersion(result.map)
        } else {
            ""
        }
    }

    /**
     * Works on a map already fetched with getMenuValues, which saves a second request.
     */
    fun parseFwVersion(map: Map<String, String>): String {
        return map["Camera.Menu.FWversion"] ?: ""
    }

    /**
     * 获取 wifi 信息
     *
     * @return 热点信息
     */
    suspend fun getWifiInfo(): WifiInfo {
        // The result code is not checked: on failure the map is empty and both fields are "".
        val map = getMenuValues()
        return WifiInfo(map["Camera.Menu.WiFiSSID"] ?: "", map["Camera.Menu.WiFiPassd"] ?: "")
    }

    /**
     * 获取工作模式
     *
     * @return  工作模式
     */
    suspend fun getWorkMode(): String {
        val result = getMenuProperty("Camera.Menu.UIMode")
        return if (result.isSuccess()) {
            return result.getValue("Camera.Menu.UIMode")
        } else {
            ""
        }
    }

    /**
     * Reads the preview mode from an already fetched map; a missing key gives "".
     */
    fun parsePreviewMode(map: Map<String, String>): String {
        return map["Camera.Preview.MJPEG.status.mode"] ?: ""
    }

    /**
     * 是否存在后置目录
     *
     * @return 是否
     */
    suspend fun hasRearDirectory(): Boolean {
        // 检测是否有后摄主路径
        if (!hasSdcard()) return false
        // Asks for one DCIM entry with a timeout of 3 and checks only the raw text. A failed
        // request has a null source and so gives false.
        val result = asyncExecuteCommand("reardir", arrayOf("property=DCIM&format=all&from=0&count=1"), 3)
        // 如果返回源串包含DCIM数据，即：<DCIM>，表示有DCIM存储
        return result.source?.contains("<DCIM>") ?: false
    }

    /**
     * 是否 存在SD卡
     */
    suspend fun hasSdcard(): Boolean {
        // True only for the exact value "READY"; a failure gives "" and so false.
        return getProperty("Camera.Menu.SD0").getValue("Camera.Menu.SD0") == "READY"
    }

    /**
     * Looser than hasSdcard: any value except null or "NO_CARD" counts as inserted.
     */
    fun isSdCardInserted(map: Map<String, String>): Boolean = when (map["Camera.Menu.SD0"]) {
        null -> false
        "NO_CARD" -> false
        else -> true
    }

    /**
     * Case-insensitive suffix match on OsType; a missing key gives false.
     */
    fun isRtkDevice(map: Map<String, String>): Boolean {
        return (map["Camera.Menu.OsType"] ?: "").endsWith("rtk", true)
    }

    /**
     * Returns the local flag set by setRear; no request is made.
     */
    suspend fun isRear(): Boolean {
        return rear
    }
    /**
     * 是否录制中
     *
     * @return 是否
     */
    suspend fun isRecording(): Boolean {
        // Returns false both when the query fails and when the status is neither "ON" nor
        // "Recording".
        val result = getMenuProperty("Camera.Preview.MJPEG.status.record")
        return if (result.isSuccess()) {
            return parseRecording(result.map)
        } else false
    }

    /**
     * Only "ON" and "Recording" count as recording; any other value, or a missing key, gives
     * false.
     */
    fun parseRecording(map: Map<String, String>): Boolean = when (map["Camera.Preview.MJPEG.status.record"]) {
        "ON", "Recording" -> true
        else -> false
    }

    /**
     * 启用或禁用设置回放
     *
     * @param enter 是否启用
     */
    suspend fun setPlayback(enter: Boolean): CommandResult {
        // Sends Playback=enter or Playback=exit.
        return setMenuValue("Playback", if (enter) "enter" else "exit")
    }

    /**
     * Sends Playback=setting instead of enter.
     */
    suspend fun setPlaybackSetting(enter: Boolean): CommandResult {
        return setMenuValue("Playback", if (enter) "setting" else "exit")
    }

    /**
     * 录像开关
     */
    suspend fun startRecording(): CommandResult {
        // The same Video=record command is used by stopRecording to end a recording, so it
        // switches the recording state.
        return setMenuValue("Video", "record")
    }

    /**
     * 请求直播地址
     */
    suspend fun requestLiveUrl() {
        // A failed request or missing key gives "", which the checks below replace with the
        // default. Each URL falls back on its own.
        liveUrlRear = getProperty("RearCam").getValue("RearCam")
        liveUrlFront = getProperty("FrontCam").getValue("FrontCam")
        if (liveUrlFront.isEmpty()) {
            liveUrlFront = defaultLiveUrl
        }
        if (liveUrlRear.isEmpty()) {
            liveUrlRear = defaultLiveUrl
        }
        Log.d("123->", " live_url_rear=" + liveUrlRear + "  live_url_front=" + liveUrlFront)
    }

    /**
     * camera 恢复出厂设置
     */
    suspend fun resetCamera(): Boolean {
        return setMenuValue("FactoryReset", "FactoryReset").isSuccess()
    }

    /**
     * 重置网络
     */
    suspend fun resetNet(): CommandResult {
        return setMenuValue("Net", "reset")
    }

    /**
     * 保持心跳连接
     */
    fun sendHeartbeat() {
        // Fire-and-forget Playback=heartbeat through sendSetProperty; any error is only printed.
        sendSetProperty("Playback", "heartbeat")
    }

    /**
     * camera 同步时间
     */
    @SuppressLint("SimpleDateFormat")
    suspend fun syncTime(date: Date? = null): CommandResult {
        // The '$' signs are escaped Kotlin literals, so the fields are separated by '$'. A null
        // date uses the current time in the device's default time zone.
        val format = SimpleDateFormat("yyyy\$MM\$dd\$HH\$mm\$ss")
        return setMenuValue("TimeSettings", format.format(date ?: Date()))
    }

    /**
     * 设置后置
     *
     */
    suspend fun setRear(rear: Boolean) {
        this.rear = rear
    }

    /**
     * 写入登录信息
     * @param info 登录信息
     * @return 是否成功
     */
    suspend fun setLoginInfo(info: String): Boolean {
        // Each space becomes '_', for example "a b" becomes "a_b", before the value is sent.
        val loginInfo = info.replace(" ", "_")
        return setMenuValue("StorageInfo", loginInfo).isSuccess()
    }

    /**
     * 设置 Camera 配置项
     *
     * @param property 配置项
     * @param value    配置值
     */
    suspend fun setMenuValue(property: String, value: String): CommandResult {
        // Every setter here goes through this method, for example
        // "action=set&property=Video&value=capture".
        return asyncExecuteCommand("set", arrayOf("property=$property", "value=$value"))
    }
    /**
     * 设置参数
     *
     * @param property 参数名
     * @param item     参数值
     */
    suspend fun setMenuItem(property: String, item: String): CommandResult {
        // Passes its arguments straight to setMenuValue.
        return setMenuValue(property, item)
    }

    /**
     * 设置工作模式
     *
     * @param item 工作模式
     */
    suspend fun setUiMode(item: String): CommandResult {
        // Unlike most setters, this one uses the full key "Camera.Menu.UIMode" as the property.
        return setMenuValue("Camera.Menu.UIMode", item)
    }

    /**
     * 拍照
     *
     */
    suspend fun capturePhoto(): CommandResult {
        return setMenuValue("Video", "capture")
    }

    /**
     * Makes two requests: a status query, then the record command only if recording. It returns
     * false when not recording or when the query fails.
     */
    suspend fun stopRecording(): Boolean {
        return if (isRecording()) {
            startRecording().isSuccess()
        } else false
    }

    /**
     * 关机
     */
    suspend fun powerOff(): CommandResult {
        // Sends Camera.System.Power=Off.
        return setMenuValue("Camera.System.Power", "Off")
    }


    /**
     * 格式化设备 sd 卡
     *
     * @param property 参数名
     * @return 是否成功
     */
    suspend fun formatDevice(property: String): Boolean {
        // Sends value "1" for the given property; formatSdCard instead sends SD0=format.
        return setMenuValue(property, "1").isSuccess()
    }

    /**
     * 上传文件
     *
     * @param file             File
     * @param fileName         fileName
     * @param progressCallback callBack
     */
    suspend fun uploadFile(file: File, fileName: String, progressCallback: Callback): CommandResult {
        // Streams the file as the multipart form field "file". The target URL depends on isRTK of
        // the case active at call time. ProgressRequestBodyWrapper reports progress to the
        // callback. There is no try/catch here, so network errors and failed casts reach the
        // caller.
        val body = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
        val multipartBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, body)
        val uploadUrl = if (CaseManager.getActiveCase().isRTK) "$baseUrl/cgi-bin/FWupload.cgi" else "$baseUrl/UploadFile"
        val request = Request.Builder()
            .url(uploadUrl)
            .post(ProgressRequestBodyWrapper(multipartBuilder.build(), progressCallback))
            .build()
        return httpProtocol.postNoConvertAsync(request, ContentConverter()).await() as CommandResult
    }

    /**
     * Same request as uploadFile, but the body comes from the byte array in memory.
     */
    suspend fun uploadBytes(bytes: ByteArray, fileName: String, progressCallback: Callback): CommandResult {
        val body = bytes.toRequestBody("application/octet-stream".toMediaTypeOrNull())
        val multipartBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, body)
        val uploadUrl = if (CaseManager.getActiveCase().isRTK) "$baseUrl/cgi-bin/FWupload.cgi" else "$baseUrl/UploadFile"
        val request = Request.Builder()
            .url(uploadUrl)
            .post(ProgressRequestBodyWrapper(multipartBuilder.build(), progressCallback))
            .build()
        return httpProtocol.postNoConvertAsync(request, ContentConverter()).await() as CommandResult
    }

    /**
     * 格式化设备 sd 卡
     *
     * @return 是否成功
     */
    suspend fun formatSdCard(): Boolean {
        return setMenuValue("SD0", "format").isSuccess()
    }

    /**
     * 设置摄像头id
     *
     * @param item camera id
     * @return 是否成功
     */
    suspend fun setCameraId(item: String): CommandResult {
        // Uses the "setcamid" action with the id as the property and no value.
        return asyncExecuteCommand("setcamid", arrayOf("property=$item"))
    }

    /**
     * 获取摄像头数量
     *
     * @return 数量
     */
    suspend fun getCameraCount(): Int {
        // Reads Source.Totals from the Camera.Preview.* set; a missing or non-numeric value gives
        // 0.
        val result = getProperty("Camera.Preview.*")
        return result.getValue("Camera.Preview.Source.Totals").toIntOrNull() ?: 0
    }

    /**
     * 获取摄像头数量
     *
     * @return 数量
     */
    suspend fun getCamNum(): Int {
        // Requests property "CamNum" and reads the key "Camera.Menu.CamNum"; a missing or
        // non-numeric value gives 1, not 0 as in getCameraCount.
        val result = getProperty("CamNum")
        return result.getValue("Camera.Menu.CamNum").toIntOrNull() ?: 1
    }

    /**
     * Same rule as getCamNum, applied to an already fetched map.
     */
    suspend fun parseCamNum(map: Map<String, String>): Int {
        return (map["Camera.Menu.CamNum"] ?: "").toIntOrNull() ?: 1
    }

    override suspend fun getResolution(camera: String): String {
        TODO("Not yet implemented")
    }

    /**
     * 获取播放地址
     */
    fun getLiveUrl(): String = if (rear) liveUrlRear else liveUrlFront

    /**
     * 删除单个文件
     *
     * @param path 文件路径
     * @return 是否成功
     */

    override suspend fun deleteMediaFile(path: String): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * 删除多个文件
     *
     * @param paths 文件路径
     * @return 是否成功
     */
    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> {
        TODO("Not yet implemented")
    }

    /**
     * Sends "del" with the encoded path; for example, "/VIDEO/a.ts" is sent as
     * property=$VIDEO$a.ts.
     */
    suspend fun removeFile(url: String): CommandResult {
        return asyncExecuteCommand("del", arrayOf("property=${encodePath(url)}"))
    }

    /**
     * Blocks the calling thread until the reply arrives or an exception turns into a default
     * CommandResult.
     */
    fun removeFileSync(url: String): CommandResult {
        return executeCommand("del", "property=${encodePath(url)}")
    }

    /**
     * 获取设备media文件列表
     *
     */
    suspend fun getMediaFiles(
        isVideo: Boolean,
        from: Int = 0,
        count: Int = PAGE_SIZE,
        rear: Boolean = false,
        isEmr: Boolean = false
    ): List<m.mifan.acase.core.Media> {
        // For example, isVideo=true with the defaults gives
        // "action=dir&property=DCIM&format=all&from=0&count=<PAGE_SIZE>&backward=". isEmr picks
        // "Event" over isVideo, and rear switches the action to "reardir".
        val param = "action=${if (rear) "reardir" else "dir"}&property=${
            if (isEmr) "Event" else if (isVideo) {
                "DCIM"
            } else {
                "Photo"
            }
        }&format=all&from=${from}&count=$count&backward="
        return try {
             // The cast to a media list is unchecked. Any error yields an empty list, which looks
             // the same as an empty folder.
             httpProtocol.getAsync(configUrl, param, mediaConverter).await() as List<m.mifan.acase.core.Media>
        } catch (e: Exception) {
            e.printStackTrace()
            listOf()
        }
    }

    /**
     * 获取 camera 菜单列表
     *
     * @param xmlAddress 菜单 xml 地址
     * @return 菜单项
     */
    suspend fun getMenuList(xmlAddress: String): Map<String, MenuItem3> {
        return try {
            // xmlAddress is relative to baseUrl and no query is sent. associateBy keeps the last
            // item when two items share a getConfig() key.
            val menuItems = httpProtocol.getAsync("$baseUrl/$xmlAddress", null, MenuConverter()).await() as List<MenuItem3>
            menuItems.associateBy { item -> item.getConfig() }
        } catch (e: Exception) {
            e.printStackTrace()
            mapOf()
        }
    }

    suspend fun getMenuValues(): Map<String, String> {
        // A failed request gives an empty map.
        return getMenuProperty("Camera.Menu.*").map
    }

    suspend fun startCameraEvent() {
        // Reuses the existing connection unless none exists or stopCameraEvent was called. In
        // those cases it clears the flag and opens a new CameraEventMessage to ip on port 8000.
        if (eventMessage != null && !eventStopped) {
            eventMessage!!.connectTo()
        } else {
            eventStopped = false
            eventMessage = CameraEventMessage(ip,8000, this)
            eventMessage!!.connectTo()
        }
    }

    suspend fun stopCameraEvent() {
        // Marks the connection as stopped so the next startCameraEvent builds a new instance
        // instead of reconnecting this one.
        eventMessage?.disconnect();
        eventStopped = true
    }

    override fun release() {
        // Releases only the HTTP client; the event connection is closed separately through
        // stopCameraEvent.
        httpProtocol.release()
    }

    /**
     * Bare names get the "Camera.Menu." prefix, and two spellings are corrected first. For
     * example, "Videores" becomes "Camera.Menu.VideoRes" and "Foo" becomes "Camera.Menu.Foo".
     * Names that already have the prefix are returned unchanged, even "Camera.Menu.Videores".
     */
    fun normalizeKey(name: String): String {
        var key = name
        if (!key.startsWith("Camera.Menu.")) {
            if ("Videores" == key) {
                key = "VideoRes"
            } else if ("Imageres" == key) {
                key = "ImageRes"
            }
            key = "Camera.Menu.$key"
        }
        return key
    }

    override fun isResolutionParameter(name: String): Boolean {
        TODO("Not yet implemented")
    }

    override fun isPhotoMode(mode: String): Boolean {
        TODO("Not yet implemented")
    }
}
