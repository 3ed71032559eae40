package com.nordelia.voice

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowLooper

fun Activity.textViews(): List<TextView> {
    val found = ArrayList<TextView>()
    fun walk(v: View) {
        if (v is TextView) found.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return found
}

fun Activity.texts(): List<String> = textViews().map { it.text.toString() }

fun Activity.labelled(text: String): TextView = textViews().first { it.text.toString() == text }

/** Runs the main looper until the condition holds, for work that a background thread hands back. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
}
