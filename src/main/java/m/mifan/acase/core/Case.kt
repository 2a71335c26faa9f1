package m.mifan.acase.core

import android.content.Context
import java.io.File
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.upload.Callback
import m.mifan.acase.hisi.DeviceAttr

/**
 * UICustom and UINone share -1, so a view type of -1 cannot tell a custom view from an unusable
 * setting.
 */
const val UICustom = -1   //自定义视图
const val UIList = 1     //列表
const val UISwitch = 2   //开关
const val UIText = 3     //文本和单击弹框
const val UISDFormat = 4 //SD卡和格式化
const val UIReset = 5    //恢复出厂设置
const val UIActionDialog = 6     //全屏弹框
const val UIInput = 7     //文本框
const val UIWifiSet = 8     //wifi参数设置
const val UINone = -1     //Setting项目不能用的值
/**
 * MEDIA_TYPE_ALL is -1 and lies outside the 0..3 per-item types, so it works only as a filter and
 * never as an item's own type.
 */
const val MEDIA_TYPE_ALL = -1 // 全部
const val MEDIA_TYPE_NONE = 0 // 无
const val MEDIA_TYPE_PHOTO = 1 // 照片
const val MEDIA_TYPE_VIDEO = 2  // 视频
const val MEDIA_TYPE_EMERGENCY = 3  // 紧急锁定
const val SD_STATE_NONE = 1 // 未知
const val SD_STATE_NOCARD = 2 // 无卡
const val SD_STATE_NORMAL = 3 // 有卡
/**
 *  快门错误码
 */
/**
 * 无错误码
 */
const val SHUTTER_ERROR_CODE_NONE = 0
/**
 * 没有插入SD卡
 */
const val SHUTTER_ERROR_CODE_NOCARD = 1
/**
 * 存储空间不够
 */
const val SHUTTER_ERROR_CODE_STORAGE_FULL = 2

const val PARAM_TYPE_LIST = 1 // Setting列表的输入方式
const val PARAM_TYPE_SWITCH = 2 // Setting开关的输入方式
const val PARAM_TYPE_SDCARD = 3 // Setting SD卡的输入方式

const val CASE_MODE_NONE = -1 // 无效的模式
const val CASE_MODE_VIDEO = 1 // 普通录像
const val CASE_MODE_VIDEO_SLOW = 2 // 慢动作
const val CASE_MODE_VIDEO_LOOP = 3       // 循环录像
const val CASE_MODE_VIDEO_TIMELAPSE = 4  // 延时摄影
const val CASE_MODE_PHOTO = 5 // 普通拍照
const val CASE_MODE_PHOTO_TIMER = 6 // 定时拍照
const val CASE_MODE_PHOTO_BLURT = 7 // 连拍
const val CASE_MODE_PHOTO_AUTO = 8 // 自动拍照

const val CAMERA_ID_FRONT = 1            //前置摄像头
const val CAMERA_ID_REAR = 2             //后置摄像头

/**
 * 快门模式
 */
const val ActionStart = 1 // 开
const val ActionStop = 2 // 关
const val ActionOneShot = 3 // 单次拍照
const val ActionOneShotTimer = 4 // 定时拍照
const val ActionAutoCaptureStart = 5 // 连拍启动
const val ActionAutoCaptureStop = 6 // 连拍停止

/**
 * Battery grades do not rise with charge: BATTERY_MAX is 1 and BATTERY_LOW is 4, so compare grades
 * for equality, not by order.
 */
const val BATTERY_UNAVAILABLE = -1       // unavailable状态
const val BATTERY_EMPTY = 0              // electricity quantity grade in a empty state
const val BATTERY_MAX = 1                  //electricity quantity grade in a full state
const val BATTERY_HEIGHT = 2             //electricity quantity grade in a high state
const val BATTERY_MID = 3                //electricity quantity grade in a middle state
const val BATTERY_LOW = 4                //electricity quantity grade in a low state
const val BATTERY_CHARGE = 5             //This state indicate that the charging state

/**
 * Number of items requested per page.
 */
const val PAGE_SIZE = 20

/**
 * One camera family. HisiCase and MsCase speak each to their camera; CaseManager holds the active
 * one, and the screens reach the camera only through it.
 */
abstract class Case {
    var version = ""
    var camNUm = 1
    var currentWorkMode = WorkMode(CASE_MODE_NONE, "")
    var startLoginTime = 0L
    var isRTK = false
    var caseEvent: Event? = null
        private set

