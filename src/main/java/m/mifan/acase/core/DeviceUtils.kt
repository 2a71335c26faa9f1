package m.mifan.acase.core

import android.content.Context
import android.os.Build

/**
 * The app's versionName, or "" when the package cannot be read.
 */
fun getAppVersionName(context: Context): String = try {
    // versionName itself may be null, which also yields an empty string.
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
} catch (e: Exception) {
    ""
}

fun getDeviceBrand(): String = Build.BRAND

fun getSystemModel(): String = Build.MODEL
