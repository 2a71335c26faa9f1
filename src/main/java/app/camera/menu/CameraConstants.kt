/*
 * String constants used to talk to the camera. They cover the host and the live stream location,
 * the menu and preview query patterns, attribute and setting keys, compared values, work mode tags
 * and camera identifiers. They contain no logic, and code uses them exactly as written.
 */
package app.camera.menu

/*
 * 相机常量配置
 */

/** 主控IP地址 */
const val API_HOST_IP_MS = "192.168.1.1"

/** 查询所有菜单 */
const val MS_CMD_MENU = "Camera.Menu.*"
/** 内存卡状态 */
const val MS_ATTR_SDCARD_STATE = "Camera.Menu.SD0"

const val MS_ATTR_VALUE_NO_CARD = "NO_CARD"

/** 执行中状态 */
const val MS_CMD_WORK_STATE = "Camera.Preview.*"
/**
 * The mode and record attributes share the Camera.Preview. prefix of the query pattern above.
 * MS_ATTR_RES_VIDEO and MS_ATTR_RES_IMAGE hold the same strings as the two resolution setting
 * keys.
 */
const val MS_ATTR_MODE = "Camera.Preview.MJPEG.status.mode"
const val MS_ATTR_VALUE_RECORDING = "ON"
const val MS_ATTR_RECORDING = "Camera.Preview.MJPEG.status.record"

/** 平台信息 */
const val MS_ATTR_RTK = "Camera.Menu.OsType"
const val MS_ATTR_VERSION = "Camera.Menu.FWversion"
/** 图像分辨率 */
const val MS_ATTR_RES_IMAGE = "Camera.Menu.ImageRes"
/** 视频分辨率 */
const val MS_ATTR_RES_VIDEO = "Camera.Menu.VideoRes"
/** 录像模式 */
const val MS_WORK_MODE_VIDEO = "ms_mode_video"
/** 拍照模式 */
const val MS_WORK_MODE_PHOTO = "ms_mode_photo"
/** 录像分辨率设置key */
const val MS_KEY_VIDEO_RESOLUTION = "Camera.Menu.VideoRes"
/** 拍照分辨率设置key */
const val MS_KEY_PHOTO_RESOLUTION = "Camera.Menu.ImageRes"
/** WIFI SSID设置key */
const val MS_KEY_WIFI_SSID = "Camera.Menu.WiFiSSID"
/** WIFI 密码设置key */
const val MS_KEY_WIFI_PASSWORD = "Camera.Menu.WiFiPassd"

/** 实时流地址 */
const val MS_LIVE_PREVIEW_URL = "rtsp://192.168.1.1/liveRTSP/av4"

/** 前摄像头 */
const val MS_CAMERA_ID_FRONT = "Front"
/** 后摄像头 */
const val MS_CAMERA_ID_REAR = "Rear"
