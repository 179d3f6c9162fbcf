package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.DebugStatusResult
import com.intellij.debuggerMcp.model.SessionState
import com.intellij.debuggerMcp.model.SessionStatusInfo
import com.intellij.debuggerMcp.util.computeChildrenAsync
import com.intellij.debuggerMcp.util.getStackFrame
import com.intellij.debuggerMcp.util.renderNameAndPresentation
import com.intellij.debuggerMcp.util.renderValueWithTree
import com.intellij.debuggerMcp.util.requireSuspended
import com.intellij.debuggerMcp.util.resolveSession
import com.intellij.debuggerMcp.util.sessionId
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.getProject
import com.intellij.mcpserver.mcpFail
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XValue
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine

class DebuggerToolset : McpToolset {
    // --- 1. Инспекция ---

    @McpTool("xdebug_evaluate_expression")
    @McpDescription("""
        |Evaluates an expression in the context of the current stack frame.
        |Use this tool to compute values, call methods, or inspect expressions during debugging.
        |
        |Preconditions:
        |- Session must be suspended.
        |- Evaluation must be supported for the selected frame/language.
        |- `expression` must be a valid expression in the language of the current frame.
        |
        |The result is returned as:
        |- depth == 0: just the presentation of the evaluated expression
        |- depth > 0: the presentation plus a pseudo-graphics tree of its children up to the requested depth
        |
        |Input rules:
        |- Pass raw expression text exactly as the debugger evaluator should parse it.
        |- Do not pass JSON-escaped payloads or literal escape sequences such as `\\"text\\"`.
        |
        |Next call:
        |- If expression confirms hypothesis, continue with `xdebug_control_session(STEP_*|RESUME)`.
        |- If more detail is needed, inspect related values via `xdebug_get_frame_values` / `xdebug_get_value_by_path`.
    """)
    suspend fun evaluate_expression(
        @McpDescription("Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list before reusing an old ID. Format: uses session name as ID by default; if multiple sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, the call fails. Default: null.")
        sessionId: String? = null,
        @McpDescription("Stack frame index as integer (0 = top frame). Obtain this from the current paused `xdebug_get_stack` result; do not reuse a cached frame index after `RESUME`, `STEP_*`, `xdebug_run_to_line`, or any change in paused location. If null, uses the top frame. Default: null.")
        frameIndex: Int? = null,
        @McpDescription("Expression to evaluate in the current context. Pass raw expression text in the language of the current frame; do not pass JSON-escaped payloads or literal backslash-escaped quoted text.")
        expression: String,
        @McpDescription("Maximum depth for expanding children of the evaluated result (0 = value only, 1 = immediate children, 2 = children + grandchildren, etc.). Default: 0.")
        depth: Int = 0,
    ): String {
        // Negative depth is rejected before any session lookup, so a bad argument fails without
        // touching the debugger.
        if (depth < 0) {
            mcpFail("Depth cannot be negative.")
        }

        val project = currentCoroutineContext().getProject()
        val session = project.resolveSession(sessionId)
        // Frames and evaluators exist only while paused, so suspension is checked before the frame
        // is resolved.
        session.requireSuspended()

        val frame = session.getStackFrame(frameIndex)
        val evaluator = frame.evaluator
            ?: mcpFail("Evaluation not supported in the current context.")

        // Bridges the callback-style evaluator into this suspend call. Exactly one callback
        // resumes the continuation, and the null argument passes no source position for the
        // expression.
        val result = suspendCancellableCoroutine<XValue> { cont ->
            evaluator.evaluate(expression, object : XDebuggerEvaluator.XEvaluationCallback {
                override fun evaluated(result: XValue) {
                    cont.resume(result)
                }

                override fun errorOccurred(errorMessage: String) {
                    // An evaluation error message surfaces as an IllegalStateException thrown from
                    // this tool call rather than as a rendered result.
                    cont.resumeWithException(IllegalStateException(errorMessage))
                }
            }, null)
        }

        // The raw expression text serves as the displayed name of the result.
        val rendered = renderNameAndPresentation(expression, result)
        // Children are fetched only when expansion is requested and the presentation reports
        // children. The depth check at entry rules out negatives, so here depth <= 0 means exactly
        // 0, and childList stays null.
        val childList = if (depth <= 0 || !rendered.presentation.hasChildren) {
            null
        } else {
            result.computeChildrenAsync()
        }

        return renderValueWithTree(rendered, result, depth, childList)
    }

    @McpTool("xdebug_get_debugger_status")
    @McpDescription("""
        |Returns the current status of the debugger including all active debug sessions.
        |Use this tool to get an overview of all running debug sessions and their states.
        |
        |Preconditions:
        |- None.
        |
        |Returns explicit `sessions[]` and `activeSessionId`.
        |
        |Next call:
        |- If no sessions are running, call `xdebug_start_debugger_session`.
        |- If multiple sessions are active, use returned `id` as `sessionId` in subsequent calls.
    """)
    suspend fun get_debugger_status(): DebugStatusResult {
        val project = currentCoroutineContext().getProject()
        val debuggerManager = XDebuggerManager.getInstance(project)
        // Copies the sessions so the mapping below works on a fixed list.
        val sessions = debuggerManager.debugSessions.toList()
        // With no current session, activeSessionId is null.
        val currentSession = debuggerManager.currentSession

        // Configuration falls back from the execution environment's run profile, to the session's
        // run profile, to the session name. A position is reported only for PAUSED sessions.
        return DebugStatusResult(
            sessions = sessions.map { session ->
                SessionStatusInfo(
                    id = session.sessionId(),
                    name = session.sessionName,
                    state = sessionState(session),
                    configuration = session.executionEnvironment?.runProfile?.name ?: session.runProfile?.name ?: session.sessionName,
                    isMuted = session.areBreakpointsMuted(),
                    currentPosition = if (sessionState(session) == SessionState.PAUSED) toSourcePosition(session.currentPosition) else null,
                )
            },
            activeSessionId = currentSession?.sessionId(),
        )
    }
}
