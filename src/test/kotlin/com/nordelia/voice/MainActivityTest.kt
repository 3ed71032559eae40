package com.nordelia.voice

import android.Manifest
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun rowsShowEachRequirementAndAreRebuiltOnResume() {
        val controller = start()
        val activity = controller.get()
        listOf("صلاحية الظهور فوق التطبيقات: لا", "خدمة الزر العائم: مقفولة", "الميكروفون: لا", "الإشعارات: لا",
            "مفتاح الذكاء الاصطناعي: مش موجود", "المساعد الافتراضي: مش سدرة").forEach { assertTrue(it, it in activity.texts()) }
        assertEquals(0xFFFFB4A9.toInt(), activity.labelled("الميكروفون: لا").currentTextColor)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Settings.Secure.putString(activity.contentResolver, "voice_interaction_service", "com.nordelia.voice/.NordeliaVoiceInteractionService")
        controller.pause().resume()
        assertEquals(0xFF8BE9B5.toInt(), activity.labelled("الميكروفون: نعم").currentTextColor)
        assertTrue("المساعد الافتراضي: سدرة" in activity.texts())
    }

    @Test
    fun withoutOverlayBothButtonsOpenTheOverlayScreen() {
        val activity = start().get()
        for (label in listOf("افتح صلاحية الظهور فوق التطبيقات", "اختبر الزر العائم")) {
            activity.labelled(label).performClick()
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
            assertEquals("package:com.nordelia.voice", opened.dataString)
        }
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun bubbleStartsOpensTheVoiceSessionStopsAndIsRestartedOnResume() {
        ShadowSettings.setCanDrawOverlays(true)
        app.prefs.bubbleOn = false
        val controller = start()
        val activity = controller.get()
        assertNull(shadowOf(app).nextStartedService)

        activity.labelled("اختبر الزر العائم").performClick()
        assertTrue(app.prefs.bubbleOn)
        val started = shadowOf(app).nextStartedService
        assertEquals(BubbleService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(BubbleService::class.java, started).create()
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        val bubble = windowManager.views.single { it is TextView && it.text == "سدرة" }
        activity.labelled("اختبر الزر العائم").performClick()
        assertTrue("خدمة الزر العائم: شغالة" in activity.texts())

        bubble.performClick()
        val voice = shadowOf(app).nextStartedActivity
        assertEquals(VoiceActivity::class.java.name, voice.component?.className)
        assertTrue(voice.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        activity.labelled("اقفل الزر العائم").performClick()
        assertFalse(app.prefs.bubbleOn)
        assertEquals(BubbleService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertFalse(bubble in windowManager.views)
        activity.labelled("اقفل الزر العائم").performClick()
        assertTrue("خدمة الزر العائم: مقفولة" in activity.texts())

        app.prefs.bubbleOn = true
        controller.pause().resume()
        assertEquals(BubbleService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun permissionButtonsRequestAndResultsAreLogged() {
        val activity = start().get()
        activity.labelled("اسمح بالميكروفون").performClick()
        assertEquals(21, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.labelled("اسمح بالإشعارات").performClick()
        assertEquals(22, shadowOf(activity).lastRequestedPermission.requestCode)

        activity.onRequestPermissionsResult(21, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(Diag.tail(1).endsWith("الصلاحية اتسمحت"))
        activity.onRequestPermissionsResult(22, arrayOf(), intArrayOf())
        assertTrue(Diag.tail(1).endsWith("الصلاحية اترفضت"))
    }

    @Test
    fun keyDialogSavesTheKey() {
        val activity = start().get()
        activity.labelled("افتح وحط المفتاح").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("  abc ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("abc", app.prefs.apiKey)
        assertTrue("مفتاح الذكاء الاصطناعي: موجود" in activity.texts())
    }

    @Test
    fun assistantButtonTriesScreensInOrderThenToasts() {
        shadowOf(app).checkActivities(true)
        val activity = start().get()
        activity.labelled("خلّي سدرة المساعد الافتراضي").performClick()
        assertEquals("مش لاقي شاشة المساعد على الجهاز", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        val found = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "DefaultApps" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent("android.settings.MANAGE_DEFAULT_APPS_SETTINGS"), found)
        activity.labelled("خلّي سدرة المساعد الافتراضي").performClick()
        assertEquals("android.settings.MANAGE_DEFAULT_APPS_SETTINGS", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun logDialogShowsLinesAndClears() {
        val activity = start().get()
        Diag.log("سطر تجربة")
        activity.labelled("اعرض آخر ٢٠ سطر من السجل").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains("سطر تجربة"))
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("", Diag.tail(20))
    }

    @Test
    fun copyPutsTheLogTailOnTheClipboard() {
        val activity = start().get()
        Diag.log("سطر للنسخ")
        activity.labelled("انسخ السجل").performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(Diag.tail(20), clip.getItemAt(0).text.toString())
        assertTrue(clip.getItemAt(0).text.contains("سطر للنسخ"))
    }
}
