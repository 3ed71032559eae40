/*
 * Keeps remembered facts and a summary in one JSON file, and conversation turns in a second file
 * holding one JSON object per line. Construction loads the facts file at once. mergeFacts,
 * replaceFact and setSummary change that state and write it back through save, while recordTurn
 * writes the turn file directly. Read and write failures are logged, not thrown.
 */
package com.nordelia.voice

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class Memory(private val store: File, private val turnsFile: File) {
    private val facts = ArrayList<Fact>()
    var summary: String = ""
        private set

    init {
        load()
    }

    fun factCount(): Int = facts.size
    fun allFacts(): List<Fact> = facts.toList()

    /**
     * Resets state first, so a missing file gives no facts and an empty summary, and a parse
     * failure keeps only the facts read before it.
     */
    fun load() {
        facts.clear()
        summary = ""
        if (!store.exists()) return
        try {
            val obj = JSONObject(store.readText())
            val arr = obj.optJSONArray("facts") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                val text = item.optString("text").trim()
                if (text.isNotEmpty()) {
                    // Blank texts are skipped, and a missing confidence becomes medium.
                    facts.add(Fact(text, item.optString("confidence", "medium")))
                }
            }
            summary = obj.optString("summary", "")
        } catch (t: Throwable) {
            Diag.log("الذاكرة: فشل القراءة ${t.message}")
        }
    }

    fun save() {
        try {
            val arr = JSONArray()
            facts.forEach { arr.put(JSONObject().put("text", it.text).put("confidence", it.confidence)) }
            val obj = JSONObject().put("facts", arr).put("summary", summary)
            store.parentFile?.mkdirs()
            store.writeText(obj.toString())
        } catch (t: Throwable) {
            Diag.log("الذاكرة: فشل الحفظ ${t.message}")
        }
    }

    /**
     * Returns how many facts were added, checking each one against all stored facts, including
     * those added earlier in this call. Example: "  Likes   tea " becomes "Likes tea"; "likes
     * tea!" then normalizes to the same "likes tea" and is skipped, so the result is 1.
     */
    fun mergeFacts(incoming: List<Fact>): Int {
        var added = 0
        for (f in incoming) {
            val text = f.text.trim().replace(Regex("\\s+"), " ").take(300)
            if (text.isEmpty()) continue
            val duplicate = facts.any { normalize(it.text) == normalize(text) }
            if (duplicate) continue
            facts.add(Fact(text, f.confidence.lowercase().take(10)))
            added++
        }
        // Nothing is written when every incoming fact was blank or a duplicate. Trimming removes
        // from the front, where the oldest facts sit.
        if (added > 0) {
            // Keep only the most recent 60 facts
            while (facts.size > 60) facts.removeAt(0)
            save()
            Diag.log("الذاكرة: اتضاف $added حقيقة (الإجمالي ${facts.size})")
        }
        return added
    }

    fun replaceFact(oldText: String, replacement: Fact): Boolean {
        // Returns true once a match is found and removed, whether or not mergeFacts then accepts
        // the replacement; the removal is saved either way.
        val index = facts.indexOfFirst { normalize(it.text) == normalize(oldText) }
        if (index < 0) return false
        facts.removeAt(index)
        if (mergeFacts(listOf(replacement)) == 0) save()
        return true
    }

    fun setSummary(text: String) {
        summary = text.trim().take(1200)
        save()
    }

    fun context(): String {
        if (facts.isEmpty() && summary.isBlank()) return ""
        // Only the newest 30 facts appear, after the summary line.
        val recentFacts = facts.takeLast(30).joinToString("\n") { "- ${it.text}" }
        return buildString {
            if (summary.isNotBlank()) append("ملخص: $summary\n")
            if (recentFacts.isNotBlank()) append("حقائق:\n$recentFacts\n")
        }.trim()
    }

    fun clear() {
        facts.clear()
        summary = ""
        // Deletion errors are ignored because the state in memory is already cleared.
        try {
            store.delete()
            turnsFile.delete()
        } catch (_: Throwable) {
        }
        Diag.log("الذاكرة: اتمسحت")
    }

    fun recordTurn(role: String, text: String) {
        try {
            turnsFile.parentFile?.mkdirs()
            // Text is cut to 1000 characters. The whole file is then reread to check its line
            // count.
            turnsFile.appendText(JSONObject().put("role", role).put("text", text.take(1000)).toString() + "\n")
            val lines = turnsFile.readLines()
            // Trim the turn log to its last 60 lines
            if (lines.size > 60) {
                turnsFile.writeText(lines.takeLast(60).joinToString("\n") + "\n")
            }
        } catch (t: Throwable) {
            Diag.log("الذاكرة: فشل تسجيل الدور ${t.message}")
        }
    }

    fun recentTurns(limit: Int = 10): String {
        return try {
            if (!turnsFile.exists()) return ""
            turnsFile.readLines().takeLast(limit).joinToString("\n") {
                // A line that is not valid JSON still appears, with the non-user label and empty
                // text.
                val json = runCatching { JSONObject(it) }.getOrNull()
                "${if (json?.optString("role") == "user") "أنت" else "سدرة"}: ${json?.optString("text").orEmpty()}"
            }
        } catch (_: Throwable) {
            ""
        }
    }

    // Lowercases and collapses non-letter/digit runs so near-identical facts compare equal
    private fun normalize(value: String): String {
        return value.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    }

    data class Fact(val text: String, val confidence: String = "medium")
}
