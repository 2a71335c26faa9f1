/*
 * Adapts one camera family's command protocol to the app's generic Case interface, turning each
 * Case call into one or more calls on a single HisiProtocol instance and mapping its replies into
 * the app's shared types. connectTo is the step that fills the cached state: the device mode name,
 * firmware version and live-view RTSP address, which later calls such as createPlayerDelegate,
 * getVideoPreviewUrl and setParameterValue read. Operations that need recording stopped, such as
 * listing media or formatting the card, pause recording and turn it back on afterwards. Event
 * binding on the protocol is paired with the base class's binding, in opposite order on unbind.
 */
package app.allelin

import android.content.Context
import android.util.Log
import app.allelin.k.LiveViewDelegate
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import m.mifan.acase.R
import m.mifan.acase.core.BatteryInfo
import m.mifan.acase.core.CASE_MODE_NONE
import m.mifan.acase.core.CASE_MODE_PHOTO
import m.mifan.acase.core.CASE_MODE_VIDEO
import m.mifan.acase.core.Case
import m.mifan.acase.core.Chip
import m.mifan.acase.core.DeviceInfo
import m.mifan.acase.core.LiveViewPlayer
import m.mifan.acase.core.MEDIA_TYPE_EMERGENCY
import m.mifan.acase.core.MEDIA_TYPE_PHOTO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.Media
import m.mifan.acase.core.Result
import m.mifan.acase.core.SD_STATE_NOCARD
import m.mifan.acase.core.SD_STATE_NONE
import m.mifan.acase.core.SD_STATE_NORMAL
import m.mifan.acase.core.SdcardInfo
import m.mifan.acase.core.WifiInfo
import m.mifan.acase.core.WorkMode
import m.mifan.acase.core.WorkState
import m.mifan.acase.core.cameraHost
import m.mifan.acase.core.preferences.Preference
import org.json.JSONObject

class HisiCase : Case() {

    /**
     * Every device call in this class goes through this one protocol object, so its bind, unbind
     * and release follow this case's lifecycle.
     */
    private val mProtocol = HisiProtocol()
    /**
     * Device-side mode name, empty until connectTo or a successful setWorkMode fills it; the
     * two-argument setParameterValue treats empty as unknown.
     */
    private var mWorkMode = ""
    /**
     * Empty until connectTo runs, so a player delegate or preview URL requested earlier gets an
     * empty address.
     */
    private var mLiveViewUrl = ""

    private fun buildLiveViewUrl(channel: String) {
        // The RTSP port 554 is joined to the host before cameraHost sees it, and the stream path
        // ends with the channel name the device reported.
        mLiveViewUrl = "rtsp://${cameraHost("$API_HOST_IP_HISI:554")}/livestream/$channel"
    }

    /**
     * Keeps only the success flag; any other data the protocol result carries is dropped here.
     */
    private fun HisiProtocol.ProtocolResult.toResult(): Result {
        return Result(success)
    }

    /**
     * Returns null only when the attributes query fails; later queries run regardless, and their
     * results set the cached mode, version and live-view URL before DeviceInfo is built.
     */
    override suspend fun connectTo(): DeviceInfo? {
        val attrs = mProtocol.getDeviceAttributes() ?: return null
        val channel = mProtocol.getChannel()
        val cameraId = mProtocol.getCameraId()
        mWorkMode = mProtocol.getWorkModeName()
        version = attrs.version
        // Both the normal and emergency video mode names map to the video case mode; an unknown
        // name gives CASE_MODE_NONE but is still kept as the WorkMode's value.
        val workMode = when (mWorkMode) {
            HI_WORK_MODE_VIDEO, HI_WORK_MODE_EMR -> CASE_MODE_VIDEO
            HI_WORK_MODE_PHOTO -> CASE_MODE_PHOTO
            else -> CASE_MODE_NONE
        }
        currentWorkMode = WorkMode(workMode, mWorkMode)
        buildLiveViewUrl(channel)
        // The usage result is not used; the call is only issued as part of the connect sequence.
        mProtocol.getSdcardUsage()
        startLoginTime = System.currentTimeMillis()
        return DeviceInfo(attrs.version, attrs.name, getChip(), cameraId)
    }

    override fun getWorkModeList(): Array<WorkMode> {
        return arrayOf(
            WorkMode(CASE_MODE_VIDEO, HI_WORK_MODE_VIDEO),
            WorkMode(CASE_MODE_PHOTO, HI_WORK_MODE_PHOTO),
        )
    }

    override suspend fun setWorkMode(mode: WorkMode): Result {
        val result = mProtocol.setMode(mode.value).toResult()
        // Cached mode is updated only when the device accepts the change, so a failed switch
        // leaves the previous mode in place.
        if (result.success) {
            mWorkMode = mode.value
            currentWorkMode = mode
        }
        return result
    }

    override suspend fun getDeviceWorkState(): WorkState? {
        val status = mProtocol.getWorkStatus() ?: return null
        // Either an active recording or an active capture is reported as working.
        val isRecording = status.recording || status.capturing
        val usage = mProtocol.getSdcardUsage()
        // A failed usage query gives null here, which counts as no card, as does any status other
        // than normal.
        val hasSdcard = usage?.status == HI_SD_STATE_NORMAL
        // The work mode comes from the cache, not from this status reply.
        return WorkState(currentWorkMode, isRecording, 0, hasSdcard, "")
    }

