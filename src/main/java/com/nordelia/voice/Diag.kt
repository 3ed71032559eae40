/*
 * The app's log: each line goes to logcat and, with its time, to a file in the files folder, so
 * the diagnostic screen can show and copy the last lines.
 */
package com.nordelia.voice

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Diag {
    private var file: File? = null

    fun init(dir: File) {
        file = File(dir, "diag.log")
    }

    @Synchronized
    fun log(msg: String) {
        Log.i("Nordelia", msg)
        try {
            file?.appendText("${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())} $msg\n")
        } catch (_: Throwable) {
        }
    }

    @Synchronized
    fun tail(n: Int): String = file?.takeIf { it.exists() }?.readLines()?.takeLast(n)?.joinToString("\n").orEmpty()

    @Synchronized
    fun clear() {
        file?.delete()
    }
}
