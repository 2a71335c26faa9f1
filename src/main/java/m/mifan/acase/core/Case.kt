package m.mifan.acase.core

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
