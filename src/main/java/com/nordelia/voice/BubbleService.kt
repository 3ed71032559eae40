/*
 * The floating-button service: while it runs it keeps a foreground notification and a round
 * button over other apps; tapping the button opens VoiceActivity.
 */
package com.nordelia.voice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

class BubbleService : Service() {
    private var bubble: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(NotificationChannel(CHANNEL, "الزر العائم", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, CHANNEL).setContentTitle("سدرة").setContentText("الزر العائم شغال")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now).build())

        val density = resources.displayMetrics.density
        val size = (64 * density).toInt()
        // Dark fill with a white ring and white text, so the button reads on light and dark apps.
        val view = TextView(this).apply {
            text = "سدرة"; textSize = 14f; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt())
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF1B5E5A.toInt()); setStroke((2 * density).toInt(), 0xFFFFFFFF.toInt()) }
            setOnClickListener {
                Diag.log("الزر العائم: اتداس")
                startActivity(Intent(this@BubbleService, VoiceActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        val params = WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params)
        bubble = view
        Diag.log("الزر العائم: اشتغل")
    }

    override fun onDestroy() {
        bubble?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        bubble = null
        running = false
        Diag.log("الزر العائم: وقف")
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "bubble"

        @Volatile
        var running = false
            private set

        fun ensureRunning(context: Context) {
            context.startForegroundService(Intent(context, BubbleService::class.java))
        }
    }
}
