/*
 * When the system shows this assistant session, the session logs the call, opens VoiceActivity and
 * then hides itself, so only the activity stays on screen.
 */
package com.nordelia.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.service.voice.VoiceInteractionSession

internal class Session(context: Context) : VoiceInteractionSession(context) {
    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        Diag.log("اتنادت كمساعد افتراضي")
        try {
            // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            context.startActivity(Intent(context, VoiceActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (t: Throwable) {
            Diag.log("فشل فتح جلسة الصوت ${t.message}")
        }
        hide()
    }
}
