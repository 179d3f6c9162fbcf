/*
 * Exercises the breakpoint tools against Example.java: creating and updating a breakpoint by
 * location, rejecting bad input, relocating by ID, listing with counts, removing by owner, ID and
 * location, and the debugger status with no session. Tool lines are 1-based and found with lineOf
 * by their text.
 */
package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.BreakpointOwner
import com.intellij.debuggerMcp.model.BreakpointSuspendPolicy
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.JavaLineBreakpointType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BreakpointToolsTest : ToolCalls() {
    /**
     * The first statement of work, reused by most tests here.
     */
    private val workLine = lineOf("int doubled")

    @Test
    fun `location mode creates a breakpoint, then updates the same one`() {
        val created = call { set_breakpoint(filePath = "Example.java", line = workLine, condition = "turn > 1") }
        assertEquals("int doubled = turn * 2;", created.lineText)
        assertEquals(workLine, created.added!!.line)
        assertEquals(BreakpointOwner.AGENT, created.added!!.owner)
        assertEquals("turn > 1", created.added!!.condition)

        // The same file and line with only suspendPolicy updates rather than adds, so the ID is
        // kept and the total stays one.
        val updated = call { set_breakpoint(filePath = "Example.java", line = workLine, suspendPolicy = BreakpointSuspendPolicy.NONE) }
        assertEquals(created.breakpointId, updated.breakpointId)
        assertEquals("Updated existing breakpoint.", updated.message)
        assertEquals(1, updated.totalBreakpoints)
        // Omitted settings come back as their defaults, so the condition is cleared.
        assertNull(updated.added!!.condition)
        assertEquals("none", updated.added!!.suspendPolicy)
    }

    @Test
    fun `location mode rejects bad lines, files and targets`() {
        assertFails("Line number must be positive.") { set_breakpoint(filePath = "Example.java", line = 0) }
        assertFails("not an executable location") { set_breakpoint(filePath = "Example.java", line = lineOf("import java.util.List")) }
        // The line after return box.count is the closing brace of work, which holds no code.
        assertFails("not an executable location") { set_breakpoint(filePath = "Example.java", line = lineOf("return box.count") + 1) }
        assertFails("File not found: Nope.java") { set_breakpoint(filePath = "Nope.java", line = 3) }
        // A file without a line, and with no ID, matches neither mode, so the call fails.
        assertFails("Provide filePath+line") { set_breakpoint(filePath = "Example.java") }
        assertFails("not found") { set_breakpoint(breakpointId = "bp_missing") }
        assertFails("cannot be blank") { set_breakpoint(breakpointId = " ") }
    }

    @Test
    fun `ID mode relocates a line breakpoint and reports the previous ID`() {
        val first = call { set_breakpoint(filePath = "Example.java", line = workLine, temporary = true) }
        val target = lineOf("return box.count")
        val moved = call { set_breakpoint(breakpointId = first.breakpointId, line = target, temporary = true) }
        assertEquals(first.breakpointId, moved.previousBreakpointId)
        // Moving to another line changes the ID, because the canonical ID is made from type, file
        // and line; the old one comes back as previousBreakpointId.
        assertNotEquals(first.breakpointId, moved.breakpointId)
        assertEquals("Relocated line breakpoint to new file/line.", moved.message)
        assertEquals("return box.count;", moved.lineText)
        val listed = call { list_breakpoints() }.breakpoints.single()
        assertEquals(target, listed.line)
        assertTrue(listed.temporary)
        // Updating in place keeps the ID.
        assertNull(call { set_breakpoint(breakpointId = moved.breakpointId, enabled = false) }.previousBreakpointId)
    }

    @Test
    fun `list filters by file and remove combines owner, ID and location`() {
        val manager = XDebuggerManager.getInstance(project).breakpointManager
        val url = call { set_breakpoint(filePath = "Example.java", line = workLine) }.added!!.file!!
        val other = call { set_breakpoint(filePath = "Example.java", line = lineOf("return box.count"), enabled = false) }
        // Added through the manager with the host's 0-based line rather than through the tool, so
        // it is listed as a user breakpoint.
        manager.addLineBreakpoint(JavaLineBreakpointType, url, lineOf("return label.length()") - 1, null)

        val all = call { list_breakpoints(filePath = "Example.java") }
        assertEquals(3, all.totalCount)
        // Three breakpoints, two of them enabled because the return-line one was created disabled.
        assertEquals(2, all.enabledCount)
        assertEquals(1, all.breakpoints.count { it.owner == BreakpointOwner.USER })
        assertFails("File not found") { list_breakpoints(filePath = "Other.java") }

        // The criteria combine: the ID names the return-line breakpoint but the location names the
        // work line, so nothing matches and all three remain.
        val miss = call { remove_breakpoint(breakpointId = other.breakpointId, filePath = "Example.java", line = workLine) }
        assertFalse(miss.removed)
        assertEquals(3, miss.totalBreakpoints)
        assertFails("Provide both filePath and line together.") { remove_breakpoint(filePath = "Example.java") }

        val byId = call { remove_breakpoint(breakpointId = other.breakpointId) }
        assertEquals(1, byId.removedCount)
        assertEquals(2, byId.totalBreakpoints)
        // Removing the same ID a second time finds nothing.
        assertFalse(call { remove_breakpoint(breakpointId = other.breakpointId) }.removed)

        // With no arguments only agent breakpoints are removed, here the work-line one. The user
        // breakpoint stays until owner USER is given.
        val agents = call { remove_breakpoint() }
        assertEquals(1, agents.removedCount)
        val users = call { remove_breakpoint(owner = BreakpointOwner.USER) }
        assertEquals(1, users.removedCount)
        assertEquals(0, users.totalBreakpoints)
    }

    @Test
    fun `status without sessions is empty and mute-only mode needs a session`() {
        val status = call { get_debugger_status() }
        assertTrue(status.sessions.isEmpty())
        assertNull(status.activeSessionId)
        // Passing only breakpointsMuted acts on a session, and there is none.
        assertFails("No active debug session") { set_breakpoint(breakpointsMuted = true) }
    }
}
