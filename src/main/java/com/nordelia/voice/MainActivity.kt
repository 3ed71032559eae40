/*
 * Builds a diagnostic screen that shows whether each requirement is in place: overlay drawing, the
 * floating-button service, the microphone, notifications, the stored AI key and the default
 * assistant. Under each missing one it adds a button that opens the matching system screen or
 * prompt. build() recreates the whole view tree and sets it as content on create, on resume, after
 * a permission result and after actions that change state, so every row reflects a fresh check.
 * State is read from App's prefs, Settings and BubbleService.running, and changes are logged
 * through Diag.
 */
package com.nordelia.voice

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * شاشة التشخيص: بتوريك حالة كل صلاحية وإعداد من أول نظرة، وفيها زرار تجربة
 * بيشغّل الزرار العايم يدويًا عشان تعرف لو هو اللي واقع ولا لأ.
 */
class MainActivity : Activity() {

    /**
     * Assigned in onCreate before the first build(), so every later method can read prefs through
     * it.
     */
    private lateinit var app: App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as App
        Diag.log("شاشة التشخيص اتفتحت")
        build()
    }

    override fun onResume() {
        super.onResume()
        // لو الزرار المفروض يكون ظاهر والخدمة مش شغالة، اصحيها
        if (app.prefs.bubbleOn && Settings.canDrawOverlays(this) && !BubbleService.running) {
            BubbleService.ensureRunning(this)
        }
        build()
    }

    /**
     * Only the first grant result is logged, which fits the single-permission requests (codes 21
     * and 22), and requestCode is not checked; an empty result array gives null and is logged as
     * refused.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Diag.log(if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) "الصلاحية اتسمحت" else "الصلاحية اترفضت")
        build()
    }

    private fun build() {
        val hasOverlay = Settings.canDrawOverlays(this)
        val hasMic = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Below API 33 notifications need no runtime permission, so they count as granted there.
        val hasNotif = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        val hasKey = app.prefs.apiKey.isNotBlank()

        // This secure setting holds the chosen assistant's component name; null becomes an empty
        // string, so contains returns false, and the match is a substring test on the package
        // name.
        val assistant = Settings.Secure.getString(contentResolver, "voice_interaction_service") ?: ""
        val isDefaultAssistant = assistant.contains(packageName)

        // A new root is made on every call, and setContentView replaces the previous tree along
        // with its click listeners.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
            setPadding(dp(20), dp(44), dp(20), dp(40))
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF090B11.toInt(), 0xFF151826.toInt()))
        }

        root.addView(TextView(this).apply { text = "حالة سدرة"; textSize = 28f; setTextColor(0xFFFFFFFF.toInt()); layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL })
        root.addView(TextView(this).apply { text = "كل سطر بيقول الحالة الحقيقية دلوقتي. اللي مكتوب جنبه «لا» فيه زرار تحته بيفتح الصلاحية بالظبط."; textSize = 14f; setTextColor(0xB8FFFFFF.toInt()); layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL; setPadding(0, dp(6), 0, dp(10)) })

        root.addView(row("صلاحية الظهور فوق التطبيقات", if (hasOverlay) "نعم" else "لا", hasOverlay))
        if (!hasOverlay) root.addView(button("افتح صلاحية الظهور فوق التطبيقات") {
            Diag.log("فتحت شاشة صلاحية الظهور")
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        })

        root.addView(row("خدمة الزر العائم", if (BubbleService.running) "شغالة" else "مقفولة", BubbleService.running))
        root.addView(button("اختبر الزر العائم") { testBubble() })

        root.addView(row("الميكروفون", if (hasMic) "نعم" else "لا", hasMic))
        if (!hasMic) root.addView(button("اسمح بالميكروفون") { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 21) })

        root.addView(row("الإشعارات", if (hasNotif) "نعم" else "لا", hasNotif))
        // The TIRAMISU test matches the one above, so this button appears only where
        // POST_NOTIFICATIONS is a runtime permission.
        if (!hasNotif && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) root.addView(button("اسمح بالإشعارات") { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 22) })

        root.addView(row("مفتاح الذكاء الاصطناعي", if (hasKey) "موجود" else "مش موجود", hasKey))
        if (!hasKey) root.addView(button("افتح وحط المفتاح") { askKey() })

        root.addView(row("المساعد الافتراضي", if (isDefaultAssistant) "سدرة" else "مش سدرة", isDefaultAssistant))
        if (!isDefaultAssistant) {
            root.addView(TextView(this).apply {
                text = "الزر العائم والصوت شغالين من غير ما تبقى المساعد الافتراضي. السطر ده تحسين اختياري."
                textSize = 13f
                setTextColor(0x99FFFFFF.toInt())
                layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
                setPadding(0, dp(2), 0, dp(8))
            })
            root.addView(button("خلّي سدرة المساعد الافتراضي") { openAssistantSettings() })
        }

        root.addView(button("اتكلم مع سدرة") { startActivity(Intent(this, VoiceActivity::class.java)) })
        root.addView(button("اعرض آخر ٢٠ سطر من السجل") { showLog() })
        root.addView(button("انسخ السجل") { copyLog() })
        // bubbleOn is cleared before stopping the service so that onResume does not start it
        // again.
        root.addView(button("اقفل الزر العائم") {
            app.prefs.bubbleOn = false
            stopService(Intent(this, BubbleService::class.java))
            Diag.log("الزر: اتقفل يدويًا")
            build()
        })

        setContentView(ScrollView(this).apply { setBackgroundColor(0xFF090B11.toInt()); addView(root) })
    }

    /**
     * Green text when ok is true and salmon text otherwise, so each row's colour carries its state
     * as well as its wording.
     */
    private fun row(label: String, value: String, ok: Boolean) = TextView(this).apply {
        text = "$label: $value"; textSize = 16f; setTextColor(if (ok) 0xFF8BE9B5.toInt() else 0xFFFFB4A9.toInt())
        layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL; textDirection = View.TEXT_DIRECTION_RTL; setPadding(0, dp(10), 0, dp(4))
    }

    /**
     * A TextView styled as a rounded clickable pill, full width and wrap-content height, with
     * dp(8) of space below each button.
     */
    private fun button(label: String, action: () -> Unit) = TextView(this).apply {
        text = label; textSize = 16f; setTextColor(0xFFFFFFFF.toInt()); gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
        layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL; textDirection = View.TEXT_DIRECTION_RTL; setPadding(dp(18), dp(14), dp(18), dp(14))
        background = GradientDrawable().apply { cornerRadius = dp(24).toFloat(); setColor(0x1AFFFFFF); setStroke(dp(1), 0x38FFFFFF) }
        isClickable = true; setOnClickListener { action() }
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
    }

    /**
     * Without overlay permission it only opens the settings screen and returns, leaving bubbleOn
     * unchanged. With it, bubbleOn is set before ensureRunning, so the onResume check keeps the
     * service alive afterwards.
     */
    private fun testBubble() {
        if (!Settings.canDrawOverlays(this)) {
            Diag.log("اختبار الزر: مفيش صلاحية")
            Toast.makeText(this, "الصلاحية مش موجودة — هفتحها", Toast.LENGTH_LONG).show()
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            return
        }
        app.prefs.bubbleOn = true
        BubbleService.ensureRunning(this)
        Diag.log("اختبار الزر: أمر التشغيل اتبعت")
        Toast.makeText(this, "لو الزر مش ظاهر، ابعتلي صورة الشاشة دي", Toast.LENGTH_LONG).show()
        build()
    }

    /**
     * The field is filled with the current key and masked as a password. Save stores the raw text
     * without trimming, and because build() uses isNotBlank, a key of only spaces still shows as
     * missing.
     */
    private fun askKey() {
        val input = EditText(this).apply { hint = "مفتاح الذكاء الاصطناعي"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setText(app.prefs.apiKey); setTextColor(0xFFFFFFFF.toInt()) }
        AlertDialog.Builder(this).setTitle("مفتاح الذكاء الاصطناعي").setView(input).setNegativeButton("إلغاء", null)
            .setPositiveButton("احفظ") { _, _ -> app.prefs.apiKey = input.text.toString(); Diag.log("المفتاح اتحفظ"); Toast.makeText(this, "اتحفظ", Toast.LENGTH_SHORT).show(); build() }.show()
    }

    /**
     * Clear empties the log but does not call build(), because this screen shows no log content of
     * its own.
     */
    private fun showLog() {
        AlertDialog.Builder(this)
            .setTitle("آخر ٢٠ سطر").setMessage(Diag.tail(20))
            .setPositiveButton("تمام", null)
            .setNeutralButton("امسح") { _, _ -> Diag.clear() }.show()
    }

    /**
     * Copies the same last 20 lines that showLog displays, not the whole log.
     */
    private fun copyLog() {
        val text = Diag.tail(20)
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("سدرة", text))
        Toast.makeText(this, "السجل اتنسخ", Toast.LENGTH_SHORT).show()
    }

    /**
     * بيجرّب يفتح شاشة المساعد الافتراضي بأكتر من طريقة، واحدة ورا التانية.
     * لو ولا واحدة فتحت، بيظهر تنبيه بس.
     */
    private fun openAssistantSettings() {
        Diag.log("فتحت شاشة المساعد الافتراضي")
        val candidates = listOf(
            "android.settings.VOICE_INPUT_SETTINGS",
            "android.settings.MANAGE_DEFAULT_APPS_SETTINGS",
            "android.settings.SETTINGS",
        )
        // Actions are tried in the listed order. startActivity throws when no activity handles an
        // action, and the catch moves on to the next one. The first success returns, so the toast
        // appears only if all three fail.
        for (action in candidates) {
            try {
                startActivity(Intent(action))
                return
            } catch (e: Throwable) {
                // جرّب اللي بعده
            }
        }
        Toast.makeText(this, "مش لاقي شاشة المساعد على الجهاز", Toast.LENGTH_LONG).show()
    }

    /**
     * The product is truncated toward zero; for example, at density 2.75, dp(20) is 55 and dp(1)
     * is 2.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
