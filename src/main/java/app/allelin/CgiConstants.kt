/*
 * Shared constants for the device's HTTP CGI and RTSP endpoints: work-mode names, result codes,
 * response keys, error codes and SD card states. ResponseConverter reads CODE_SUCCESS, CODE_ERROR
 * and both RESPONSE_KEY values.
 */
package app.allelin

const val HI_WORK_MODE_VIDEO = "NORM_REC"
const val HI_WORK_MODE_PHOTO = "PHOTO"
const val HI_WORK_MODE_EMR = "EMR"
const val CODE_SUCCESS = 0
const val CODE_ERROR = -1
/**
 * A parsed response holding RESPONSE_KEY_ERROR counts as failure even if it also holds this key,
 * because ResponseConverter checks the error key first.
 */
const val RESPONSE_KEY_SUCCESS = "Success"
const val RESPONSE_KEY_ERROR = "SvrFuncResult"

const val ERROR_CGI_EXEC_FAILED = -2222
const val ERROR_CGI_UNREGISTERED = -3333
const val ERROR_CGI_TYPE_ERROR = -4444
const val ERROR_CGI_FORMAT_ERROR = -5555

// 设备连接
const val API_HOST_IP_HISI = "192.168.0.1"
const val CGI_PATH = "/cgi-bin/hisnet/"
const val LIVE_VIEW_URI = "rtsp://192.168.0.1:554/livestream/"

const val HISI_VIDEO_RESOLUTION_CMD = "MEDIAMODE"
private const val MODE_RELATED_ATTR =
    "MEDIAMODE,ENC_PAYLOAD_TYPE,FLIP,ANTIFLICKER,MIRROR,LDC,OSD,PHOTO_VIDEO"

const val HI_SD_STATE_NONE = 0
const val HI_SD_STATE_NORMAL = 1
const val HI_SD_STATE_NOT_MOUNTED = 2
const val HI_SD_STATE_READ_ONLY = 3
const val HI_SD_STATE_NOT_PARTITIONED = 4
