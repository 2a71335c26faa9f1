/*
 * MsCase carries out the app's generic Case contract for a camera reached through one private
 * CameraProtocol. Most overrides pass the call to that protocol and turn its answer into a Boolean
 * or a Result; some return fixed values built locally instead. Events from the protocol reach
 * caseEvent through a listener that is registered during construction. The fields hasSdcard,
 * version, isRTK and camNUm are filled by connectTo and read later by getDeviceWorkState,
 * checkSdcard and the firmware updates, so those give device-based answers only after connectTo
 * has succeeded.
 */
package app.camera.menu

import android.content.Context
import android.util.Log
import m.mifan.acase.hisi.DeviceAttr
import app.live.ijk.IJKPlayerDelegate
import java.io.File
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import m.mifan.acase.R
import m.mifan.acase.core.BATTERY_UNAVAILABLE
import m.mifan.acase.core.CASE_MODE_NONE
import m.mifan.acase.core.CASE_MODE_PHOTO
import m.mifan.acase.core.CASE_MODE_VIDEO
import m.mifan.acase.core.MEDIA_TYPE_EMERGENCY
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.PAGE_SIZE
import m.mifan.acase.core.SD_STATE_NORMAL
import m.mifan.acase.core.BatteryInfo
import m.mifan.acase.core.Case
import m.mifan.acase.core.Chip
import m.mifan.acase.core.DeviceInfo
import m.mifan.acase.core.LiveViewPlayer
import m.mifan.acase.core.Media
import m.mifan.acase.core.Result
import m.mifan.acase.core.SdcardInfo
import m.mifan.acase.core.WifiInfo
import m.mifan.acase.core.WorkMode
import m.mifan.acase.core.WorkState
import m.mifan.acase.core.getDeviceBrand
import m.mifan.acase.core.getSystemModel
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.upload.Callback

class MsCase : Case() {
    /**
     * Every device call below goes through this one instance, which is also handed to
     * PreviewKeepLive, the player delegate and, via protocolOf, to tasks.
     */
    private val protocol = CameraProtocol()
    val previewKeepLive = PreviewKeepLive(protocol)
    /**
     * Nothing here reassigns it, so getMaxLoopRecordTime always reports -1.
     */
    private var maxLoopRecordTime = -1
    /**
     * Cached card presence. It is false until connectTo parses it or changeSDCardState overrides
     * it, and readers of this flag never ask the device again.
     */
    private var hasSdcard = false
    /**
     * Used for the timestamp in the login string; the underscore between date and time keeps the
     * string free of spaces.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")
    /**
     * getWorkModeList returns this same array instance rather than a copy.
     */
    private val supportWorkModeList = arrayOf(
        WorkMode(CASE_MODE_VIDEO, "ms_mode_video"),
        WorkMode(CASE_MODE_PHOTO, "ms_mode_photo")
    )

    /**
     * Passes the protocol's two callbacks on to caseEvent; while caseEvent is null the events are
     * dropped.
     */
    private val cameraEvent = object : CameraProtocol.ProtocolListener {
        override fun onNeedRefreshStatus() {
            caseEvent?.onNeedRefreshStatus()
        }

        override fun onSdCardStatusChange(inserted: Boolean) {
            caseEvent?.onSdCardStatusChange(inserted)
        }

    }

    init {
        protocol.setListener(cameraEvent)
    }

    /**
     * Only the success flag is kept; any message in the protocol result is lost.
     */
    private fun toResult(result: CameraProtocol.ProtocolResult): Result {
        return Result(result.isSuccess())
    }


    override suspend fun capture(mode: WorkMode, work: Boolean): Boolean {
        val result = protocol.capturePhoto()
        // The pause falls between the device's answer and setShutterResult, so the shutter result
        // is reported half a second later whether the capture succeeded or not.
        delay(500)
        setShutterResult(mode.value, work, result.isSuccess())
        return result.isSuccess()
    }

    override fun changeSDCardState(work: Boolean) {
        // Only the local flag changes; nothing is sent to the camera.
        hasSdcard = work
    }

    override fun checkSdcard(): Boolean {
        return hasSdcard
    }

    override suspend fun checkStopWorking(): Boolean {
        TODO("Not yet implemented")
    }