    override fun getWorkModeByCase(key: Int): WorkMode {
        return when (key) {
            // Any key other than photo falls back to video mode.
            CASE_MODE_PHOTO -> WorkMode(CASE_MODE_PHOTO, HI_WORK_MODE_PHOTO)
            else -> WorkMode(CASE_MODE_VIDEO, HI_WORK_MODE_VIDEO)
        }
    }

    override fun isResolutionParameter(name: String) = name == HISI_VIDEO_RESOLUTION_CMD

    override suspend fun getResolution(mode: String): String {
        return mProtocol.getParameter(mode, HISI_VIDEO_RESOLUTION_CMD)
    }

    override fun createPlayerDelegate(): LiveViewPlayer.Delegate? {
        return LiveViewDelegate(mLiveViewUrl)
    }

    override suspend fun getWifiInfo(): WifiInfo? {
        return WifiInfo(mProtocol.getWifiSsid(), "")
    }

    override suspend fun setWifiInfo(name: String, password: String): Result {
        return mProtocol.setWifi(name, password).toResult()
    }

    override suspend fun checkStopWorking(): Boolean {
        return mProtocol.checkStopWorking()
    }

    override suspend fun resetWorkMode(): Boolean {
        // Resetting the work mode here means turning recording back on.
        return mProtocol.setRecording(true).success
    }

    override suspend fun deleteMediaFile(path: String): Boolean {
        return mProtocol.deleteFile(path).success
    }

    /**
     * Deletes one path at a time and records each outcome under its path; a repeated path is sent
     * again and keeps the last outcome.
     */
    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> {
        val result = mutableMapOf<String, Boolean>()
        for (path in paths) {
            result[path] = mProtocol.deleteFile(path).success
        }
        return result
    }

    override fun checkSdcard(): Boolean {
        TODO("Not yet implemented")
    }

    override suspend fun getSdcardInfo(): SdcardInfo? {
        val usage = mProtocol.getSdcardUsage() ?: return null
        // No card maps to NOCARD; unmounted, read-only or unpartitioned cards map to NONE; every
        // other status is treated as normal.
        val status = when (usage.status) {
            HI_SD_STATE_NONE -> SD_STATE_NOCARD
            HI_SD_STATE_NOT_MOUNTED, HI_SD_STATE_READ_ONLY, HI_SD_STATE_NOT_PARTITIONED -> SD_STATE_NONE
            else -> SD_STATE_NORMAL
        }
        // Sizes are read as megabytes: values under 1000 stay in MB, larger ones are divided by
        // 1000 and shown in GB with one decimal, so 850 gives "850" MB and 2500 gives "2.5" GB.
        val used = usage.total - usage.free
        val sdcardInfo = SdcardInfo(status, used, usage.free, usage.total)
        if (usage.free < 1000) {
            sdcardInfo.freeUnit = "MB"
            sdcardInfo.freeFormat = "${usage.free}"
        } else {
            sdcardInfo.freeUnit = "GB"
            sdcardInfo.freeFormat = "%.1f".format(usage.free / 1000f)
        }
        if (usage.total < 1000) {
            sdcardInfo.totalUnit = "MB"
            sdcardInfo.totalFormat = "${usage.total}"
        } else {
            sdcardInfo.totalUnit = "GB"
            sdcardInfo.totalFormat = "%.1f".format(usage.total / 1000f)
        }
        if (used < 1000) {
            sdcardInfo.usedUnit = "MB"
            sdcardInfo.usedFormat = "$used"
        } else {
            sdcardInfo.usedUnit = "GB"
            sdcardInfo.usedFormat = "%.1f".format(used / 1000f)
        }
        return sdcardInfo
    }

    override suspend fun formatSDCard(): Result {
        // Recording is stopped before formatting and restarted only if the format succeeds; after
        // a failed format recording stays off.
        mProtocol.setRecording(false)
        val result = mProtocol.formatSdcard().toResult()
        if (result.success) {
            mProtocol.setRecording(true)
        }
        return result
    }

    override suspend fun formatSDCard(id: String): Result {
        // The id is not used; every card is formatted through the same call.
        return formatSDCard()
    }

