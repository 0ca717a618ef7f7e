package com.allalia.mobile.app

import android.content.Context
import android.util.Log
import java.io.File
import java.time.Instant

/**
 * The app's diagnostic log: every line goes to logcat and, once init has run, as a timestamped
 * line to diagnostic.log in the app's files dir. When the file passes MAX_FILE_BYTES it is moved
 * to diagnostic.log.1 (replacing the older one), so at most two files are kept. Before init, or
 * when the files dir cannot be written (such as before the first unlock), lines go to logcat only.
 */
object MobileDiagnosticLog {
    private const val TAG = "AllaLia"
    private const val FILE_NAME = "diagnostic.log"
    private const val MAX_FILE_BYTES = 512L * 1024L

    @Volatile private var file: File? = null

    /** Safe to call repeatedly; the application and each receiver call it. */
    fun init(context: Context) {
        file = runCatching { File(context.applicationContext.filesDir, FILE_NAME) }.getOrNull() ?: file
    }

    fun info(message: String) {
        Log.i(TAG, message)
        append("I", message, null)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
        append("W", message, null)
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
        append("E", message, throwable)
    }

    @Synchronized
    private fun append(level: String, message: String, throwable: Throwable?) {
        val target = file ?: return
        runCatching {
            if (target.length() > MAX_FILE_BYTES) {
                val previous = File(target.parentFile, "$FILE_NAME.1")
                previous.delete()
                target.renameTo(previous)
            }
            val trace = throwable?.let { "\n" + Log.getStackTraceString(it).trimEnd() } ?: ""
            target.appendText("${Instant.now()} $level $message$trace\n")
        }
    }
}
