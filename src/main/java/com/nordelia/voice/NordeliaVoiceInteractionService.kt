/*
 * An assistant service whose only shown work is logging once the system reports it ready.
 */
package com.nordelia.voice

import android.service.voice.VoiceInteractionService

class NordeliaVoiceInteractionService : VoiceInteractionService() {
    override fun onReady() {
        Diag.log("خدمة المساعد الرقمي جاهزة")
    }
}
