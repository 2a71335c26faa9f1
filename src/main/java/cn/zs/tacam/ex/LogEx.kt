/*
 * Helpers that send each message to logcat under the tag "IRO->" and, while logSaveLocal is true,
 * also append a timestamped copy to a text file in the external storage root. Each file write runs
 * in a GlobalScope coroutine on Dispatchers.IO, so the caller returns before the write happens.
 * Nothing orders these coroutines, so file entries from close calls may land out of order. logD
 * and logE write to IRO_log.txt, and logI writes to IRO.txt.
 */
package cn.zs.tacam.ex

import android.annotation.SuppressLint
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Compile-time switch: when false, every helper skips the coroutine and only writes to logcat.
 */
const val logSaveLocal = true

const val LOG_TAG = "IRO"

/**
 * The getter builds a new SimpleDateFormat on each access, so concurrent IO coroutines never share
 * one formatter instance.
 */
@get:SuppressLint("SimpleDateFormat")
val dateFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

/**
 * Debug-level text logging that also appends to IRO_log.txt.
 */
fun logD(message: String) {
    Log.d("$LOG_TAG->", message)
    if (logSaveLocal) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val log = File(Environment.getExternalStorageDirectory().absolutePath, "IRO_log.txt")
                    if (!log.exists()) {
                        // The boolean result is ignored, so if another coroutine creates the file
                        // first, this call simply returns false.
                        log.createNewFile()
                    }
                    // Each entry is stamped when the coroutine runs, not when logD was called,
                    // e.g. "2020-01-02 03:04:05 text" ending in CRLF, in the platform default
                    // charset.
                    log.appendText("${dateFormat.format(System.currentTimeMillis())} $message\r\n", Charset.defaultCharset())
                } catch (e: Exception) {
                    // Any failure creating or writing the file is printed to stderr and dropped,
                    // since the caller has already returned.
                    e.printStackTrace()
                }
            }
        }
    }
}

fun logE(message: String) {
    Log.e("$LOG_TAG->", message)
    if (logSaveLocal) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val log = File(Environment.getExternalStorageDirectory().absolutePath, "IRO_log.txt")
                    if (!log.exists()) {
                        log.createNewFile()
                    }
                    log.appendText("${dateFormat.format(System.currentTimeMillis())} $message\r\n", Charset.defaultCharset())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}

/**
 * Unlike the other helpers, this one appends to IRO.txt rather than IRO_log.txt.
 */
fun logI(message: String) {
    Log.i("$LOG_TAG->", message)
    if (logSaveLocal) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val log = File(Environment.getExternalStorageDirectory().absolutePath, "IRO.txt")
                    if (!log.exists()) {
                        log.createNewFile()
                    }
                    log.appendText("${dateFormat.format(System.currentTimeMillis())} $message\r\n", Charset.defaultCharset())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}

/**
 * Renders the full stack trace into a string through a StringWriter. A multi-line trace is stored
 * as one entry, with only its first line carrying the timestamp.
 */
fun logD(exception: Exception) {
    val sw = StringWriter()
    exception.printStackTrace(PrintWriter(sw))
    val exceptionAsString = sw.toString()
    Log.d("$LOG_TAG->", exceptionAsString)
    if (logSaveLocal) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val log = File(Environment.getExternalStorageDirectory().absolutePath, "IRO_log.txt")
                    if (!log.exists()) {
                        log.createNewFile()
                    }
                    log.appendText("${dateFormat.format(System.currentTimeMillis())} $exceptionAsString\r\n", Charset.defaultCharset())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}

/**
 * Accepts any Throwable, Errors included. It logs at error level and writes to the same file as
 * logD.
 */
fun logE(throwable: Throwable) {
    val sw = StringWriter()
    throwable.printStackTrace(PrintWriter(sw))
    val exceptionAsString = sw.buffer.toString()
    Log.e("$LOG_TAG->", exceptionAsString)
    if (logSaveLocal) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val log = File(Environment.getExternalStorageDirectory().absolutePath, "IRO_log.txt")
                    if (!log.exists()) {
                        log.createNewFile()
                    }
                    log.appendText("${dateFormat.format(System.currentTimeMillis())} $exceptionAsString\r\n", Charset.defaultCharset())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
