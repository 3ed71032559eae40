/*
 * The app's start (see README): prints the diagnostic screen's texts. Surefire's default names
 * leave it out of the test run.
 */
package com.nordelia.voice

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup().get().texts().forEach { println(it) }
    }
}
