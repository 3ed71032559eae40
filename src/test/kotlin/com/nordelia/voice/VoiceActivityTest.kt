package com.nordelia.voice

import android.Manifest
import android.content.DialogInterface
import android.os.Bundle
import android.speech.SpeechRecognizer
import com.sun.net.httpserver.HttpServer
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import stubs.ChatStub

@RunWith(RobolectricTestRunner::class)
class VoiceActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        server = ChatStub.start(0)
        app.prefs.baseUrl = "http://127.0.0.1:${server.address.port}/v1"
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() = server.stop(0)

    private fun start() = Robolectric.buildActivity(VoiceActivity::class.java).setup().get()

    private fun hear(text: String) {
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }

    @Test
    fun consentIsAskedOnceThenAMissingKeyEndsTheSession() {
        val refused = start()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(refused.isFinishing)
        assertFalse(app.prefs.consent)

        val agreed = start()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(app.prefs.consent)
        assertEquals("حط مفتاح الذكاء الاصطناعي الأول", ShadowToast.getTextOfLatestToast())
        assertTrue(agreed.isFinishing)

        ShadowAlertDialog.reset()
        start()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun heardTextIsAnsweredSpokenAndRemembered() {
        app.prefs.consent = true
        app.prefs.apiKey = "key"
        start()
        hear("بحب الشاي")
        waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText } != null }
        assertEquals("سمعتك بتقول: بحب الشاي", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        assertEquals("أنت: بحب الشاي\nسدرة: سمعتك بتقول: بحب الشاي", app.memory.recentTurns())
        assertEquals(listOf("المستخدم قال: بحب الشاي"), app.memory.allFacts().map { it.text })
        assertEquals("آخر كلام: بحب الشاي", app.memory.summary)
    }

    @Test
    fun serverAndRecognizerErrorsAreLoggedAndEndTheSession() {
        app.prefs.consent = true
        app.prefs.apiKey = "key"
        val deadPort = ServerSocket(0).use { it.localPort }
        for ((base, logged) in listOf("http://127.0.0.1:${server.address.port}/missing" to "HTTP 404", "http://127.0.0.1:$deadPort/v1" to "فشل الاتصال")) {
            app.prefs.baseUrl = base
            val activity = start()
            hear("مرحبا")
            waitFor { activity.isFinishing }
            assertTrue(Diag.tail(1), Diag.tail(1).contains(logged))
        }
        assertEquals(0, app.memory.factCount())

        val activity = start()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertTrue(activity.isFinishing)
        assertTrue(Diag.tail(1).endsWith("خطأ في التعرف ${SpeechRecognizer.ERROR_NO_MATCH}"))
    }
}
