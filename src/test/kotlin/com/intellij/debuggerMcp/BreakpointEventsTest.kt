/*
 * Checks that logpoints and tracepoints record output without pausing, and that failing conditions
 * and log expressions become breakpoint errors. Both kinds are read back through control_session's
 * event tails and drains.
 */
package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.BreakpointSuspendPolicy
import com.intellij.debuggerMcp.model.SessionAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BreakpointEventsTest : ToolCalls() {
    @Test
    fun `logpoints and tracepoints log each turn without pausing, and a drain takes them once`() {
        val logpoint = call {
            set_breakpoint(filePath = "Example.java", line = lineOf("int doubled"), logExpression = "\"turn=\" + turn", suspendPolicy = BreakpointSuspendPolicy.NONE)
        }.breakpointId!!
        val work = lineOf("box.count += doubled")
        call { set_breakpoint(filePath = "Example.java", line = work, isLogMessage = true, isLogStack = true, suspendPolicy = BreakpointSuspendPolicy.NONE) }
        startPaused("System.out.println(\"done")

        val paused = call { control_session(null, SessionAction.STEP_OVER) }
        // A step returns no tracepoint tail, so the outputs of all three turns wait for a drain.
        assertNull(paused.tracepointOutputsTail)
        val latest = call { control_session(null, SessionAction.DRAIN_EVENTS, eventsLimit = 3) }.tracepointOutputsTail!!
        // The newest three, oldest first, are turn 2's logpoint text, the tracepoint's message and
        // its stack lines.
        assertEquals(listOf("turn=2", "Breakpoint reached at work:$work, Example", "\tat work:$work, Example\n\tat main:${lineOf("work(box, i)")}, Example"), latest.map { it.message })
        val rest = call { control_session(null, SessionAction.DRAIN_EVENTS) }.tracepointOutputsTail!!
        assertEquals(listOf("turn=0", "turn=1"), rest.filter { it.breakpointId == logpoint }.map { it.message })
        // Three turns each give one logpoint line and two tracepoint lines, nine in all. Three
        // were drained, which leaves six.
        assertEquals(6, rest.size)
        // Drained entries are gone, so a third drain gives an empty list rather than null.
        assertEquals(emptyList<Any>(), call { control_session(null, SessionAction.DRAIN_EVENTS) }.tracepointOutputsTail)
    }

    @Test
    fun `conditions and log expressions that fail are breakpoint errors`() {
        call { set_breakpoint(filePath = "Example.java", line = lineOf("box.count += doubled"), logExpression = "box.nope", suspendPolicy = BreakpointSuspendPolicy.NONE) }
        call { set_breakpoint(filePath = "Example.java", line = lineOf("return box.count"), condition = "turn + 1") }
        startPaused("int doubled", arguments = "1")
        call { remove_breakpoint(filePath = "Example.java", line = lineOf("int doubled")) }
        // A limit of zero returns an empty error list, not null.
        assertEquals(0, call { control_session(null, SessionAction.RESUME, eventsLimit = 0) }.breakpointErrorsTail!!.size)
        // The limit is checked before the action runs, and a negative limit is rejected.
        assertFails("eventsLimit cannot be negative.") { control_session(null, SessionAction.RESUME, eventsLimit = -1) }

        // A condition that is no boolean can't decide, so the breakpoint pauses.
        val paused = call { control_session(null, SessionAction.WAIT_FOR_PAUSE) }
        // The reported line is the 1-based line of the Example source, as lineOf finds it.
        assertEquals(lineOf("return box.count"), paused.newPosition!!.line)
        assertEquals(
            listOf(
                "Failed to evaluate log expression 'box.nope': Cannot find field 'nope' in Example\$Box",
                "Failed to evaluate breakpoint condition 'turn + 1': Condition 'turn + 1' is not a boolean.",
            ),
            paused.breakpointErrorsTail!!.map { it.message },
        )
        // The errors that came back with the pause were removed, so a drain finds none left.
        assertTrue(call { control_session(null, SessionAction.DRAIN_EVENTS) }.breakpointErrorsTail!!.isEmpty())
    }
}
