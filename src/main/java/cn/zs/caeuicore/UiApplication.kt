/*
 * Application subclass that exposes itself as a static singleton, sets up file storage and Hawk
 * storage at startup, and reads the user's time-format choice and the system date pattern.
 * onCreate must run before the time-format methods, since Hawk is initialized there.
 */
package cn.zs.caeuicore

import android.annotation.SuppressLint
import android.app.Application
import android.provider.Settings
import app.ui.image.TIME_FORMAT_DEFAULT
import app.ui.image.TIME_FORMAT_KAY
import com.orhanobut.hawk.Hawk
import ui.grouping.FileStorage
import java.text.SimpleDateFormat
import java.util.Date

@Suppress("MemberVisibilityCanBePrivate")
public open class UiApplication : Application() {

    public companion object {
        @JvmStatic
        public lateinit var instance: UiApplication
    }

    public fun getCurrentTimeFormat(): Int {
        // Rereads Hawk on each call so values saved by updateCurrentTimeFormat are seen, and
        // refreshes the cached field.
        currentTimeFormat = Hawk.get(TIME_FORMAT_KAY, TIME_FORMAT_DEFAULT)
        return currentTimeFormat
    }

    private var currentTimeFormat: Int = TIME_FORMAT_DEFAULT

    /**
     * Writes only to Hawk; the cached field stays stale until getCurrentTimeFormat is next called.
     */
    public fun updateCurrentTimeFormat(type: Int) {
        Hawk.put(TIME_FORMAT_KAY, type)
    }

    override fun onCreate() {
        super.onCreate()
        FileStorage.init(this)
        instance = this
        Hawk.init(this).build()
        currentTimeFormat = Hawk.get(TIME_FORMAT_KAY, TIME_FORMAT_DEFAULT)
    }

    @SuppressLint("SimpleDateFormat")
    public fun getSystemDefaultDateFormat(): String {
        val defaultTimeFormat = "yyyy/MM/dd HH:mm:ss"
        var timeFormat: String = defaultTimeFormat
        try {
            // A null or empty system setting falls back to the default pattern.
            val format: String? = Settings.System.getString(contentResolver, "date_format")
            val candidate = if (format.isNullOrEmpty()) {
                defaultTimeFormat
            } else {
                format
            }
            val sdf = SimpleDateFormat(candidate)
            val curDate = Date()
            curDate.time = System.currentTimeMillis()
            // The result is discarded; an invalid pattern throws, in the constructor or here,
            // leaving the default.
            sdf.format(curDate)
            // Only a pattern that formats successfully is used
            timeFormat = candidate
        } catch (e: Exception) {
        }
        return timeFormat
    }
}
