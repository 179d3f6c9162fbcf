package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.RunToLineOutcome
import com.intellij.debuggerMcp.model.RunToLineResult
import com.intellij.debuggerMcp.util.requireSuspended
import com.intellij.debuggerMcp.util.resolveSession
import com.intellij.debuggerMcp.util.sessionId
import com.intellij.debuggerMcp.util.suppressBreakpointAttraction
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.openapi.application.EDT
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerUtil
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * MCP tools exposing debugger control; this one resumes a suspended session to a source line and
 * reports how the wait ended.
 */
class DebuggerToolset : McpToolset {
    companion object {
        /**
         * Milliseconds, so 30 seconds.
         */
        private const val TIMEOUT_DEFAULT: Int = 30_000
    }

    @McpTool(name = "xdebug_run_to_line")
    @McpDescription("""
        |Resumes execution to a target line.
        |Use this tool to run until a specific source position without manually stepping.
        |
        |Preconditions:
        |- Session must be suspended.
        |- Target file/line must be valid.
        |
        |Outcome:
        |- paused: session paused at or after target.
        |- stopped: session terminated before pause.
        |- timeout: no pause/stop within timeout window.
        |
        |Next call:
        |- If paused, call `xdebug_get_stack` / `xdebug_get_frame_values` / `xdebug_evaluate_expression`.
        |- If the session stopped or disappeared, refresh `sessionId` via `xdebug_get_debugger_status` before issuing another session-scoped call.
    """)
    suspend fun run_to_line(
        @McpDescription("Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list before reusing an old ID. Format: uses session name as ID by default; if multiple sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, the call fails. Default: null.") sessionId: String? = null,
        @McpDescription("Target source file path. Path to the file. Supports project-relative paths, paths with '..', absolute paths, archive entries like '/path/lib.jar!/pkg/Foo.class', and URLs such as 'file://', 'jar://', and 'jrt://'. Any path returned from the other tools can be passed as is (e.g. paths from 'search_*' tools).") filePath: String,
        @McpDescription("Target line number (1-based).") line: Int,
        @McpDescription("Timeout in milliseconds waiting for paused/stopped result. Default: $TIMEOUT_DEFAULT.") timeout: Int = TIMEOUT_DEFAULT,
    ): RunToLineResult {
        // Checked before any session lookup, so bad input fails without touching the session.
        if (line <= 0) {
            mcpFail("Line number must be positive.")
        }

        val project = currentCoroutineContext().project
        val session = project.resolveSession(sessionId)
        session.requireSuspended()
        session.suppressBreakpointAttraction()
        val file = project.resolveProjectFile(filePath)
        // The tool takes 1-based lines but positions are 0-based, so line 10 becomes index 9.
        val lineIndex = line - 1
        val position = XDebuggerUtil.getInstance().createPosition(file, lineIndex)
            ?: mcpFail("Cannot create run-to-line position for $filePath:$line.")

        // The first event wins: complete() on an already-completed deferred is ignored, so a stop
        // after a pause still reports PAUSED.
        val outcomeDeferred = CompletableDeferred<RunToLineOutcome>()
        // Completes the outcome once the session pauses or stops.
        val listener = object : XDebugSessionListener {
            override fun sessionPaused() {
                outcomeDeferred.complete(RunToLineOutcome.PAUSED)
            }

            override fun sessionStopped() {
                outcomeDeferred.complete(RunToLineOutcome.STOPPED)
            }
        }

        // Registered before resuming so that a pause or stop fired right after runToPosition is
        // not missed.
        session.addSessionListener(listener)
        try {
            // Only the resume call runs on the EDT; the wait below stays off it.
            withContext(Dispatchers.EDT) {
                session.runToPosition(position, false)
            }
            // A timeout of zero or less yields TIMEOUT at once without waiting. On timeout the
            // session is left running.
            val outcome = withTimeoutOrNull(timeout.toDuration(DurationUnit.MILLISECONDS)) {
                outcomeDeferred.await()
            } ?: RunToLineOutcome.TIMEOUT

            return RunToLineResult(
                sessionId = session.sessionId(),
                outcome = outcome,
                sourcePosition = if (outcome == RunToLineOutcome.PAUSED) session.currentPosition.toSourcePosition() else null,
                message = if (outcome == RunToLineOutcome.TIMEOUT) {
                    "Timeout waiting for run_to_line result after ${timeout}ms."
                } else {
                    null
                },
            )
        } finally {
            // Runs on every exit path, including timeout and failure, so the listener never
            // outlives this call.
            session.removeSessionListener(listener)
        }
    }
}
