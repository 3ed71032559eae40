/*
 * Wraps a private shared-preferences file, and each setter saves its value asynchronously with
 * apply.
 */
package com.nordelia.voice

import android.content.Context

class Prefs(context: Context) {
    private val p = context.getSharedPreferences("nordelia", Context.MODE_PRIVATE)
    /**
     * Stored trimmed. Reads return an empty string when the key is unset.
     */
    var apiKey: String
        get() = p.getString("api_key", "") ?: ""
        set(v) { p.edit().putString("api_key", v.trim()).apply() }
    var consent: Boolean
        get() = p.getBoolean("consent_once", false)
        set(v) { p.edit().putBoolean("consent_once", v).apply() }
    /**
     * Defaults to true until it is set.
     */
    var bubbleOn: Boolean
        get() = p.getBoolean("bubble_on", true)
        set(v) { p.edit().putBoolean("bubble_on", v).apply() }
    /**
     * Base URL of the OpenAI-compatible chat server; a run or test points it at this machine.
     */
    var baseUrl: String
        get() = p.getString("base_url", "https://api.openai.com/v1") ?: ""
        set(v) { p.edit().putString("base_url", v.trim()).apply() }
}
