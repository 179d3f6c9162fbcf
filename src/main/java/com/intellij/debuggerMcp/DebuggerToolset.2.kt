package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.ControlResult
import com.intellij.debuggerMcp.model.SessionAction
import com.intellij.debuggerMcp.model.SessionState
import com.intellij.debuggerMcp.util.getStackFrame
import com.intellij.debuggerMcp.util.performPause
import com.intellij.debuggerMcp.util.performResume
import com.intellij.debuggerMcp.util.performStep
import com.intellij.debuggerMcp.util.performStop
import com.intellij.debuggerMcp.util.renderValueTree
import com.intellij.debuggerMcp.util.requireSuspended
import com.intellij.debuggerMcp.util.resolveSession
import com.intellij.debuggerMcp.util.suppressBreakpointAttraction
import com.intellij.debuggerMcp.util.waitForPause
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.getProject
import com.intellij.mcpserver.mcpFail
import kotlinx.coroutines.currentCoroutineContext

class DebuggerToolset : McpToolset {

    companion object

    @Suppress("unused")
    @McpTool("xdebug_control_session")
    @McpDescription(
        """
        |Controls the execution of a debug session.
        |Use this tool to step through code, resume execution, pause, or stop the debug session.
        |
        |Preconditions:
        |- A debug session must exist.
        |- `STEP_*` and `RESUME` require a suspended session.
        |
        |Actions:
        |- STEP_INTO: Step into the next method call
        |- STEP_OVER: Step over the current line
        |- STEP_OUT: Step out of the current method
        |- RESUME: Resume program execution until the next breakpoint
        |- PAUSE: Pause program execution
        |- STOP: Stop the debug session
        |- WAIT_FOR_PAUSE: Wait until the session pauses (breakpoint hit or paused manually)
        |- DRAIN_EVENTS: Drain tracepoint outputs for the session (breakpoint errors are drained for all actions)
        |
        |Important notes:
        |- If the program is running, use WAIT_FOR_PAUSE or PAUSE before STEP_* / RESUME.
        |- Use a current `sessionId` from `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. If a session stops, times out, or disappears, refresh the session list before the next session-scoped call.
        |- RESUME does NOT set breakpoints. If there are no enabled breakpoints (or none will be hit next), the program may run to completion and the session may stop without pausing.
        |- After RESUME, call WAIT_FOR_PAUSE to confirm the next suspension. If WAIT_FOR_PAUSE times out, consider PAUSE and re-check breakpoints.
        |- `DRAIN_EVENTS` also requires an existing session; do not reuse a stale `sessionId` after the session has terminated.
        |
        |Next call:
        |- After `RESUME`, call `xdebug_control_session(action=WAIT_FOR_PAUSE)`.
        |- After a paused result, call `xdebug_get_stack` / `xdebug_get_frame_values` / `xdebug_evaluate_expression`.
        |
        |Status values in the result:
        |- running: Program is executing
        |- paused: Execution is suspended (breakpoint, step, or manual pause); paused results also include `frameValues`, a current-frame snapshot in `xdebug_get_frame_values(depth=0)` format when available
        |- stopped: Debug session has terminated
        |- `breakpointErrorsTail` is returned for any action
        |- `tracepointOutputsTail` is returned only for `DRAIN_EVENTS`
        |
        |Event support scope:
        |- Breakpoint error and tracepoint output events are currently reported only by JVM-based debuggers (Java, Kotlin, etc.).
        |- On other debugger backends these event tails can be empty even when breakpoints/logging are configured.
    """
    )
    /**
     * Resolves the session, performs one action with the given timeout, then attaches event tails,
     * the breakpoint mute state and, when paused, a frame snapshot.
     */
    suspend fun control_session(
        @McpDescription(
            "Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. " +
                "If a session has stopped, timed out, or disappeared, refresh the session list before reusing an old ID. " +
                "Format: uses session name as ID by default; if multiple sessions share the same name, ID is `<sessionName>#<executionId>`. " +
                "If null and exactly one active session exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, the call fails. Default: null."
        )
        sessionId: String?,
        @McpDescription(
            "Action to perform: STEP_INTO, STEP_OVER, STEP_OUT, RESUME, PAUSE, STOP, WAIT_FOR_PAUSE, DRAIN_EVENTS. " +
                "Event draining is currently populated only by JVM-based debuggers (Java, Kotlin, etc.)."
        )
        action: SessionAction,
        @McpDescription(
            "Timeout in milliseconds to wait for action completion. " +
                "Guidance: STEP_* / PAUSE usually 5000-15000; WAIT_FOR_PAUSE usually 30000-120000 depending on workload and breakpoints. Default: 30000."
        )
        timeout: Int = 30000,
        @McpDescription(
            "Maximum number of latest events to drain per event list. " +
                "For DRAIN_EVENTS this limit is applied independently to breakpointErrorsTail and tracepointOutputsTail. Default: 100."
        )
        eventsLimit: Int = 100,
        @McpDescription("Compatibility flag. Returned events are always removed from internal buffers, regardless of this value.")
        clearEventsAfterRead: Boolean = true
    ): ControlResult {
        // Rejected before the session is resolved, so a bad limit has no side effects on the
        // session. A limit of zero is accepted.
        if (eventsLimit < 0) {
            mcpFail("eventsLimit cannot be negative.")
        }

        val project = currentCoroutineContext().getProject()
        val session = resolveSession(project, sessionId)
        // This runs for every action, including DRAIN_EVENTS and STOP, and always before the
        // action itself.
        session.suppressBreakpointAttraction()

        // The `when` covers every SessionAction, so adding an action requires a new branch here.
        val baseResult = when (action) {
            SessionAction.STEP_INTO, SessionAction.STEP_OVER, SessionAction.STEP_OUT -> {
                // A step needs a suspended session, so this fails first instead of sending a step
                // to a running program.
                session.requireSuspended()
                session.performStep(action, timeout)
            }

            SessionAction.RESUME -> {
                session.requireSuspended()
                session.performResume(timeout)
            }

            SessionAction.PAUSE -> {
                // Both flags are checked, so a session that reports either state counts as already
                // paused and PAUSE fails instead of being sent twice.
                if (session.isSuspended || session.isPaused) {
                    mcpFail("Session '${session.sessionName}' is already paused.")
                }
                session.performPause(timeout)
            }

            // STOP and WAIT_FOR_PAUSE have no suspension precondition and are accepted while the
            // program runs.
            SessionAction.STOP -> session.performStop(timeout)
            SessionAction.WAIT_FOR_PAUSE -> session.waitForPause(timeout)
            SessionAction.DRAIN_EVENTS -> {
                // No debugger command is issued here. The result only reports the current state,
                // and pausedAt is filled in only when that state is PAUSED.
                val state = sessionState(session)
                ControlResult(
                    status = state,
                    pausedAt = if (state == SessionState.PAUSED) {
                        toSourcePosition(session.currentPosition)
                    } else {
                        null
                    }
                )
            }
        }

        // Breakpoint errors are drained for every action, and only after the action has run, so
        // errors raised by this step, resume or pause appear in this result's tail.
        val breakpointErrorsTail = drainBreakpointErrors(session, eventsLimit, clearEventsAfterRead)
        // Tracepoint outputs are drained only for DRAIN_EVENTS. Other actions do not touch them
        // here, so a later DRAIN_EVENTS call can still collect them.
        val tracepointOutputsTail = if (action == SessionAction.DRAIN_EVENTS) {
            drainTracepointOutputs(session, eventsLimit, clearEventsAfterRead)
        } else {
            null
        }

        // Both branches set the same fields. Only PAUSED tries to take a frame snapshot, and every
        // other status always returns null frameValues.
        return when (baseResult.status) {
            SessionState.PAUSED -> {
                // Frame snapshot is best-effort; any failure leaves frameValues empty.
                val values = runCatching {
                    val topFrame = session.getStackFrame(null)
                    // Depth 0 matches the `xdebug_get_frame_values(depth=0)` format promised in
                    // the tool description.
                    renderValueTree(topFrame, depth = 0)
                }.getOrNull()
                baseResult.copy(
                    frameValues = values,
                    breakpointsDisabled = session.areBreakpointsMuted(),
                    breakpointErrorsTail = breakpointErrorsTail,
                    tracepointOutputsTail = tracepointOutputsTail
                )
            }

            else -> baseResult.copy(
                frameValues = null,
                breakpointsDisabled = session.areBreakpointsMuted(),
                breakpointErrorsTail = breakpointErrorsTail,
                tracepointOutputsTail = tracepointOutputsTail
            )
        }
    }

}
