package com.nordelia.voice

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MemoryTest {
    private val dir get() = RuntimeEnvironment.getApplication().filesDir
    private fun memory() = Memory(File(dir, "facts.json"), File(dir, "turns.jsonl"))

    @Test
    fun factsMergeReplaceAndAppearInContext() {
        val memory = memory()
        assertEquals(1, memory.mergeFacts(listOf(Memory.Fact("  Likes   tea "), Memory.Fact("likes tea!"), Memory.Fact("   "))))
        assertEquals("Likes tea", memory.allFacts().single().text)
        assertTrue(memory.replaceFact("likes TEA", Memory.Fact("Likes coffee", "HIGH")))
        assertFalse(memory.replaceFact("never said", Memory.Fact("x")))
        assertEquals(listOf(Memory.Fact("Likes coffee", "high")), memory.allFacts())
        memory.setSummary(" talks about drinks ")
        assertEquals("ملخص: talks about drinks\nحقائق:\n- Likes coffee", memory.context())

        memory.mergeFacts((1..70).map { Memory.Fact("fact $it") })
        assertEquals(60, memory.factCount())
        assertEquals("fact 70", memory.allFacts().last().text)
        assertEquals("fact 11", memory.allFacts().first().text)
    }

    @Test
    fun turnsAreLabelledAndKeptToSixty() {
        val memory = memory()
        memory.recordTurn("user", "hello")
        memory.recordTurn("assistant", "hi")
        assertEquals("أنت: hello\nسدرة: hi", memory.recentTurns())
        repeat(70) { memory.recordTurn("user", "line $it") }
        assertEquals(60, File(dir, "turns.jsonl").readLines().size)
        assertEquals("أنت: line 69", memory.recentTurns(1))
    }

    @Test
    fun stateSurvivesReloadAndClearEmptiesBoth() {
        val memory = memory()
        memory.mergeFacts(listOf(Memory.Fact("lives in Cairo", "low")))
        memory.setSummary("short")
        memory.recordTurn("user", "hello")
        val again = memory()
        assertEquals(listOf(Memory.Fact("lives in Cairo", "low")), again.allFacts())
        assertEquals("short", again.summary)
        assertEquals("أنت: hello", again.recentTurns())

        again.clear()
        assertEquals(0, again.factCount())
        assertEquals("", memory().context())
        assertEquals("", memory().recentTurns())
    }

    @Test
    fun unreadableFactsFileIsLogged() {
        File(dir, "facts.json").writeText("{not json")
        assertEquals(0, memory().factCount())
        assertTrue(Diag.tail(1).contains("الذاكرة: فشل القراءة"))
    }
}