    override suspend fun connectTo(): DeviceInfo? {
        // The clock is synced before anything else. An empty menu read then returns null before
        // any field is set, so a failed connect leaves earlier state untouched.
        protocol.syncTime()
        val all = protocol.getMenuValues()
        Log.d("123->","getMenuValues=$all")
        if(all.isEmpty()){
            return null
        }
        // Brand, model and connection time are joined by underscores; for example, brand B and
        // model M at formatted time T give B_M_T.
        val loginInfo = getDeviceBrand() +"_"+ getSystemModel()+"_"+ dateFormat.format(System.currentTimeMillis())
        protocol.setLoginInfo(loginInfo)
        // Version, RTK flag, card presence and camera count are all parsed from the same single
        // menu read.
        val fwVersion = protocol.parseFwVersion(all)
        isRTK = protocol.isRtkDevice(all)
        version =fwVersion
        hasSdcard = protocol.isSdCardInserted(all)
        camNUm = protocol.parseCamNum(all)
        protocol.requestLiveUrl()
        Log.d("123->"," hasSdcard=$hasSdcard")
        // The device's current mode is not parsed; the local mode is always synced to video, and
        // the DeviceInfo reports the same.
        syncCurrentWorkMode("ms_mode_video")
        // The firmware version fills both the first and the last field.
        return DeviceInfo(fwVersion,"ms_mode_video",getChip(),fwVersion)
    }

    override fun createPlayerDelegate(): LiveViewPlayer.Delegate {
       return  IJKPlayerDelegate(protocol)
    }

    override suspend fun deleteMediaFile(path: String): Boolean {
        val result = protocol.removeFile(path)
        return result.isSuccess()
    }

    override suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean> {
        // The batch runs on the IO dispatcher, and the returned map is keyed by path as
        // DeleteMediaFilesTask builds it.
        return  withContext(Dispatchers.IO) { DeleteMediaFilesTask(paths,this@MsCase).execute() }
    }

    suspend fun keepAlive() {
        protocol.sendHeartbeat()
    }

    override suspend fun formatSDCard(id: String): Result {
        val result =protocol.formatDevice(id)
        return Result(result)
    }

    override suspend fun getBatteryInfo(): BatteryInfo {
        // A fixed value; no battery query is made.
        return BatteryInfo(BATTERY_UNAVAILABLE)
    }

    override suspend fun getCameraId(): String {
        TODO("Not yet implemented")
    }

    override fun getChip(): Chip {
        return Chip.MStart
    }

    override suspend fun getDeviceAttr(): DeviceAttr? {
        // This is the same menu read as in connectTo, but only the firmware version is parsed and
        // stored; card state and camera count stay as they were.
        val menuValues = protocol.getMenuValues()

        Log.d("123->","getMenuValues=$menuValues")
        if(menuValues.isEmpty()){
            return null
        }
        val fwVersion = protocol.parseFwVersion(menuValues)
        version =fwVersion
        return DeviceAttr("ms_mode_video",fwVersion)
    }

    override suspend fun getDeviceWorkState(): WorkState {
        // Built locally with no device query: always video and idle, with card presence taken from
        // the cache.
        return WorkState(WorkMode(CASE_MODE_VIDEO, "ms_mode_video"), true,
            0, hasSdcard, "")
    }

    override fun getFwVersion(): String {
        return version
    }

    override fun getMaxLoopRecordTime(): Int {
        return maxLoopRecordTime
    }

    override suspend fun getMediaFiles(
        type: Int,
        page: Int
    ): List<Media> {
        return getMediaFiles(type, page, false)
    }

    override suspend fun getParameterCurrentValue(id: String): String {
        // Every occurrence of "null" is removed, ignoring case and position; for example, "NULL"
        // becomes "" and "abcnull" becomes "abc".
        return protocol.getMenuProperty(id).value(id).replace("null", "", true)
    }

    override suspend fun getParameterList(
        mode: String,
        context: Context
    ): List<Preference> {
        // Playback setting is switched on before the menu list is fetched and is not switched off
        // here, even when an empty list is returned.
        protocol.setPlaybackSetting(true)
        val menuList = protocol.getMenuList(context.resources.getString(R.string.address_xml_menu))
        if(menuList.isEmpty()){
            return emptyList()
        }
        val menuValues = protocol.getMenuValues()
        Log.d("123->","menu=$menuList")
        Log.d("123->","values=$menuValues")
        // The version is parsed again from these fresh values but is not written to the version
        // field.
        return MenuPreferenceBuilder( protocol.parseFwVersion(menuValues),context,menuValues,menuList).buildPreferences()
    }

    override suspend fun getParameterValues(mode: String): Map<String, String>? {
        TODO("Not yet implemented")
    }

    override suspend fun getResolution(mode: String): String {
        // Any mode other than video, including photo or an unknown string, reads the image
        // resolution.
        val resName = if (mode =="ms_mode_video"){
            "Camera.Menu.VideoRes"
        }else{
            "Camera.Menu.ImageRes"
        }
        return protocol.getMenuProperty(resName).value(resName)
    }

