/*
 * Tests drive the debugger toolset through ToolCalls against the Example program of the example
 * project: starting sessions, reading threads, stacks and status, stepping, pausing and stopping,
 * telling apart two launches of one configuration, breakpoint muting, temporary breakpoints and
 * suspend policies, and run to line. Most tests begin with startPaused, which sets a breakpoint on
 * the first line containing the given text and waits until the session pauses there. Lines are
 * found by their text through lineOf, so each text must appear first on the line it means in
 * Example.java.
 */
package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.BreakpointSuspendPolicy
import com.intellij.debuggerMcp.model.RunToLineOutcome
import com.intellij.debuggerMcp.model.SessionAction
import com.intellij.debuggerMcp.model.SessionState
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SessionToolsTest : ToolCalls() {
    @Test
    fun `a breakpoint pauses a session started by name, with its threads, stack and status`() {
        // The breakpoint sits inside work; the argument 4 becomes main's turns value, as checked
        // below.
        val started = startPaused("int doubled", arguments = "4")
        // The session ID is the bare configuration name because no other session of that name is
        // running; a second launch gets a suffix, as tested below.
        assertEquals("Example", started.sessionId)
        // The paused main thread is listed first and marked current; its two frames are work on
        // top of main.
        val threads = call { get_threads() }
        assertEquals("main", threads.threads.first().name)
        assertTrue(threads.threads.first().isCurrent)
        assertEquals(2, threads.threads.first().frameCount)
        assertTrue(threads.threads.any { it.name == "helper" })
        // Offset 1 with limit 1 gives just the second thread of the full list, while totalCount
        // still counts every thread, not only the page.
        val page = call { get_threads(limit = 1, offset = 1) }
        assertEquals(listOf(threads.threads[1].name), page.threads.map { it.name })
        assertEquals(threads.totalCount, page.totalCount)

        val stack = call { get_stack() }
        // Frames are listed innermost first as "method:line, Class", so work at the breakpoint
        // comes before main at its call.
        assertEquals(listOf("work:${lineOf("int doubled")}, Example", "main:${lineOf("work(box, i)")}, Example"), stack.frames.map { it.presentation })
        // The index is the frame's place in the whole stack, so skipping one frame leaves index 1,
        // not 0.
        assertEquals(1, call { get_stack(offset = 1) }.frames.single().index)
        assertFails("Thread 'nope' not found") { get_stack(threadId = "nope") }
        // The program argument reached main.
        assertTrue(call { get_frame_values(null, 1, 0) }.contains("turns = {int} 4"))

        // With one session running, it is also the active one that tools pick when no sessionId is
        // given.
        val status = call { get_debugger_status() }
        assertEquals("Example", status.activeSessionId)
        assertEquals(SessionState.PAUSED, status.sessions.single().state)
        assertEquals(lineOf("int doubled"), status.sessions.single().currentPosition!!.line)
    }

    @Test
    fun `steps, resume, wait, pause and stop report status and position`() {
        // Thirty turns keep the loop running long enough for every step, resume and wait below.
        startPaused("work(box, i)", arguments = "30")
        // Stepping into the call stops on the first line of work, and the step result carries the
        // new frame's values.
        val into = call { control_session(null, SessionAction.STEP_INTO) }
        assertEquals(lineOf("int doubled"), into.newPosition!!.line)
        assertTrue(into.frameValues!!.contains("turn = {int} 0"))
        // Stepping over stays in work; stepping out returns to the call's line in main.
        assertEquals(lineOf("box.count += doubled"), call { control_session(null, SessionAction.STEP_OVER) }.newPosition!!.line)
        assertEquals(lineOf("work(box, i)"), call { control_session(null, SessionAction.STEP_OUT) }.newPosition!!.line)
        // A step that a breakpoint cut short is over: the next pause is the next breakpoint.
        call { set_breakpoint(filePath = "Example.java", line = lineOf("box.count += doubled")) }
        call { control_session(null, SessionAction.RESUME) }
        assertEquals(lineOf("work(box, i)"), call { control_session(null, SessionAction.WAIT_FOR_PAUSE, timeout = 20_000) }.newPosition!!.line)
        // Trace: paused at the call in main, STEP_OVER runs work, which hits the breakpoint at
        // "box.count += doubled", so the step ends there rather than on the line after the call.
        assertEquals(lineOf("box.count += doubled"), call { control_session(null, SessionAction.STEP_OVER) }.newPosition!!.line)
        call { control_session(null, SessionAction.RESUME) }
        // Resuming after the interrupted step does not finish it: the next pause is the next
        // turn's breakpoint at the call.
        assertEquals(lineOf("work(box, i)"), call { control_session(null, SessionAction.WAIT_FOR_PAUSE, timeout = 20_000) }.newPosition!!.line)

        // With no arguments this clears the breakpoints set so far, so nothing pauses the program
        // below unless asked.
        call { remove_breakpoint() }
        val resumed = call { control_session(null, SessionAction.RESUME) }
        assertEquals(SessionState.RUNNING, resumed.status)
        // A running session has no current frame, so no frame values come back.
        assertNull(resumed.frameValues)
        assertFails("is not suspended") { control_session(null, SessionAction.STEP_OVER) }
        // A short wait that ends with the program still running reports RUNNING with a Timeout
        // message instead of failing.
        val waited = call { control_session(null, SessionAction.WAIT_FOR_PAUSE, timeout = 200) }
        assertEquals(SessionState.RUNNING, waited.status)
        assertTrue(waited.message!!.startsWith("Timeout"))
        assertEquals(SessionState.PAUSED, call { control_session(null, SessionAction.PAUSE) }.status)
        // Pausing twice is an error, yet waiting on a paused session returns at once with a
        // message.
        assertFails("is already paused") { control_session(null, SessionAction.PAUSE) }
        assertEquals("Session is already paused.", call { control_session(null, SessionAction.WAIT_FOR_PAUSE) }.message)
        assertEquals(SessionState.STOPPED, call { control_session(null, SessionAction.STOP) }.status)
        // Once stopped, the session no longer counts as active, so session tools fail.
        assertFails("No active debug session") { control_session(null, SessionAction.RESUME) }
    }

    @Test
    fun `a program that ends before any breakpoint comes back stopped with its output`() {
        // No breakpoint is set in this test, so the program runs to its end and the start result
        // already reports STOPPED.
        val started = call { start_debugger_session(filePath = "Example.java", line = lineOf("public static void main"), programArguments = "2") }
        assertEquals(SessionState.STOPPED, started.status)
        // The full output is kept in a file whose path comes with the result.
        assertTrue(Files.readString(Path.of(started.fullOutputPath!!)).contains("turn 1: 2\ndone"))
        // A file with no run configuration is refused; a wrong configuration name fails with the
        // list of available names.
        assertFails("No runnable entry point at Nope.java:3.") { start_debugger_session(filePath = "Nope.java", line = 3) }
        assertFails("Run configuration 'Other' not found. Available: [Example]") { start_debugger_session(configurationName = "Other") }
    }

    @Test
    fun `two launches of one configuration get distinct IDs`() {
        val first = startPaused("int doubled")
        // graceWaitMs = 0 returns from the launch without waiting; the first session still runs,
        // so this one gets "Example#" and a launch number.
        val second = call { start_debugger_session(configurationName = "Example", graceWaitMs = 0) }
        assertNotEquals(first.sessionId, second.sessionId)
        assertTrue(second.sessionId.startsWith("Example#"))
        val ids = call { get_debugger_status() }.sessions.map { it.id }
        assertEquals(2, ids.toSet().size)
        // With two sessions running, a call without sessionId cannot pick one and names all IDs.
        assertFails("Multiple debug sessions are active; pass sessionId, one of: $ids") { get_threads() }
        assertEquals(SessionState.STOPPED, call { control_session(ids[0], SessionAction.STOP) }.status)
        // After the stop only one session remains, and its ID is the bare configuration name
        // again.
        assertEquals("Example", call { get_debugger_status() }.sessions.single().id)
    }

    @Test
    fun `muted breakpoints don't pause, temporary ones go after their hit`() {
        startPaused("int doubled")
        // Called with only breakpointsMuted, set_breakpoint toggles muting, and list_breakpoints
        // reports the same flag.
        assertTrue(call { set_breakpoint(breakpointsMuted = true) }.breakpointsMuted)
        assertTrue(call { list_breakpoints() }.breakpointsMuted)
        call { control_session(null, SessionAction.RESUME) }
        // Muted breakpoints let the program run to its end, so the wait reports STOPPED instead of
        // PAUSED.
        assertEquals(SessionState.STOPPED, call { control_session(null, SessionAction.WAIT_FOR_PAUSE, timeout = 20_000) }.status)

        call { remove_breakpoint() }
        call { set_breakpoint(filePath = "Example.java", line = lineOf("box.count += doubled"), temporary = true) }
        call { start_debugger_session(configurationName = "Example", graceWaitMs = 0) }
        assertEquals(lineOf("box.count += doubled"), call { control_session(null, SessionAction.WAIT_FOR_PAUSE) }.newPosition!!.line)
        // The temporary breakpoint was removed by its own hit, leaving no breakpoints.
        assertEquals(0, call { list_breakpoints() }.totalCount)
    }

    @Test
    fun `a THREAD breakpoint pauses only the hitting thread`() {
        // The THREAD policy suspends only the thread that hits the breakpoint, not the whole VM.
        call { set_breakpoint(filePath = "Example.java", line = lineOf("int doubled"), suspendPolicy = BreakpointSuspendPolicy.THREAD) }
        call { start_debugger_session(configurationName = "Example", graceWaitMs = 0) }
        assertEquals(SessionState.PAUSED, call { control_session(null, SessionAction.WAIT_FOR_PAUSE) }.status)
        val threads = call { get_threads() }.threads
        assertEquals(2, threads.first().frameCount)
        // The helper thread keeps running, so its frame count is null and its stack cannot be
        // read.
        assertNull(threads.single { it.name == "helper" }.frameCount)
        assertFails("Frames of thread 'helper' are not available") { get_stack(threadId = "helper") }
    }

    @Test
    fun `run to line pauses there, stops at the end, or times out`() {
        startPaused("int doubled", arguments = "30")
        // The breakpoint is removed so only the run-to-line target can pause the program.
        call { remove_breakpoint() }
        val paused = call { run_to_line(filePath = "Example.java", line = lineOf("System.out.println(\"turn")) }
        assertEquals(RunToLineOutcome.PAUSED, paused.outcome)
        assertEquals(lineOf("System.out.println(\"turn"), paused.currentPosition!!.line)
        // The 300 ms timeout ends the wait before this line is reached; the session keeps running,
        // which is why the PAUSE below succeeds.
        val timedOut = call { run_to_line(filePath = "Example.java", line = lineOf("return label.length()"), timeout = 300) }
        assertEquals(RunToLineOutcome.TIMEOUT, timedOut.outcome)
        assertEquals(SessionState.PAUSED, call { control_session(null, SessionAction.PAUSE) }.status)
        // Without a short timeout the program ends before reaching this line, so the outcome is
        // STOPPED.
        assertEquals(RunToLineOutcome.STOPPED, call { run_to_line(filePath = "Example.java", line = lineOf("return label.length()")) }.outcome)
        assertFails("Line number must be positive.") { run_to_line(filePath = "Example.java", line = 0) }
    }
}