    override suspend fun getMediaFiles(type: Int, page: Int): List<Media> {
        // Maps the app media type to the device's folder keyword; other types send an empty
        // keyword.
        val remoteType = when (type) {
            MEDIA_TYPE_PHOTO -> "photo"
            MEDIA_TYPE_VIDEO -> "norm"
            MEDIA_TYPE_EMERGENCY -> "emr"
            else -> ""
        }
        // Records whether recording had to be stopped so both return paths below can start it
        // again.
        val stoppedRecording = mProtocol.checkStopWorking()
        val count = mProtocol.getMediaCount(remoteType)
        if (count == 0) {
            if (stoppedRecording) mProtocol.setRecording(true)
            return listOf()
        }
        // 18 files per page
        val beginIndex = if (page > 0) {
            page * 18
        } else {
            0
        }
        val endIndex = page * 18 + 17
        val response = mProtocol.getMediaList(beginIndex, endIndex, remoteType)
        val fileList = response.body?.string()
        val fileListArray = JSONObject(fileList).getJSONArray("filelist")
        Log.d("123->", "jsonArray.length=${fileListArray.length()}  fileList=$fileList")
        val list = mutableListOf<Media>()
        for (i in 0 until fileListArray.length()) {
            val fileInfo = fileListArray.optJSONObject(i)
            if (fileInfo != null) {
                var path = fileInfo.optString("path")
                // The leading slash is dropped so the path joins the host with a single slash in
                // the URLs below.
                if (path.startsWith("/")) {
                    path = path.replaceFirst("/", "", true)
                }
                val media = Media()
                // Thumbnails sit beside the media file with the extension swapped to .THM; the
                // replacement is case-sensitive on .JPG and .MP4.
                media.thumbUrl = when (type) {
                    MEDIA_TYPE_PHOTO -> "http://${cameraHost(API_HOST_IP_HISI)}/${path.replace(".JPG", ".THM")}"
                    MEDIA_TYPE_VIDEO, MEDIA_TYPE_EMERGENCY -> "http://${cameraHost(API_HOST_IP_HISI)}/${path.replace(".MP4", ".THM")}"
                    else -> ""
                }
                media.path = path
                media.source = "http://${cameraHost(API_HOST_IP_HISI)}/${path}"
                media.fileName = path.split("/").last()
                media.type = type
                // Takes the file name without extension, splits it on underscores and rejoins
                // every part but the last, each followed by an underscore, so a five-part name
                // yields four parts ending in "_" to match dateFormat's pattern.
                val times = path.split("/").last().split(".")[0].split("_")
                val timeStr = StringBuilder()
                times.forEachIndexed { index, time ->
                    if (index < times.size - 1) timeStr.append("${time}_")
                }
                // Size and duration are read as strings from the JSON and then converted to
                // numbers.
                media.size = fileInfo.optString("size").toLong()
                media.duration = fileInfo.optString("time").toInt()
                media.date = dateFormat.parse(timeStr.toString()).time
                list.add(media)
            }
        }

        if (stoppedRecording) {
            mProtocol.setRecording(true)
        }

        return list
    }

    override suspend fun getMediaFiles(type: Int, page: Int, rearDir: Boolean): List<Media> {
        TODO("Not yet implemented")
    }

    override suspend fun getMediaFiles(type: Int, page: Int, rearDir: Boolean, first: Boolean): List<Media> {
        return getMediaFiles(type, page)
    }

    /**
     * Pattern ends with an underscore because the rebuilt timestamp string keeps the separator
     * after its last part.
     */
    private val dateFormat = SimpleDateFormat("yyyy_MM_dd_HHmmss_")

    override suspend fun getCameraId(): String {
        return mProtocol.getCameraId()
    }

    override suspend fun getBatteryInfo(): BatteryInfo? {
        TODO("Not yet implemented")
    }

    override suspend fun capture(mode: WorkMode, work: Boolean): Boolean {
        // Mode and work flag are ignored; every call starts a single capture.
        return mProtocol.startCapture().success
    }

    override suspend fun record(mode: WorkMode, work: Boolean): Boolean {
        return mProtocol.setRecording(work).success
    }

    override fun getChip(): Chip = Chip.Hisi

    override fun getFwVersion(): String = version

    override fun getVideoPreviewUrl(): String = mLiveViewUrl

    override suspend fun syncTime() {
        TODO("Not yet implemented")
    }

    override suspend fun getParameterValues(mode: String): Map<String, String> {
        return emptyMap()
    }

    override suspend fun setParameterValue(mode: String, name: String, value: String): Result {
        return mProtocol.setParameter(mode, name, value).toResult()
    }


    override suspend fun setParameterValue(name: String, value: String): Result {
        // Falls back to asking the device for its mode name when none has been cached yet.
        val workMode = mWorkMode.ifEmpty { mProtocol.getWorkModeName() }
        return mProtocol.setParameter(workMode, name, value).toResult()
    }

    override suspend fun getParameterList(mode: String, context: Context): List<Preference> {
        // Loading the preference resource runs on the IO dispatcher; the mode argument is not used
        // and the builder starts with no current values.
        return withContext(Dispatchers.IO) {
            DevicePreferenceBuilder(version, context, emptyMap(), mProtocol).loadForRaw(R.raw.hisi_iro_preferences)
        }
    }

    override suspend fun getDeviceAttr(): DeviceAttributes? {
        return mProtocol.getDeviceAttributes()
    }

    override fun bindEvent(event: Event): Boolean {
        // Protocol binding happens before the base class binds the event, and unBindEvent releases
        // them in reverse order.
        mProtocol.bind()
        return super.bindEvent(event)
    }

    override fun unBindEvent() {
        super.unBindEvent()
        mProtocol.unbind()
    }

    override suspend fun reset(): Result {
        return mProtocol.reset().toResult()
    }

    override fun release() {
        mProtocol.release()
    }
}