    override suspend fun getSdcardInfo(): SdcardInfo {
        // Fixed values without asking the device; the overload that takes an id queries the
        // protocol instead.
        return SdcardInfo(SD_STATE_NORMAL,1,1,1)
    }

    override fun getVideoPreviewUrl(): String {
        TODO("Not yet implemented")
    }

    override suspend fun getWifiInfo(): WifiInfo {
        return protocol.getWifiInfo()
    }

    override fun getWorkModeByCase(key: Int): WorkMode {
        // Any key other than photo maps to video, so an unknown key never fails.
        return if (key == CASE_MODE_PHOTO) {
            WorkMode(CASE_MODE_PHOTO, "ms_mode_photo")
        } else {
            WorkMode(CASE_MODE_VIDEO, "ms_mode_video")
        }
    }

    override fun getWorkModeList(): Array<WorkMode> {
        return supportWorkModeList
    }

    override suspend fun isRecording(): Boolean {
        return protocol.isRecording()
    }

    override fun isResolutionParameter(name: String): Boolean {
      // Matches exactly the two property names that getResolution reads.
      return  name.equals("Camera.Menu.VideoRes") || name.equals("Camera.Menu.ImageRes")
    }

    override suspend fun playback(on: Boolean): Boolean {
        return protocol.setPlayback(on).isSuccess()
    }

    override suspend fun playbackSetting(on: Boolean): Boolean {
      return protocol.setPlaybackSetting(on).isSuccess()
    }

    override suspend fun record(mode: WorkMode, work: Boolean): Boolean {
       val result = protocol.startRecording()
        delay(500)
        setShutterResult(mode.value,work, result.isSuccess())
        return result.isSuccess()
    }

    override fun release() {
        protocol.release()
    }

    override suspend fun reset(): Result {
        val ret = protocol.resetCamera()
        return Result(ret)
    }

    override suspend fun resetWorkMode(): Boolean {
        TODO("Not yet implemented")
    }

    override suspend fun setParameterValue(
        mode: String,
        name: String,
        value: String
    ): Result {
        TODO("Not yet implemented")
    }

    override suspend fun setWifiInfo(name: String, password: String): Result {
        // Both arguments go to setMenuItem unchanged, and only its success flag is returned.
        return  toResult(protocol.setMenuItem(name, password))
    }

    override suspend fun setWorkMode(mode: WorkMode): Result {
        // The device receives mode.device, while the local sync is given the whole WorkMode.
        val result = protocol.setUiMode(mode.device)
        if(result.isSuccess()){
            syncCurrentWorkMode(mode)
        }
        // A failed setUiMode leaves the local work mode unsynced and is reported as a failure.
        return Result(result.isSuccess())
    }

    override suspend fun startCameraEvent() {
        System.out.println("123->   startCameraEvent")
        protocol.startCameraEvent()
    }

    override suspend fun stopCameraEvent() {
        System.out.println("123->   stopCameraEvent")
        protocol.stopCameraEvent()
    }

    /**
     * The id argument is ignored, and the call toggles instead. If the cached flag says front, it
     * is set to rear and "Rear" is sent, and the reverse for rear. The local flag is flipped
     * before setCameraId, so it stays flipped even if that call fails.
     */
    override suspend fun switchCamera(id: Int): Boolean {
        val rear = protocol.isRear()
        val cameraId =  if (!rear){
                            protocol.setRear(true)
                            "Rear"
                        }else{
                            protocol.setRear(false)
                            "Front"
                        }
        val result = protocol.setCameraId(cameraId)
        return result.isSuccess()
    }

    override suspend fun syncTime() {
        protocol.syncTime()
    }

    override suspend fun updateFirmware(
        file: File,
        progressCallback: Callback
    ): Pair<Int, String> {
        // Code 2 means no card and at most one camera; for example, no card with camNUm 1 returns
        // 2, while no card with camNUm 2 goes on to the upload.
        if (!checkSdcard()&& camNUm <= 1) {
            return 2 to ""
        } else {
            // The MD5 is computed on the IO dispatcher and only checked to be non-empty; it is not
            // passed to the upload.
            val md5Str = withContext(Dispatchers.IO) { FirmwareMd5Task(file).execute() }
            if (md5Str.isEmpty()) {
                return 1 to "文件MD5计算异常"
            }

            val uploadResult: CameraProtocol.ProtocolResult
            // Exceptions from the upload become code 1 with the exception text, so callers receive
            // a pair instead of a throw.
            try {
                uploadResult = protocol.uploadFile(file, file.name, progressCallback)
            } catch (e: Exception) {
                return 1 to "固件上传失败，${e}"
            }
            if (!uploadResult.isSuccess()) {
                return 1 to "固件上传失败，${uploadResult.message()}"
            }
            if (!uploadResult.isSuccess()) {
                return 1 to "固件升级失败，${uploadResult.message()}"
            }
            // Code 0 with an empty message means the upload was accepted.
            return 0 to ""
        }
    }