    /**
     * What the camera reports without being asked.
     */
    interface Event {
        fun onNeedRefreshStatus()
        fun onSdCardStatusChange(inserted: Boolean)
        fun onShutterResult(mode: String, work: Boolean, success: Boolean)
        fun onResolutionChange(resolution: String, mode: Int)
    }

    open fun bindEvent(event: Event): Boolean {
        caseEvent = event
        return true
    }

    open fun unBindEvent() {
        caseEvent = null
    }

    fun setShutterResult(mode: String, work: Boolean, success: Boolean) {
        caseEvent?.onShutterResult(mode, work, success)
    }

    fun resolutionChange(resolution: String, mode: Int) {
        caseEvent?.onResolutionChange(resolution, mode)
    }

    fun syncCurrentWorkMode(mode: String) {
        currentWorkMode = WorkMode(workModeToCaseMode(mode), mode)
    }

    fun syncCurrentWorkMode(mode: WorkMode) {
        currentWorkMode = mode
    }

    abstract suspend fun connectTo(): DeviceInfo?
    abstract fun getChip(): Chip
    abstract fun getFwVersion(): String
    abstract suspend fun getCameraId(): String
    abstract suspend fun getDeviceAttr(): DeviceAttr?
    abstract fun release()
    abstract suspend fun reset(): Result
    abstract suspend fun syncTime()

    abstract fun getWorkModeList(): Array<WorkMode>
    abstract fun getWorkModeByCase(key: Int): WorkMode
    abstract suspend fun setWorkMode(mode: WorkMode): Result
    abstract suspend fun resetWorkMode(): Boolean
    abstract suspend fun getDeviceWorkState(): WorkState?
    abstract suspend fun checkStopWorking(): Boolean
    abstract suspend fun capture(mode: WorkMode, work: Boolean): Boolean
    abstract suspend fun record(mode: WorkMode, work: Boolean): Boolean

    open suspend fun isRecording(): Boolean = getDeviceWorkState()?.isRecording ?: false
    open suspend fun switchCamera(id: Int): Boolean = false
    open fun workModeToCaseMode(mode: String): Int = getWorkModeList().firstOrNull { it.value == mode }?.key ?: CASE_MODE_NONE
    open fun caseModeToWorkMode(mode: Int): String = getWorkModeByCase(mode).value
    open fun getMaxLoopRecordTime(): Int = -1

    abstract fun createPlayerDelegate(): LiveViewPlayer.Delegate?
    abstract fun getVideoPreviewUrl(): String

    abstract fun checkSdcard(): Boolean
    open fun changeSDCardState(work: Boolean) {}
    abstract suspend fun getSdcardInfo(): SdcardInfo?
    open suspend fun getSdcardInfo(id: String): SdcardInfo? = getSdcardInfo()
    abstract suspend fun formatSDCard(): Result
    abstract suspend fun formatSDCard(id: String): Result
    abstract suspend fun getBatteryInfo(): BatteryInfo?

    abstract suspend fun getMediaFiles(type: Int, page: Int): List<Media>
    abstract suspend fun getMediaFiles(type: Int, page: Int, rearDir: Boolean): List<Media>
    abstract suspend fun getMediaFiles(type: Int, page: Int, rearDir: Boolean, first: Boolean): List<Media>
    abstract suspend fun deleteMediaFile(path: String): Boolean
    abstract suspend fun deleteMediaFiles(paths: List<String>): Map<String, Boolean>
    open suspend fun playback(on: Boolean): Boolean = true
    open suspend fun playbackSetting(on: Boolean): Boolean = true
    open fun needExitPlayback(): Boolean = false

    abstract suspend fun getParameterList(mode: String, context: Context): List<Preference>
    abstract suspend fun getParameterValues(mode: String): Map<String, String>?
    open suspend fun getParameterCurrentValue(id: String): String = ""
    abstract suspend fun setParameterValue(name: String, value: String): Result
    abstract suspend fun setParameterValue(mode: String, name: String, value: String): Result
    abstract fun isResolutionParameter(name: String): Boolean
    abstract suspend fun getResolution(mode: String): String

    abstract suspend fun getWifiInfo(): WifiInfo?
    abstract suspend fun setWifiInfo(name: String, password: String): Result

    open suspend fun startCameraEvent() {}
    open suspend fun stopCameraEvent() {}

    /**
     * Returns a code and a message: 0 done, 1 failed with the message, 2 nowhere to put it.
     */
    open suspend fun updateFirmware(file: File, progressCallback: Callback): Pair<Int, String> = 1 to ""
    open suspend fun updateFirmwareByByte(byteArray: ByteArray, fileName: String, progressCallback: Callback): Pair<Int, String> = 1 to ""
}
