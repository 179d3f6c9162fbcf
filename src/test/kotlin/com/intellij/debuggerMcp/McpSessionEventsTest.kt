/*
 * Unit tests of McpSessionEvents. A drain returns the newest entries up to its limit, oldest
 * first, and removes them. A shared capacity drops tracepoint outputs before breakpoint errors.
 */
package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.DebuggerEventEntry
import com.intellij.debuggerMcp.util.McpSessionEvents
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class McpSessionEventsTest {
    private fun entry(text: String) = DebuggerEventEntry(text, "bp")

    @Test
    fun `a drain takes the newest events, oldest first, and removes them`() {
        val events = McpSessionEvents()
        (1..5).forEach { events.appendTracepointOutput(entry("t$it")) }
        assertEquals(listOf("t3", "t4", "t5"), events.drainTracepointOutputs(3).map { it.message })
        // The two older entries are still there after the first drain.
        assertEquals(listOf("t1", "t2"), events.drainTracepointOutputs(10).map { it.message })
        assertEquals(emptyList<DebuggerEventEntry>(), events.drainTracepointOutputs(10))
        events.appendBreakpointError(entry("e1"))
        assertEquals(emptyList<DebuggerEventEntry>(), events.drainBreakpointErrors(0))
        assertEquals(listOf("e1"), events.drainBreakpointErrors(1).map { it.message })
    }

    @Test
    fun `the shared cap drops tracepoint outputs first`() {
        val events = McpSessionEvents()
        (1..10).forEach { events.appendBreakpointError(entry("e$it")) }
        (1..495).forEach { events.appendTracepointOutput(entry("t$it")) }
        events.appendBreakpointError(entry("e11"))
        assertEquals(11, events.drainBreakpointErrors(500).size)
        val outputs = events.drainTracepointOutputs(500)
        assertEquals(489, outputs.size)
        // Ten plus 495 plus one is 506 entries, six over a cap of 500. The six oldest outputs, t1
        // to t6, are dropped, which leaves 489 starting at t7, while all eleven errors stay.
        assertEquals("t7", outputs.first().message)
    }
}
