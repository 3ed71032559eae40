package com.nordelia.voice

import android.content.Intent
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    @Test
    fun interactionServiceLogsWhenReady() {
        Robolectric.buildService(NordeliaVoiceInteractionService::class.java).create().get().onReady()
        assertTrue(Diag.tail(1).endsWith("خدمة المساعد الرقمي جاهزة"))
    }

    @Test
    fun sessionOpensTheVoiceActivityInANewTask() {
        val service = Robolectric.buildService(NordeliaVoiceSessionService::class.java).create().get()
        service.onNewSession(null).apply { shadowOf(this).create() }.onShow(Bundle(), 0)
        assertTrue(Diag.tail(1).endsWith("اتنادت كمساعد افتراضي"))
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(VoiceActivity::class.java.name, opened.component?.className)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