    override suspend fun updateFirmwareByByte(
        byteArray: ByteArray,
        fileName: String,
        progressCallback: Callback
    ): Pair<Int, String> {
        // Uses the same codes and card check as updateFirmware, but uploads the bytes directly
        // with no MD5 step.
        if (!checkSdcard()&& camNUm <= 1) {
            return 2 to ""
        } else {
            val uploadResult: CameraProtocol.ProtocolResult
            try {
                uploadResult = protocol.uploadBytes(byteArray, fileName, progressCallback)
            } catch (e: Exception) {
                return 1 to "固件上传失败，${e}"
            }
            if (!uploadResult.isSuccess()) {
                return 1 to "固件上传失败，${uploadResult.message()}"
            }
            if (!uploadResult.isSuccess()) {
                return 1 to "固件升级失败，${uploadResult.message()}"
            }
            return 0 to ""
        }
    }

    override fun workModeToCaseMode(mode: String): Int {
        // Unknown modes give -1, the inverse of caseModeToWorkMode only for 1 and 5.
        return when (mode) {
            "ms_mode_video" -> CASE_MODE_VIDEO
            "ms_mode_photo" -> CASE_MODE_PHOTO
            else -> CASE_MODE_NONE
        }
    }

    /**
     * Loads one page of media files; the first page of videos switches the device to playback first.
     */
    override suspend fun getMediaFiles(
        type: Int,
        page: Int,
        rearDir: Boolean
    ): List<Media> {
        // Only page 0 of videos first switches the device into playback. Both branches request
        // offset page * PAGE_SIZE, so page 2 starts after two full pages.
        return  if (page == 0 && type == MEDIA_TYPE_VIDEO) {
            //第一次进入回播页面的时候
            protocol.setPlayback(true)
            // The first flag is true only for videos and the last only for emergency media; any
            // other type sends both as false.
            protocol.getMediaFiles(
                type == MEDIA_TYPE_VIDEO,
                page * PAGE_SIZE,
                PAGE_SIZE,
                rearDir, type == MEDIA_TYPE_EMERGENCY
            )
        } else {
            protocol.getMediaFiles(
                type == MEDIA_TYPE_VIDEO,
                page * PAGE_SIZE,
                PAGE_SIZE,
                rearDir, type == MEDIA_TYPE_EMERGENCY
            )
        }
    }

    /**
     * Unlike the overload without an id, this asks the device for the card state.
     */
    override suspend fun getSdcardInfo(id: String): SdcardInfo {
      return protocol.getSdCardInfo(id)
    }

    override suspend fun setParameterValue(name: String, value: String): Result {
        val result =   protocol.setMenuValue(name,value)
        return toResult(result)
    }

    override suspend fun formatSDCard(): Result {
       // Without an id this uses formatSdCard; the overload with an id calls formatDevice instead.
       val result = protocol.formatSdCard()
        return Result(result)
    }

    override suspend fun getMediaFiles(
        type: Int,
        page: Int,
        rearDir: Boolean,
        first: Boolean
    ): List<Media> {
        // Here the caller chooses through first whether to enter playback on page 0, whatever the
        // media type.
        return  if (page == 0 && first) {
            //第一次进入回播页面的时候
            protocol.setPlayback(true)
            protocol.getMediaFiles(
                type == MEDIA_TYPE_VIDEO,
                page * PAGE_SIZE,
                PAGE_SIZE,
                rearDir, type == MEDIA_TYPE_EMERGENCY
            )
        } else {
            protocol.getMediaFiles(
                type == MEDIA_TYPE_VIDEO,
                page * PAGE_SIZE,
                PAGE_SIZE,
                rearDir, type == MEDIA_TYPE_EMERGENCY
            )
        }
    }

    override fun caseModeToWorkMode(mode: Int): String {
        // An unknown mode gives the string "0" rather than a mode name.
        return  when (mode){
            CASE_MODE_VIDEO-> "ms_mode_video"
            CASE_MODE_PHOTO-> "ms_mode_photo"
            else-> "0"
        }
    }

    override fun needExitPlayback(): Boolean {
        // Always true, so callers are told to leave playback every time.
        return true
    }

    companion object {
        /** The protocol a case speaks through, for its tasks. */
        fun protocolOf(case: MsCase): CameraProtocol = case.protocol
    }

}
