/*
 * The application: sets up Diag on the files folder, and holds the one Prefs and the one Memory
 * (facts file and turns file in the files folder) that the screens share.
 */
package com.nordelia.voice

import android.app.Application
import java.io.File

class App : Application() {
    lateinit var prefs: Prefs
    lateinit var memory: Memory

    override fun onCreate() {
        super.onCreate()
        Diag.init(filesDir)
        prefs = Prefs(this)
        memory = Memory(File(filesDir, "memory.json"), File(filesDir, "turns.jsonl"))
    }
}
