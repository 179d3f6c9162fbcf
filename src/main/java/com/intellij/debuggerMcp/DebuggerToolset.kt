/*
 * Exposes the IDE debugger to MCP clients as a set of tools for starting debug sessions, stepping
 * and pausing them, reading threads, stacks and variable trees, evaluating and assigning
 * expressions, and creating, listing and removing breakpoints. Each tool takes the project from
 * the calling coroutine's context and resolves a session, either by ID or as the single active
 * one. Where inspection needs it, the tool checks that the session is suspended, then reads
 * XDebugger objects through suspending wrappers around their callback APIs. Tool inputs and
 * results use 1-based lines while XDebugger positions and breakpoints are 0-based, so one is added
 * or subtracted where the two meet. Session and breakpoint mutations run on the EDT and
 * breakpoint-type lookups run inside read actions. A marker in each breakpoint's user data alone
 * decides whether it counts as agent- or user-owned for listing and removal.
 */
package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.BreakpointInfo
import com.intellij.debuggerMcp.model.BreakpointOwner
import com.intellij.debuggerMcp.model.BreakpointSuspendPolicy
import com.intellij.debuggerMcp.model.BreakpointsResult
import com.intellij.debuggerMcp.model.ControlResult
import com.intellij.debuggerMcp.model.DebugStatusResult
import com.intellij.debuggerMcp.model.DebuggerEventEntry
import com.intellij.debuggerMcp.model.FrameInfo
import com.intellij.debuggerMcp.model.RemoveBreakpointResult
import com.intellij.debuggerMcp.model.RunToLineOutcome
import com.intellij.debuggerMcp.model.RunToLineResult
import com.intellij.debuggerMcp.model.SessionAction
import com.intellij.debuggerMcp.model.SessionState
import com.intellij.debuggerMcp.model.SessionStatusInfo
import com.intellij.debuggerMcp.model.SetBreakpointResult
import com.intellij.debuggerMcp.model.SetVariableResult
import com.intellij.debuggerMcp.model.SourcePosition
import com.intellij.debuggerMcp.model.StackResult
import com.intellij.debuggerMcp.model.StartDebuggerSessionResult
import com.intellij.debuggerMcp.model.ThreadInfo
import com.intellij.debuggerMcp.model.ThreadsResult
import com.intellij.debuggerMcp.util.McpBreakpointMarker
import com.intellij.debuggerMcp.util.RenderedValue
import com.intellij.debuggerMcp.util.canonicalBreakpointId
import com.intellij.debuggerMcp.util.computeChildrenAsync
import com.intellij.debuggerMcp.util.computeExecutionStacksAsync
import com.intellij.debuggerMcp.util.computePresentationAsync
import com.intellij.debuggerMcp.util.computeStackFramesAsync
import com.intellij.debuggerMcp.util.findChildByName
import com.intellij.debuggerMcp.util.findLineBreakpointType
import com.intellij.debuggerMcp.util.getChildNames
import com.intellij.debuggerMcp.util.getFramePresentation
import com.intellij.debuggerMcp.util.getStackFrame
import com.intellij.debuggerMcp.util.mcpBreakpointMarker
import com.intellij.debuggerMcp.util.performPause
import com.intellij.debuggerMcp.util.performResume
import com.intellij.debuggerMcp.util.performStep
import com.intellij.debuggerMcp.util.performStop
import com.intellij.debuggerMcp.util.renderNameAndPresentation
import com.intellij.debuggerMcp.util.renderValueTree
import com.intellij.debuggerMcp.util.renderValueWithTree
import com.intellij.debuggerMcp.util.requireSuspended
import com.intellij.debuggerMcp.util.resolveSession
import com.intellij.debuggerMcp.util.resolveSessionOrNull
import com.intellij.debuggerMcp.util.sessionEvents
import com.intellij.debuggerMcp.util.sessionId
import com.intellij.debuggerMcp.util.suppressBreakpointAttraction
import com.intellij.debuggerMcp.util.suppressBreakpointAttractionCallback
import com.intellij.debuggerMcp.util.waitForPause
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.getProject
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.mcpserver.util.executeRunConfiguration
import com.intellij.mcpserver.util.looksLikeVfsUrl
import com.intellij.mcpserver.util.resolveInProject
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.frame.XValueModifier
import java.nio.file.Path
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds no per-instance state. Every tool method reads the project from the current coroutine
 * context and looks up sessions and breakpoints through XDebuggerManager on each call, so
 * consecutive calls see whatever the IDE state is at that moment, including changes the user makes
 * in the UI between calls.
 */
class DebuggerToolset : McpToolset {
    companion object {
        /**
         * Timeouts in milliseconds: 60 000 for waiting on session creation in
         * start_debugger_session, 30 000 for control_session actions, and 2 000 for the post-start
         * grace delay before the session state is re-read.
         */
        private const val DEFAULT_TIMEOUT: Int = 60_000
        private const val DEFAULT_CONTROL_TIMEOUT: Int = 30_000
        private const val DEFAULT_START_GRACE_WAIT_MS: Int = 2_000
        /**
         * Thread paging defaults to 50 entries and is capped at 200. A request with limit 500 is
         * served with 200, and the capped value is what the result reports back as its limit.
         */
        private const val DEFAULT_THREADS_LIMIT: Int = 50
        private const val MAX_THREADS_LIMIT: Int = 200
        /**
         * Default page size for get_stack and the default per-list cap on drained events in
         * control_session; unlike the thread limit, the stack limit has no upper cap applied.
         */
        private const val DEFAULT_STACK_LIMIT: Int = 200
        private const val DEFAULT_EVENTS_LIMIT: Int = 100

        private const val SESSION_ID_DESCRIPTION =
            "Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. " +
                "If a session has stopped, timed out, or disappeared, refresh the session list before reusing an old ID. " +
                "Format: uses session name as ID by default; if multiple sessions share the same name, ID is `<sessionName>#<executionId>`. " +
                "If null and exactly one active session exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, the call fails. Default: null."
        private const val FRAME_INDEX_DESCRIPTION =
            "Stack frame index as integer (0 = top frame). Obtain this from the current paused `xdebug_get_stack` result; do not reuse a cached frame index after `RESUME`, `STEP_*`, `xdebug_run_to_line`, or any change in paused location. If null, uses the top frame. Default: null."
        private const val PAGE_OFFSET_DESCRIPTION = "Page offset. Default: 0."
        private const val BREAKPOINT_ID_DESCRIPTION =
            "Canonical breakpoint ID returned by `xdebug_set_breakpoint` or `xdebug_list_breakpoints`."
        private const val SET_BREAKPOINT_ID_DESCRIPTION =
            "Canonical breakpoint ID returned by `xdebug_set_breakpoint` or `xdebug_list_breakpoints`. " +
                "If provided, the tool runs in ID mode. Omit this or pass null in location mode; do not use placeholder strings such as empty string or fake path-like values. Default: null."
        private const val CURRENT_VALUE_PATH_DESCRIPTION =
            "Use exact node names from the current paused `xdebug_get_frame_values` / `xdebug_get_value_by_path` output and refresh stale path tokens after the paused location changes."
        private const val GET_VALUE_BY_PATH_PARAMETER_DESCRIPTION =
            "List of child names to navigate through, e.g. ['myObject', 'field', 'subField'] or ['items', '[0]', 'name']. " +
                "Use exact node names from the current paused `xdebug_get_frame_values` / `xdebug_get_value_by_path` output and refresh stale path tokens after the paused location changes."
        private const val SET_VARIABLE_PATH_DESCRIPTION =
            "Path to target value, same format as `xdebug_get_value_by_path`. Use exact node names from the current paused `xdebug_get_frame_values` / `xdebug_get_value_by_path` output and refresh stale path tokens after the paused location changes."

        /**
         * Default wait in milliseconds for run_to_line to observe a pause or stop before it
         * reports TIMEOUT.
         */
        private const val TIMEOUT_DEFAULT: Int = 30_000
        /**
         * Maximum characters of a source line returned as lineText. A 130-character line is cut to
         * its first 120 characters followed by an ellipsis character; shorter lines pass through
         * unchanged.
         */
        private const val MAX_LINE_TEXT_LENGTH: Int = 120
    }

    @McpTool(name = "xdebug_start_debugger_session")
    @McpDescription(
        """
        |Start a debugger session for either an existing run configuration by name or a code location
        |(`filePath` + `line`) in the current project.
        |Use this tool to start a debugger session.
        |Use this tool with either an existing run configuration name, or with `filePath` + `line`.
        |When using `filePath` + `line`, a line with a runnable method such as `main`, a test, or another executable
        |entry point will almost always work. If you are unsure which line to use, `get_run_configurations`
        |can help discover runnable locations in the file.
        |The session will be started and you can then use other debugger tools to control execution.
        |
        |Preconditions:
        |- When using `configurationName`, pass the exact existing run configuration name; do not pass a test method name or other derived target identifier.
        |- When using `filePath` + `line`, point at a runnable code location such as `main`, a test, or another executable entry point.
        |- Set at least one breakpoint first; otherwise the program may run to completion without pausing.
        |- Pass either `configurationName`, or `filePath` together with `line`. These modes are mutually exclusive.
        |
        |Behavior:
        |- Waits for session creation up to `timeout`.
        |- Applies a grace wait (`graceWaitMs`) after the session starts and returns refreshed state.
        |- Optional launch overrides (`programArguments`, `workingDirectory`, `envs`) are applied only for this debug launch and are not persisted.
        |- `get_run_configurations` is the source of truth for override support: only pass launch overrides when the selected run configuration reports `supportsDynamicLaunchOverrides=true`.
        |- Do not pass these override parameters unless you explicitly need to change the configured launch values for this debug launch.
        |- Missing/null override parameters keep existing run configuration values unchanged.
        |- For string overrides (`programArguments`, `workingDirectory`), missing/null or empty string (`""`) keeps the existing value unchanged.
        |- Pass a whitespace-only string such as `" "` to clear an existing value for this debug launch.
        |
        |Next call:
        |- `xdebug_control_session(action=WAIT_FOR_PAUSE)` to wait for first suspension.
        |- After pause, call `xdebug_get_stack` and `xdebug_get_frame_values` (or `xdebug_evaluate_expression`) for runtime evidence.
        |
        |Returns a flat result with debugger session metadata plus the execution snapshot fields from the launch:
        |- `sessionId`, `name`, `status`, and optional `runConfigurationName`
        |- `output` preview and optional `fullOutputPath`
        |- optional `exitCode` when process termination is already known
    """,
    )
    /**
     * Launches either a named run configuration or a file+line entry point in debug mode, waits a
     * short grace period, then re-reads the session so the returned status reflects what happened
     * in that period. The launch's exit code and output are passed through on both return paths,
     * so a program that finished before the grace period ended still reports its output.
     */
    suspend fun start_debugger_session(
        @McpDescription("Name of the existing run configuration to debug.")
        configurationName: String? = null,
        @McpDescription("File path relative to the project root. Provide together with `line` to start debugging from a code location.")
        filePath: String? = null,
        @McpDescription("1-based line number for `filePath`. Provide together with `filePath` and do not combine with `configurationName`.")
        line: Int? = null,
        @McpDescription("Timeout in milliseconds to wait for the debug session to start. Default: $DEFAULT_TIMEOUT.")
        timeout: Int = DEFAULT_TIMEOUT,
        @McpDescription("Grace wait in milliseconds after session starts to refresh state. Default: $DEFAULT_START_GRACE_WAIT_MS.")
        graceWaitMs: Int = DEFAULT_START_GRACE_WAIT_MS,
        @McpDescription("Optional program arguments override for this launch only. Pass this only when the selected run configuration reports `supportsDynamicLaunchOverrides=true` in `get_run_configurations`. Missing/null or empty string keeps the existing value; whitespace-only string clears it.")
        programArguments: String? = null,
        @McpDescription("Optional working directory override for this launch only. Pass this only when the selected run configuration reports `supportsDynamicLaunchOverrides=true` in `get_run_configurations`. Missing/null or empty string keeps the existing value; whitespace-only string clears it.")
        workingDirectory: String? = null,
        @McpDescription("Optional environment variable overrides for this launch only. Pass this only when the selected run configuration reports `supportsDynamicLaunchOverrides=true` in `get_run_configurations`. Missing/null keeps existing env unchanged; when provided, values are merged over existing env.")
        envs: Map<String, String>? = null,
    ): StartDebuggerSessionResult {
        val project = currentCoroutineContext().getProject()
        // The launch helper receives the overrides unchanged, along with the project's
        // attraction-suppression callback. Its result carries the session ID used below, plus the
        // exit code, the output and an optional output file path.
        val autoStartResult = executeRunConfiguration(
            configurationName,
            filePath,
            line,
            timeout,
            false,
            programArguments,
            workingDirectory,
            envs,
            true,
            project.suppressBreakpointAttractionCallback(),
        )
        val sessionId = autoStartResult.sessionId
        // A zero or negative graceWaitMs skips the delay entirely, so the session is re-resolved
        // immediately after launch.
        if (graceWaitMs > 0) {
            delay(graceWaitMs.toDuration(DurationUnit.MILLISECONDS))
        }
        // The ID from the launch is looked up again rather than reused as a live object, because
        // the session may have ended during the grace wait. A null lookup is reported as STOPPED,
        // with the launch ID doubling as the name since no session object is left to read one
        // from.
        val session = project.resolveSessionOrNull(sessionId)
        if (session == null) {
            return StartDebuggerSessionResult(
                sessionId = sessionId,
                name = sessionId,
                status = SessionState.STOPPED,
                runConfigurationName = configurationName,
                exitCode = autoStartResult.exitCode,
                output = autoStartResult.output,
                fullOutputPath = autoStartResult.outputPath?.toString(),
            )
        }
        // Applied to the live session before the result is built. control_session and run_to_line
        // make the same call on every invocation, so each entry point that can move execution goes
        // through it.
        session.suppressBreakpointAttraction()
        // The run configuration name prefers the one attached to the session's execution
        // environment and falls back to the requested configurationName, which is null in
        // file+line mode.
        return StartDebuggerSessionResult(
            sessionId = session.sessionId,
            name = session.sessionName,
            status = sessionState(session),
            runConfigurationName = session.executionEnvironment?.runnerAndConfigurationSettings?.name ?: configurationName,
            breakpointsMuted = session.areBreakpointsMuted(),
            exitCode = autoStartResult.exitCode,
            output = autoStartResult.output,
            fullOutputPath = autoStartResult.outputPath?.toString(),
        )
    }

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
     * Performs one execution action on a resolved session, then attaches common extras to the
     * result: the session-wide mute flag, drained breakpoint errors, tracepoint output for
     * DRAIN_EVENTS, and a top-frame snapshot whenever the action ended in a paused state.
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
        timeout: Int = DEFAULT_CONTROL_TIMEOUT,
        @McpDescription(
            "Maximum number of latest events to drain per event list. " +
                "For DRAIN_EVENTS this limit is applied independently to breakpointErrorsTail and tracepointOutputsTail. Default: 100."
        )
        eventsLimit: Int = DEFAULT_EVENTS_LIMIT,
        @McpDescription("Compatibility flag. Returned events are always removed from internal buffers, regardless of this value.")
        clearEventsAfterRead: Boolean = true
    ): ControlResult {
        // The limit is validated before any session lookup, so a bad value fails even when no
        // session exists. Zero is accepted and results in empty event tails.
        if (eventsLimit < 0) {
            mcpFail("eventsLimit cannot be negative.")
        }

        val project = currentCoroutineContext().getProject()
        // A failed lookup ends the call here, before attraction suppression or any action is
        // applied.
        val session = resolveSession(project, sessionId)
        session.suppressBreakpointAttraction()

        // Each branch yields a ControlResult that is later copied with the extra fields. Only
        // STEP_*, RESUME and PAUSE check the state first, while STOP and WAIT_FOR_PAUSE are passed
        // straight to their helpers with the timeout.
        val baseResult = when (action) {
            SessionAction.STEP_INTO, SessionAction.STEP_OVER, SessionAction.STEP_OUT -> {
                session.requireSuspended()
                session.performStep(action, timeout)
            }

            SessionAction.RESUME -> {
                session.requireSuspended()
                session.performResume(timeout)
            }

            SessionAction.PAUSE -> {
                // Uses the same suspended-or-paused test as sessionState, so PAUSE fails exactly
                // when the session would already be reported as PAUSED.
                if (session.isSuspended || session.isPaused) {
                    mcpFail("Session '${session.sessionName}' is already paused.")
                }
                session.performPause(timeout)
            }

            SessionAction.STOP -> session.performStop(timeout)
            SessionAction.WAIT_FOR_PAUSE -> session.waitForPause(timeout)
            SessionAction.DRAIN_EVENTS -> {
                // No debugger command is issued here. The result only reports the current state,
                // and newPosition is filled in only when that state is PAUSED.
                val state = sessionState(session)
                ControlResult(
                    status = state,
                    newPosition = if (state == SessionState.PAUSED) {
                        toSourcePosition(session.currentPosition)
                    } else {
                        null
                    }
                )
            }
        }

        // Breakpoint errors are drained after the action has finished, so errors raised while
        // stepping or resuming appear in this same response. This draining happens for every
        // action, STOP included.
        val breakpointErrorsTail = drainBreakpointErrors(session, eventsLimit, clearEventsAfterRead)
        // Tracepoint output is drained only on DRAIN_EVENTS. For other actions it stays buffered
        // until a later DRAIN_EVENTS call, and the result field is null rather than an empty list.
        val tracepointOutputsTail = if (action == SessionAction.DRAIN_EVENTS) {
            drainTracepointOutputs(session, eventsLimit, clearEventsAfterRead)
        } else {
            null
        }

        // The branch depends on the resulting status, not on the action. A RESUME that ends paused
        // at a breakpoint and a WAIT_FOR_PAUSE that succeeds both get the depth-0 snapshot of the
        // top frame, while running and stopped results carry frameValues = null.
        return when (baseResult.status) {
            SessionState.PAUSED -> {
                // Frame snapshot is best-effort; any failure leaves frameValues empty.
                val values = runCatching {
                    val topFrame = session.getStackFrame(null)
                    renderValueTree(topFrame, depth = 0)
                }.getOrNull()
                baseResult.copy(
                    frameValues = values,
                    breakpointsMuted = session.areBreakpointsMuted(),
                    breakpointErrorsTail = breakpointErrorsTail,
                    tracepointOutputsTail = tracepointOutputsTail
                )
            }

            else -> baseResult.copy(
                frameValues = null,
                breakpointsMuted = session.areBreakpointsMuted(),
                breakpointErrorsTail = breakpointErrorsTail,
                tracepointOutputsTail = tracepointOutputsTail
            )
        }
    }

    /**
     * One collected execution stack during get_threads. frameCount is null when counting its
     * frames threw. index is its position after the active stack was moved first and serves as the
     * stable tie-breaker. isActive marks the suspend context's active stack.
     */
    private data class StackEntry(
        val stack: XExecutionStack,
        val frameCount: Int?,
        val index: Int,
        val isActive: Boolean,
    )

    @McpTool(name = "xdebug_get_threads")
    @McpDescription(
        """
        |Returns the list of threads in the debug session.
        |Use this tool to see all threads and their current status.
        |
        |Preconditions:
        |- Session must be suspended.
        |
        |Next call:
        |- Use `xdebug_get_stack` for the selected thread.
        |
        |Pagination:
        |- `offset`/`limit` are applied after collecting all stacks.
        |
        |Ordering:
        |- Active thread first.
        |- Remaining threads are sorted by descending stack depth.
        |
        |Schema fields: id, name, state, isCurrent, additionalInfo, additionalInfoTooltip, frameCount.
        |`additionalInfo`/`additionalInfoTooltip` use additional display info when available.
    """
    )
    /**
     * Lists every execution stack of the suspend context as a thread, orders the list, then pages
     * it. All stacks and their frame counts are gathered before paging, so even a small page costs
     * a full frame walk of every stack.
     */
    suspend fun get_threads(
        @McpDescription(
            "Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list before reusing an old ID. Format: uses session name as ID by default; if multiple sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, the call fails. Default: null."
        )
        sessionId: String? = null,
        @McpDescription("Page size. Default: 50, max: 200.")
        limit: Int = DEFAULT_THREADS_LIMIT,
        @McpDescription("Page offset. Default: 0.")
        offset: Int = 0,
    ): ThreadsResult {
        // An offset beyond the number of threads is accepted and yields an empty page, while the
        // total still counts all threads.
        if (offset < 0) mcpFail("Offset cannot be negative.")
        if (limit <= 0) mcpFail("Limit must be positive.")
        // Only the upper bound is clamped here; the lower bound was already enforced by the
        // positive-limit check.
        val validLimit = limit.coerceAtMost(MAX_THREADS_LIMIT)

        val session = resolveSession(currentCoroutineContext().project, sessionId)
        requireSuspended(session)
        // A session that passed the suspension check can still lack a suspend context, so the null
        // case fails with its own message.
        val suspendContext = session.suspendContext
            ?: mcpFail("No suspend context available. The session may not be properly suspended.")

        val rawStacks = computeExecutionStacksAsync(suspendContext)
        val activeStack = suspendContext.activeExecutionStack
        // Identity (===) decides whether the active stack is among the computed stacks, so a
        // separate but equal object returned by the context would not count as present.
        val activeInRaw = activeStack != null && rawStacks.any { it === activeStack }
        // Capacity reserves one extra slot for the case where the active stack is missing from the
        // computed list and is prepended anyway. The loop below skips the active stack so it is
        // not listed twice.
        val orderedStacks = ArrayList<XExecutionStack>(rawStacks.size + if (activeStack != null && !activeInRaw) 1 else 0)
        activeStack?.let { orderedStacks.add(it) }
        for (stack in rawStacks) {
            if (stack !== activeStack) {
                orderedStacks.add(stack)
            }
        }

        // Frame counts are computed for every stack, each through a full collectStackFrames call.
        // A failure for one stack is swallowed and leaves its count null, which places that entry
        // behind all counted ones in the sort.
        val entries = orderedStacks.mapIndexed { index, stack ->
            val frameCount = runCatching { countStackFrames(stack) }.getOrNull()
            StackEntry(stack, frameCount, index, stack == activeStack)
        }
        // Active stack first, then deeper stacks; unknown depths last, original order breaks ties.
        val sortedEntries = entries.sortedWith { left, right ->
            val leftCount = left.frameCount
            val rightCount = right.frameCount
            when {
                left.isActive && !right.isActive -> -1
                right.isActive && !left.isActive -> 1
                leftCount == null && rightCount != null -> 1
                rightCount == null && leftCount != null -> -1
                // Subtracting left from right sorts by descending depth. With left at 10 frames
                // and right at 25 the comparator returns 15, so right comes first; equal counts
                // fall through to the original index order.
                leftCount != null && rightCount != null && rightCount != leftCount -> rightCount - leftCount
                else -> left.index - right.index
            }
        }

        // Both id and name carry the stack's display name, which is what get_stack matches
        // threadId against. Only the active stack is labelled paused; every other stack is
        // labelled suspended.
        val allThreadInfos = sortedEntries.map { entry ->
            val stack = entry.stack
            val frameCount = entry.frameCount
            // Blank additional display text or tooltip becomes null, so the result omits it
            // instead of returning whitespace.
            val additionalInfo = stack.additionalDisplayInfo?.text?.takeIf { it.isNotBlank() }
            val additionalTooltip = stack.additionalDisplayInfo?.tooltip?.takeIf { it.isNotBlank() }
            ThreadInfo(
                id = stack.displayName,
                name = stack.displayName,
                state = if (stack == activeStack) "paused" else "suspended",
                isCurrent = stack == activeStack,
                additionalInfo = additionalInfo,
                additionalInfoTooltip = additionalTooltip,
                frameCount = frameCount
            )
        }

        // Paging happens after sorting, so a page at offset 0 starts with the active stack
        // whenever one exists. For example, 120 threads with offset 100 and limit 50 return
        // entries 100 through 119, with a total of 120.
        val page = allThreadInfos.drop(offset).take(validLimit)
        return ThreadsResult(page, offset, validLimit, allThreadInfos.size)
    }

    /**
     * Returns a paged list of stack frames from the specified debug session.
     *
     * @param sessionId Debug session ID. If null, the only active session is used.
     * @param threadId Thread ID to get stack for. If not specified, uses the current/active thread.
     * @param limit Max frames to return (must be > 0).
     * @param offset Page offset (must be >= 0). Default: 0.
     * @return The requested page of frames, the thread name and the total frame count
     */
    @McpTool(name = "xdebug_get_stack")
    @McpDescription(
        """
        |Returns the call stack for a thread in the debug session.
        |Use this tool to see the sequence of method calls that led to the current execution point.
        |
        |Preconditions:
        |- Session must be suspended.
        |
        |Behavior:
        |- `threadId` should come from `xdebug_get_threads` and matches the debugger thread display name (defaults to active thread).
        |- Includes frames even when source position is missing (file/line may be null).
        |
        |Pagination:
        |- `offset`/`limit` are applied after collecting the full stack.
        |
        |Frame fields include: index, file, line, isCurrent, presentation.
        |`file` is reported as provided by the debugger (no path normalization).
        |
        |Next call:
        |- Use frame index from the current paused result in `xdebug_get_frame_values`, `xdebug_get_value_by_path`, or `xdebug_evaluate_expression`.
        |- Do not reuse a cached `frameIndex` after `RESUME`, `STEP_*`, `xdebug_run_to_line`, or any change in paused location.
    """
    )
    suspend fun get_stack(
        @McpDescription(
            "Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or " +
                    "`xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list " +
                    "before reusing an old ID. Format: uses session name as ID by default; if multiple " +
                    "sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session " +
                    "exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, " +
                    "the call fails. Default: null.",
        )
        sessionId: String? = null,
        @McpDescription(
            "Thread ID to get stack for. This value should come from `xdebug_get_threads` and matches the " +
                    "debugger thread display name, not an opaque numeric ID. If not specified, uses the " +
                    "current/active thread. Default: null."
        )
        threadId: String? = null,
        @McpDescription("Max frames to return. Default: 200.")
        limit: Int = DEFAULT_STACK_LIMIT,
        @McpDescription("Page offset. Default: 0.")
        offset: Int = 0,
    ): StackResult {
        if (offset < 0) mcpFail("Offset cannot be negative.")
        if (limit <= 0) mcpFail("Limit must be positive.")
        val project = currentCoroutineContext().getProject()
        val session = project.resolveSession(sessionId)
        session.requireSuspended()

        val suspendContext = session.suspendContext ?: mcpFail("No suspend context available.")
        // A blank threadId is treated the same as null, so the active stack is used instead of
        // failing a name lookup.
        val normalizedThreadId = threadId?.takeIf { it.isNotBlank() }
        val stack = if (normalizedThreadId != null) {
            val stacks = suspendContext.computeExecutionStacksAsync()
            // Matches on display name, and if several stacks share a name, the first in computed
            // order is used. A miss lists the available names so the caller can retry with a valid
            // one.
            stacks.find { it.displayName == normalizedThreadId }
                ?: mcpFail("Thread '$normalizedThreadId' not found. Available threads: ${stacks.map { it.displayName }}")
        } else {
            suspendContext.activeExecutionStack ?: mcpFail("No active execution stack available.")
        }

        // The full frame list is collected before paging, so the reported total is the true stack
        // depth regardless of offset and limit.
        val allFrames = collectStackFrames(stack)
        val frames = allFrames.drop(offset).take(limit)
        // Indexes are absolute: on a page starting at offset 40, the first frame is reported as
        // index 40. isCurrent is true only for index 0, which appears only on a page that starts
        // at offset zero.
        val frameInfos = frames.mapIndexed { index, frame ->
            val actualIndex = offset + index
            val position = frame.sourcePosition
            val presentation = frame.getFramePresentation()

            FrameInfo(
                presentation = presentation,
                index = actualIndex,
                file = position?.file?.url,
                line = position?.line?.plus(1),
                isCurrent = actualIndex == 0,
            )
        }

        // The total is the full collected frame count, including a prepended top frame, and the
        // thread name is the selected stack's display name.
        return StackResult(frameInfos, stack.displayName, allFrames.size)
    }

    /**
     * Returns the stack frame values of the current debug session as a tree structure.
     *
     * @param sessionId Debug session ID. If null, the only active session is used.
     * @param frameIndex Frame index (0 = top frame). If null, uses the top frame.
     * @param depth Expansion depth for nested objects (>= 0). 0 = only frame variables, 1 = +1 level, etc.
     * @return String representation of the value tree
     */
    @McpTool(name = "xdebug_get_frame_values")
    @McpDescription(
        """
        |Returns the values visible in the specified stack frame as a tree structure.
        |Use this tool to inspect local variables, parameters, and fields or other values available at a specific point in the call stack.
        |
        |Preconditions:
        |- Session must be suspended.
        |- Frame index should come from the current paused `xdebug_get_stack` result (0 = top frame).
        |
        |Format:
        |- Nodes that have children are marked with `+`.
        |
        |Next call:
        |- Use `xdebug_get_value_by_path` to drill into nested fields.
        |- Use `xdebug_evaluate_expression` for computed checks in the same frame.
        |- Do not reuse a cached `frameIndex` after `RESUME`, `STEP_*`, `xdebug_run_to_line`, or any change in paused location.
    """
    )
    suspend fun get_frame_values(
        @McpDescription(
            "Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or " +
                    "`xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list " +
                    "before reusing an old ID. Format: uses session name as ID by default; if multiple " +
                    "sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session " +
                    "exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, " +
                    "the call fails. Default: null."
        )
        sessionId: String?,
        @McpDescription(
            "Stack frame index as integer (0 = top frame). Obtain this from the current paused " +
                    "`xdebug_get_stack` result; do not reuse a cached frame index after `RESUME`, `STEP_*`, " +
                    "`xdebug_run_to_line`, or any change in paused location. If null, uses the top frame. Default: null."
        )
        frameIndex: Int?,
        @McpDescription(
            "Maximum depth for expanding nested objects (0 = no children (only frame variables), " +
                    "1 = variables with first level children, 2 = two levels of children, etc.). Default: 0."
        )
        depth: Int,
    ): String {
        // Depth is checked before any session lookup. Zero renders only the frame's own variables,
        // and each higher value adds one level of children.
        if (depth < 0) mcpFail("Depth cannot be negative.")
        val project = currentCoroutineContext().getProject()
        val session = project.resolveSession(sessionId)
        session.requireSuspended()
        // frameIndex is passed through unchanged, null included, so selecting and validating the
        // frame is left to getStackFrame.
        val frame = session.getStackFrame(frameIndex)

        // The frame is the root container here, so its visible variables form the first level of
        // the tree.
        return frame.renderValueTree(depth)
    }

    @McpTool(name = "xdebug_get_value_by_path")
    @McpDescription(
        description = """
        |Gets the value of a nested object by following a path of property names.
        |Use this tool to drill down into complex objects and inspect their nested properties.
        |
        |Preconditions:
        |- Session must be suspended.
        |- Path must be non-empty and refer to names visible in the selected frame/object.
        |
        |The result is returned as:
        |- depth == 0: just the presentation of the value at the specified path
        |- depth > 0: the presentation of the value plus a pseudo-graphics tree of its children up to the requested depth
        |
        |Example: To get the value of obj.field.subField, use path = ["obj", "field", "subField"].
        |For array/list indexers, pass the index token as a regular path element (child name), e.g.
        |items[0].name -> path = ["items", "[0]", "name"].
        |Use exact child names from the current paused `xdebug_get_frame_values` / previous `xdebug_get_value_by_path` output
        |because index node names may differ by language/debugger (for example, "[0]" vs "0").
        |Refresh `path` tokens after `RESUME`, `STEP_*`, `xdebug_run_to_line`, or any other change in paused location.
        |
        |Next call:
        |- Use another `xdebug_get_value_by_path` call to continue drilling deeper.
        |- Use `xdebug_evaluate_expression` when direct name-path navigation is insufficient.
    """
    )
    suspend fun get_value_by_path(
        @McpDescription(
            description = "Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list before reusing an old ID. Format: uses session name as ID by default; if multiple sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, the call fails. Default: null."
        )
        sessionId: String? = null,
        @McpDescription(
            description = "Stack frame index as integer (0 = top frame). Obtain this from the current paused `xdebug_get_stack` result; do not reuse a cached frame index after `RESUME`, `STEP_*`, `xdebug_run_to_line`, or any change in paused location. If null, uses the top frame. Default: null."
        )
        frameIndex: Int? = null,
        @McpDescription(
            description = "List of child names to navigate through, e.g. ['myObject', 'field', 'subField'] or ['items', '[0]', 'name']. Use exact node names from the current paused `xdebug_get_frame_values` / `xdebug_get_value_by_path` output and refresh stale path tokens after the paused location changes."
        )
        path: List<String>,
        @McpDescription(
            description = "Maximum depth for expanding children of the resolved value (0 = value only, 1 = immediate children, 2 = children + grandchildren, etc.). Default: 0."
        )
        depth: Int = 0
    ): String {
        // An empty path fails up front, because the walk below would otherwise leave the frame
        // itself as the result, and a frame is not a value.
        if (path.isEmpty()) {
            mcpFail("Path cannot be empty. Provide at least one property name.")
        }
        if (depth < 0) {
            mcpFail("Depth cannot be negative.")
        }

        val project = currentCoroutineContext().getProject()
        val session = resolveSession(project, sessionId)
        requireSuspended(session)

        val frame = session.getStackFrame(frameIndex)

        // Walks the path one name at a time starting from the frame, with each level replacing
        // currentContainer by the matching child. For example, ['items', '[0]', 'name'] goes frame
        // → items → [0] → name, listing children three times.
        var currentContainer: XValueContainer = frame
        for ((pathIndex, propertyName) in path.withIndex()) {
            // Value nodes get their presentation computed before their children
            if (currentContainer is XValue) {
                currentContainer.computePresentationAsync()
            }

            // Children are requested fresh at every level, so the walk reflects the current paused
            // state rather than any earlier listing.
            val children = currentContainer.computeChildrenAsync()
            val child = children.findChildByName(propertyName)

            // A miss reports the zero-based level and the names that were available there. For
            // example, ['obj', 'fild'] failing on its second name reports level 1 together with
            // obj's child names.
            if (child == null) {
                val availableProperties = children.getChildNames()
                mcpFail("Property '$propertyName' not found at path level $pathIndex. Available properties: $availableProperties")
            }

            // Get the child value for the next iteration
            currentContainer = child
        }

        // Now currentContainer should be an XValue
        val resolvedValue = currentContainer as? XValue
            ?: mcpFail("Resolved container at path '${path.joinToString(".")}' is not a value.")

        // Use the last element in the path as the name
        val valueName = path.last()
        // The value is named after the last path segment only, so ['obj', 'field'] renders under
        // the name field.
        val rendered: RenderedValue = renderNameAndPresentation(valueName, resolvedValue)

        // Only compute children once, and only if needed
        val prefetchedChildren = when {
            // Children are fetched only when depth is positive and the presentation reports
            // children. Otherwise renderValueWithTree receives null and renders the value alone.
            depth <= 0 || !rendered.presentation.hasChildren -> null
            else -> resolvedValue.computeChildrenAsync()
        }

        return renderValueWithTree(rendered, resolvedValue, depth, prefetchedChildren)
    }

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
        if (depth < 0) {
            mcpFail("Depth cannot be negative.")
        }

        val project = currentCoroutineContext().getProject()
        val session = project.resolveSession(sessionId)
        session.requireSuspended()

        val frame = session.getStackFrame(frameIndex)
        // A frame without an evaluator fails the call; whether one exists depends on the frame's
        // debugger backend.
        val evaluator = frame.evaluator
            ?: mcpFail("Evaluation not supported in the current context.")

        // Bridges the evaluator's callback API into a suspend call. A result resumes with the
        // value, while an error message resumes with an IllegalStateException that is rethrown at
        // this point and ends the tool call. The null third argument passes no source position to
        // the evaluator.
        val result = suspendCancellableCoroutine<XValue> { cont ->
            evaluator.evaluate(expression, object : XDebuggerEvaluator.XEvaluationCallback {
                override fun evaluated(result: XValue) {
                    cont.resume(result)
                }

                override fun errorOccurred(errorMessage: String) {
                    cont.resumeWithException(IllegalStateException(errorMessage))
                }
            }, null)
        }

        // The raw expression text serves as the name of the rendered node.
        val rendered = renderNameAndPresentation(expression, result)
        // Uses the same gating as get_value_by_path: a depth of zero or a result without children
        // skips the children request.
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
        // Takes a list snapshot of the manager's sessions, and every session in it is reported
        // with its computed state.
        val sessions = debuggerManager.debugSessions.toList()
        val currentSession = debuggerManager.currentSession

        // configuration falls back from the execution environment's run profile to the session's
        // own run profile, and finally to the session name. currentPosition is filled only for
        // paused sessions, and activeSessionId is null when the manager has no current session.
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

    @McpTool(name = "xdebug_set_breakpoint")
    @McpDescription(
        description = """
        |Creates or updates a breakpoint or a logpoint (a non-suspending "Evaluate and log" breakpoint).
        |Use this tool to set line breakpoints, set logpoints via `logExpression`, update existing breakpoints by ID, and control tracepoint/logging behavior.
        |
        |Logpoints are the preferred, low-disturbance probe, and providing a `logExpression` is the most important input:
        |set `logExpression` together with `suspendPolicy=NONE` to evaluate an expression and log its result every time the line
        |is reached WITHOUT stopping execution — the primary way to capture runtime values, branch/reachability evidence, counts,
        |and identifiers. Read the logged output via `xdebug_control_session(action=DRAIN_EVENTS).tracepointOutputsTail`.
        |
        |Targeting modes:
        |- By location: provide `filePath` + `line`, and omit `breakpointId` (or pass null). Do not use placeholder strings such as `""`, `"/"`, or `"__omit__"`.
        |- By ID: provide an existing opaque canonical `breakpointId` returned by `xdebug_set_breakpoint` or `xdebug_list_breakpoints` (optional `filePath`/`line` can relocate line breakpoints).
        |- Breakpoint mute-only: provide only `sessionId` and `breakpointsMuted`.
        |  Do not combine `breakpointsMuted` with breakpoint target or settings parameters.
        |
        |Validation:
        |- In location mode, both `filePath` and `line` are required.
        |- In ID mode, breakpoint must exist and be uniquely identified by `breakpointId`.
        |- In location mode, `filePath` is relative to the project root, `line` is 1-based, and the target location must be executable.
        |- In breakpoint mute-only mode, a debugger session must be resolved from `sessionId` or the single active session.
        |
        |Event reporting:
        |- Invalid `condition` expressions are reported asynchronously via `xdebug_control_session(...).breakpointErrorsTail`.
        |- Tracepoint output from breakpoints with `isLogMessage` and/or `isLogStack` is drained via `xdebug_control_session(action=DRAIN_EVENTS).tracepointOutputsTail`.
        |- Breakpoint-error and tracepoint-output reporting is currently supported only by JVM-based debuggers (Java, Kotlin, etc.).
        |- A successful `xdebug_set_breakpoint` response does not guarantee that `condition` or tracepoint expressions are valid; check later `breakpointErrorsTail` before relying on them.
        |- Successful line-breakpoint responses also include `lineText`, a truncated excerpt of the actual source line where the breakpoint now resides. Inspect it to confirm placement before resuming.
        |
        |Apply semantics:
        |- Provided fields are applied as the resulting state for the target breakpoint.
        |- `condition=null` clears existing condition.
        |- `logExpression` sets the Evaluate-and-log expression that is evaluated and logged when the breakpoint is hit; `logExpression=null` clears it. Combine with `suspendPolicy=NONE` for a non-suspending logpoint (the preferred way to capture values). Keep it side-effect-free; evaluation errors surface in `breakpointErrorsTail`.
        |- `isLogMessage=true` logs breakpoint hit position.
        |- `isLogStack=true` logs current stack trace.
        |- If both flags are true, both position and stack are logged.
        |- With `isLogMessage`/`isLogStack` + `suspendPolicy=NONE`, the breakpoint behaves as a tracepoint.
        |- In ID mode, if `filePath`/`line` are provided for a line breakpoint, it is relocated (recreated) at the new location.
        |- In ID mode, for non-line breakpoints, `filePath`/`line` are ignored and reported in `message`.
        |- `breakpointsMuted` is a session-wide debugger flag; use it in a dedicated call with only `sessionId` and `breakpointsMuted`.
        |  It does not change the per-breakpoint `enabled` value.
        |- Any successful operation marks breakpoint as `agent` ownership (`mcpBreakpointMarker`).
        |
        |Next call:
        |- Use returned `lineText` and/or `xdebug_list_breakpoints` to verify placement.
        |- Start/continue execution via `xdebug_start_debugger_session` or `xdebug_control_session(action=RESUME)`.
    """
    )
    suspend fun set_breakpoint(
        @McpDescription(description = "Canonical breakpoint ID returned by `xdebug_set_breakpoint` or `xdebug_list_breakpoints`. If provided, the tool runs in ID mode. Omit this or pass null in location mode; do not use placeholder strings such as empty string or fake path-like values. Default: null.")
        breakpointId: String? = null,
        @McpDescription(description = "Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list before reusing an old ID. Format: uses session name as ID by default; if multiple sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, the call fails. Default: null. Use with `breakpointsMuted` in a dedicated mute-only call; do not combine that call with breakpoint target or settings parameters.")
        sessionId: String? = null,
        @McpDescription(description = "Path to the file. Supports project-relative paths, paths with '..', absolute paths, archive entries like '/path/lib.jar!/pkg/Foo.class', and URLs such as 'file://', 'jar://', and 'jrt://'. Any path returned from the other tools can be passed as is (e.g. paths from 'search_*' tools). Required only in location mode. Optional in ID mode to relocate line breakpoints.")
        filePath: String? = null,
        @McpDescription(description = "1-based line number. Required only in location mode. Optional in ID mode to relocate line breakpoints.")
        line: Int? = null,
        @McpDescription(description = "Optional condition expression - breakpoint will only trigger when this evaluates to true. Validation errors are reported asynchronously via xdebug_control_session(...).breakpointErrorsTail (JVM-based debuggers only). Default: null.")
        condition: String? = null,
        @McpDescription(description = "The Evaluate-and-log expression. When set, its result is logged each time the breakpoint is hit, read via xdebug_control_session(action=DRAIN_EVENTS).tracepointOutputsTail. Combine with suspendPolicy=NONE to make a non-suspending logpoint - the preferred, most important way to capture runtime values without freezing threads. Keep it side-effect-free (no mutation, I/O, or iterator/stream advancement). logExpression=null clears it. Default: null.")
        logExpression: String? = null,
        @McpDescription(description = "Whether to log breakpoint hit position (source location) when breakpoint is reached. In JVM-based debuggers output is available via xdebug_control_session(action=DRAIN_EVENTS).tracepointOutputsTail. Default: false.")
        isLogMessage: Boolean = false,
        @McpDescription(description = "Whether to log stack trace when breakpoint is reached. In JVM-based debuggers output is available via xdebug_control_session(action=DRAIN_EVENTS).tracepointOutputsTail. Default: false.")
        isLogStack: Boolean = false,
        @McpDescription(description = "Temporary breakpoint (removed after first hit). Default: false.")
        temporary: Boolean = false,
        @McpDescription(description = "Suspend policy: ALL, THREAD, NONE. Default: ALL.")
        suspendPolicy: BreakpointSuspendPolicy = BreakpointSuspendPolicy.ALL,
        @McpDescription(description = "Whether breakpoint is enabled. Default: true.")
        enabled: Boolean = true,
        @McpDescription(description = "Session-wide breakpoint mute flag. When provided, call this tool with only `sessionId` plus `breakpointsMuted`; do not pass breakpointId, filePath, line, condition, logging, suspend, temporary, or enabled parameters. Default: null.")
        breakpointsMuted: Boolean? = null,
    ): SetBreakpointResult {
        // Dispatches between three modes in order: mute-only when breakpointsMuted is non-null, ID
        // mode when breakpointId is non-null, and location mode otherwise. The ID and location
        // modes converge on a single settings step and result.
        val project = currentCoroutineContext().project
        val debuggerManager = XDebuggerManager.getInstance(project)
        val breakpointManager = debuggerManager.breakpointManager

        // Mute-only mode: only toggles the session-wide flag.
        if (breakpointsMuted != null) {
            // Mute-only mode needs a resolved session and returns before any breakpoint parameter
            // is read, so breakpointId, filePath or settings passed alongside breakpointsMuted
            // have no effect. The flag itself is written on the EDT.
            val session = resolveSession(project, sessionId)
            withContext(Dispatchers.EDT) {
                session.setBreakpointMuted(breakpointsMuted)
            }
            return SetBreakpointResult(
                breakpointId = null,
                previousBreakpointId = null,
                added = null,
                totalBreakpoints = breakpointManager.allBreakpoints.size,
                lineText = null,
                breakpointsMuted = session.areBreakpointsMuted(),
                message = null
            )
        }

        // This session is used only to report the mute flag in the result. An explicit sessionId
        // must resolve or the call fails. Without one, a session is used only if exactly one
        // exists; otherwise the result reports false.
        val sessionForMute = sessionId?.let { resolveSession(project, it) } ?: debuggerManager.debugSessions.singleOrNull()
        val messages = mutableListOf<String>()
        var previousBreakpointId: String? = null

        val target: XBreakpoint<*> = if (breakpointId != null) {
            // An empty or whitespace-only ID is rejected rather than falling back to location
            // mode.
            if (breakpointId.isBlank()) {
                mcpFail("breakpointId cannot be blank.")
            }

            // Matches on canonical ID across all breakpoints. Zero matches and more than one match
            // both fail, so the update below always touches exactly one breakpoint.
            val matches = breakpointManager.allBreakpoints.filter { canonicalBreakpointId(it) == breakpointId }
            if (matches.isEmpty()) {
                mcpFail("Breakpoint '$breakpointId' not found.")
            }
            if (matches.size > 1) {
                mcpFail("Breakpoint '$breakpointId' is ambiguous (${matches.size} matches).")
            }

            val existing = matches.single()
            // The ID is captured before any relocation, so the result can report it when
            // recreating the breakpoint produces a different ID.
            previousBreakpointId = canonicalBreakpointId(existing)
            var result: XBreakpoint<*> = existing

            // Relocation is attempted when either filePath or line is present; whichever is
            // missing is taken from the existing breakpoint.
            if (filePath != null || line != null) {
                val lineBreakpoint = existing as? XLineBreakpoint<*>
                if (lineBreakpoint == null) {
                    messages.add("Ignored filePath/line relocation for non-line breakpoint.")
                } else {
                    val targetFile = resolveTargetFile(project, filePath, lineBreakpoint.fileUrl)
                    val targetLine1 = line ?: (lineBreakpoint.line + 1)
                    if (targetLine1 <= 0) {
                        mcpFail("Line number must be positive.")
                    }
                    val targetLine0 = targetLine1 - 1
                    // Checked before anything is created or removed, so a non-executable target
                    // leaves the original breakpoint untouched.
                    ensureExecutableLine(project, targetFile, targetLine0, filePath ?: lineBreakpoint.fileUrl, targetLine1)

                    // Recreation happens only when the file URL or line actually differs. The new
                    // breakpoint is added first and the old one removed afterward. Only the
                    // temporary flag carries over, since every other setting is written again by
                    // applyBreakpointSettings below.
                    if (lineBreakpoint.fileUrl != targetFile.url || lineBreakpoint.line != targetLine0) {
                        val recreated = recreateLineBreakpoint(
                            breakpointManager = breakpointManager,
                            project = project,
                            existing = lineBreakpoint,
                            targetFile = targetFile,
                            targetLine0 = targetLine0
                        )
                        breakpointManager.removeBreakpoint(lineBreakpoint)
                        result = recreated
                        messages.add("Relocated line breakpoint to new file/line.")
                    }
                }
            }

            result
        } else {
            // Location mode needs both values. ID mode and location mode are told apart only by
            // whether breakpointId is null.
            if (filePath == null || line == null) {
                mcpFail("Provide filePath+line in location mode, or breakpointId in ID mode.")
            }

            if (line <= 0) {
                mcpFail("Line number must be positive.")
            }

            // Project-relative, absolute, archive-entry and VFS-URL inputs are all accepted
            // through resolveProjectFile. The executability check runs before any
            // existing-breakpoint lookup or creation.
            val virtualFile = resolveProjectFile(project, filePath)
            val targetLine0 = line - 1
            ensureExecutableLine(project, virtualFile, targetLine0, filePath, line)

            // Reuses the first line breakpoint already at this file URL and 0-based line, whatever
            // its type or owner. A user's breakpoint there is therefore updated, and through the
            // marker below it becomes agent-owned instead of being duplicated.
            val existingAtLocation = breakpointManager.allBreakpoints
                .filterIsInstance<XLineBreakpoint<*>>()
                .firstOrNull { it.fileUrl == virtualFile.url && it.line == targetLine0 }

            existingAtLocation?.also {
                messages.add("Updated existing breakpoint.")
            } ?: run {
                // The breakpoint-type lookup and the creation run inside a read action. A file
                // type without a line breakpoint type fails the call with nothing created.
                val created = readAction {
                    val type = findLineBreakpointType(project, virtualFile, targetLine0)
                        ?: mcpFail("Line breakpoints are not supported for this file type.")
                    breakpointManager.addLineBreakpoint(
                        type,
                        virtualFile.url,
                        targetLine0,
                        type.createBreakpointProperties(virtualFile, targetLine0)
                    )
                }
                messages.add("Breakpoint created.")
                created
            }
        }

        // Every setting is written from this call's parameters, whether or not they were passed.
        // In ID mode, an omitted condition or logExpression therefore clears the existing one, and
        // omitted flags revert to their defaults, such as enabled=true and suspendPolicy ALL.
        applyBreakpointSettings(
            breakpoint = target,
            condition = condition,
            isLogMessage = isLogMessage,
            isLogStack = isLogStack,
            temporary = temporary,
            suspendPolicy = suspendPolicy,
            enabled = enabled,
            logExpression = logExpression,
            messages = messages,
        )
        // The marker is set after the settings are applied. From then on breakpointOwner reports
        // AGENT for this breakpoint, which is what remove_breakpoint's default owner filter
        // selects.
        target.putUserData(mcpBreakpointMarker, McpBreakpointMarker())

        val added = buildBreakpointInfo(target)
        // previousBreakpointId is returned only when it differs from the final ID. A plain update
        // in ID mode reports null, and a relocation that changed the ID reports the old one.
        val previousIdForResult = previousBreakpointId?.takeIf { it != added.id }
        // The line text is read from the file's VFS contents at the breakpoint's final location,
        // so it also confirms placement after a relocation.
        val lineText = buildBreakpointLineText(target)

        // Messages collected along the way are joined with spaces, and an empty collection becomes
        // a null message. The mute flag falls back to false when no session was selected.
        return SetBreakpointResult(
            breakpointId = added.id,
            previousBreakpointId = previousIdForResult,
            added = added,
            totalBreakpoints = breakpointManager.allBreakpoints.size,
            lineText = lineText,
            breakpointsMuted = sessionForMute?.areBreakpointsMuted() ?: false,
            message = messages.joinToString(" ").ifBlank { null }
        )
    }

    @McpTool(name = "xdebug_remove_breakpoint")
    @McpDescription("""
        |Removes breakpoints filtered by owner and optional selectors.
        |Use this tool to remove previously set breakpoints.
        |
        |Behavior:
        |- `owner` defaults to `agent`.
        |- If only `owner` is provided, removes all breakpoints of that owner.
        |- If `breakpointId` is provided, removes matching breakpoint(s) for the selected owner.
        |- If `filePath`+`line` are provided, removes matching line breakpoint(s) for the selected owner.
        |- If multiple selectors are provided, all of them are combined (logical AND).
        |- Idempotent: removing a non-existing breakpoint returns removed=false.
        |- To remove all breakpoints regardless of owner, call twice: once with `owner=user`, once with `owner=agent`.
        |
        |Next call:
        |- Use `xdebug_list_breakpoints` to verify the remaining set.
    """)
    suspend fun remove_breakpoint(
        @McpDescription("Canonical breakpoint ID returned by `xdebug_set_breakpoint` or `xdebug_list_breakpoints`.")
        breakpointId: String? = null,
        @McpDescription("Optional input: Path to the file. Supports project-relative paths, paths with '..', absolute paths, archive entries like '/path/lib.jar!/pkg/Foo.class', and URLs such as 'file://', 'jar://', and 'jrt://'. Any path returned from the other tools can be passed as is (e.g. paths from 'search_*' tools).")
        filePath: String? = null,
        @McpDescription("Optional input: line number (1-based) of the breakpoint to remove.")
        line: Int? = null,
        @McpDescription("Breakpoint owner filter. Default: agent.")
        owner: BreakpointOwner = BreakpointOwner.AGENT
    ): RemoveBreakpointResult {
        val project = currentCoroutineContext().getProject()
        val breakpointManager = XDebuggerManager.getInstance(project).breakpointManager
        // A snapshot taken before removal. Matching runs over this copy, and the no-match result
        // reports its size as the total.
        val allBreakpoints = breakpointManager.allBreakpoints.toList()

        if (breakpointId != null && breakpointId.isBlank()) {
            mcpFail("breakpointId cannot be blank.")
        }
        // Fails when exactly one of filePath and line is given; passing both or neither is
        // accepted.
        if ((filePath == null) != (line == null)) {
            mcpFail("Provide both filePath and line together.")
        }
        // Runs only after the pairing check, so a lone non-positive line reports the pairing error
        // instead of this one.
        if (line != null && line <= 0) {
            mcpFail("Line number must be positive.")
        }

        // Breakpoint lines are 0-based, the tool input is 1-based
        val locationFilter = if (filePath != null && line != null) {
            // The file is resolved only when a location filter is requested, and an unresolvable
            // path fails the call rather than matching nothing.
            val vf = resolveProjectFile(project, filePath)
            vf.url to (line - 1)
        } else {
            null
        }

        // The owner filter always applies, while the ID and location filters let everything
        // through when their inputs are null, so the selectors combine as a logical AND. With only
        // owner=agent, every marked breakpoint is selected.
        val breakpointsToRemove = allBreakpoints.asSequence()
            .filter { breakpoint -> breakpoint.removeBreakpointOwnerMatches(owner) }
            .filter { breakpoint -> breakpoint.removeBreakpointIdMatches(breakpointId) }
            .filter { breakpoint -> breakpoint.removeBreakpointLocationMatches(locationFilter) }
            .toList()

        // Finding no match is not an error: the result has removed=false and a message naming the
        // owner filter in lowercase.
        if (breakpointsToRemove.isEmpty()) {
            return RemoveBreakpointResult(
                removed = false,
                removedCount = 0,
                breakpointId = breakpointId,
                totalBreakpoints = allBreakpoints.size,
                message = "No matching breakpoint found for owner=${owner.name.lowercase()}."
            )
        }

        // Breakpoints are removed one at a time after all matches were collected, so removing one
        // cannot change which others were selected.
        breakpointsToRemove.forEach { breakpoint ->
            breakpointManager.removeBreakpoint(breakpoint)
        }

        // The total is re-read from the manager after removal, so it reflects the breakpoints that
        // remain.
        return RemoveBreakpointResult(
            removed = true,
            removedCount = breakpointsToRemove.size,
            breakpointId = breakpointId,
            totalBreakpoints = breakpointManager.allBreakpoints.size,
            message = "Removed ${breakpointsToRemove.size} breakpoint(s)."
        )
    }

    @McpTool(name = "xdebug_list_breakpoints")
    @McpDescription("""
        |Lists all breakpoints in the project or in a specific file.
        |Use this tool to see all currently set breakpoints and their properties.
        |
        |Tip: Call this before RESUME to confirm there is at least one enabled breakpoint that is expected to be hit next.
        |
        |Behavior:
        |- If `filePath` is provided, returns only breakpoints in that file.
        |- Returns rich attributes for each breakpoint (id, type, file, line, enabled, owner, condition, isLogMessage, isLogStack, temporary, suspendPolicy, hitCount).
        |- `breakpointsMuted` reports the session-wide debugger mute flag when a session is resolved; it does not change per-breakpoint `enabled` values.
        |
        |Next call:
        |- If no suitable breakpoint exists, call `xdebug_set_breakpoint`.
        |- Then continue execution with `xdebug_control_session(action=RESUME)` and `xdebug_control_session(action=WAIT_FOR_PAUSE)`.
    """)
    suspend fun list_breakpoints(
        @McpDescription("Optional file path to filter breakpoints. Path to the file. Supports project-relative paths, paths with '..', absolute paths, archive entries like '/path/lib.jar!/pkg/Foo.class', and URLs such as 'file://', 'jar://', and 'jrt://'. Any path returned from the other tools can be passed as is (e.g. paths from 'search_*' tools). If not specified, returns all breakpoints. Default: null.")
        filePath: String? = null,
        @McpDescription("Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list before reusing an old ID. Format: uses session name as ID by default; if multiple sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, the call fails. Default: null. Optional; when omitted, `breakpointsMuted` is returned only if exactly one active session exists.")
        sessionId: String? = null
    ): BreakpointsResult {
        val project = currentCoroutineContext().getProject()
        val debuggerManager = XDebuggerManager.getInstance(project)
        val breakpointManager = debuggerManager.breakpointManager
        // An explicit sessionId must resolve or the call fails. Without one, the flag is read only
        // when exactly one session exists, and a null here is reported as false in the result.
        val breakpointsMuted = if (sessionId != null) {
            resolveSession(project, sessionId).areBreakpointsMuted()
        } else {
            debuggerManager.debugSessions.singleOrNull()?.areBreakpointsMuted()
        }

        // If filePath specified, find the VirtualFile and get its URL for matching
        val filterFileUrl = filePath?.let { p -> resolveProjectFile(project, p).url }

        val allBreakpoints = breakpointManager.allBreakpoints
        // With a file filter, non-line breakpoints are excluded because they carry no file URL;
        // without a filter every breakpoint is listed. enabledCount counts only the filtered
        // entries.
        val filteredBreakpoints = allBreakpoints.asSequence()
            .filter { breakpoint -> breakpoint.listBreakpointFileMatches(filterFileUrl) }
            .map { breakpoint -> breakpoint.listBreakpointInfo() }
            .toList()

        return BreakpointsResult(
            breakpoints = filteredBreakpoints,
            totalCount = filteredBreakpoints.size,
            enabledCount = filteredBreakpoints.count { breakpoint -> breakpoint.enabled },
            breakpointsMuted = breakpointsMuted == true
        )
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
        // The line is validated before any session lookup.
        if (line <= 0) {
            mcpFail("Line number must be positive.")
        }

        val project = currentCoroutineContext().project
        val session = project.resolveSession(sessionId)
        session.requireSuspended()
        session.suppressBreakpointAttraction()
        val file = resolveProjectFile(project, filePath)
        val lineIndex = line - 1
        // The target position uses the 0-based line. A null position fails the call before any
        // listener is attached or execution is resumed.
        val position = XDebuggerUtil.getInstance().createPosition(file, lineIndex)
            ?: mcpFail("Cannot create run-to-line position for $filePath:$line.")

        // Whichever of paused or stopped arrives first completes the deferred. Later events have
        // no effect, because completing an already completed deferred does nothing.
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

        // The listener is registered before execution resumes, so a pause that happens immediately
        // is not missed. The finally block removes it on every exit, including timeout, failure
        // and cancellation.
        session.addSessionListener(listener)
        try {
            // runToPosition is invoked on the EDT with false as its ignore-breakpoints argument. A
            // breakpoint hit before the target therefore ends the wait as PAUSED at that
            // breakpoint.
            withContext(Dispatchers.EDT) {
                session.runToPosition(position, false)
            }
            // The wait is bounded by the timeout. When it expires the session keeps running and
            // the result reports TIMEOUT with no position. A zero or negative timeout reports
            // TIMEOUT immediately.
            val outcome = withTimeoutOrNull(timeout.toDuration(DurationUnit.MILLISECONDS)) {
                outcomeDeferred.await()
            } ?: RunToLineOutcome.TIMEOUT

            // currentPosition is read when the result is built, so it reflects where the session
            // is paused at that moment, which is not necessarily the requested line.
            return RunToLineResult(
                sessionId = session.sessionId(),
                outcome = outcome,
                currentPosition = if (outcome == RunToLineOutcome.PAUSED) toSourcePosition(session.currentPosition) else null,
                message = if (outcome == RunToLineOutcome.TIMEOUT) {
                    "Timeout waiting for run_to_line result after ${timeout}ms."
                } else {
                    null
                },
            )
        } finally {
            session.removeSessionListener(listener)
        }
    }

    @McpTool(name = "xdebug_set_variable")
    @McpDescription(
        """
        |Mutates a variable value by path in the selected stack frame.
        |Use this tool to change state during debugging.
        |
        |Preconditions:
        |- Session must be suspended.
        |- Value must be modifiable.
        |- `path` should come from the current paused `xdebug_get_frame_values` / `xdebug_get_value_by_path` output.
        |
        |Path format is the same as in `xdebug_get_value_by_path`.
        |`newValue` must be a raw expression in the language of the current frame, and it must be assignable to the target value by the debugger/evaluator.
        |Do not pass JSON-escaped payloads or literal escape sequences such as `\\"text\\"`.
        |
        |Result:
        |- Returns oldValue/newValue/applied.
        |- Unsupported mutation returns an error with a textual message.
        |
        |Next call:
        |- Re-read value via `xdebug_get_value_by_path` or `xdebug_get_frame_values` to confirm.
    """
    )
    suspend fun set_variable(
        @McpDescription("Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list before reusing an old ID. Format: uses session name as ID by default; if multiple sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, the call fails. Default: null.")
        sessionId: String?,
        @McpDescription("Stack frame index as integer (0 = top frame). Obtain this from the current paused `xdebug_get_stack` result; do not reuse a cached frame index after `RESUME`, `STEP_*`, `xdebug_run_to_line`, or any change in paused location. If null, uses the top frame. Default: null.")
        frameIndex: Int?,
        @McpDescription("Path to target value, same format as `xdebug_get_value_by_path`. Use exact node names from the current paused `xdebug_get_frame_values` / `xdebug_get_value_by_path` output and refresh stale path tokens after the paused location changes.")
        path: List<String>,
        @McpDescription("New value expression to assign. Pass raw expression text in the language of the current frame; it must be assignable to the target value by the debugger/evaluator. Do not pass JSON-escaped payloads or literal backslash-escaped quoted text.")
        newValue: String,
    ): SetVariableResult {
        // An empty path fails up front, for the same reason as in get_value_by_path.
        if (path.isEmpty()) mcpFail("Path cannot be empty. Provide at least one property name.")
        val project = currentCoroutineContext().project
        val session = resolveSession(project, sessionId)
        requireSuspended(session)
        val frame = getStackFrame(session, frameIndex)
        // Resolves the target with the shared path walk. The old presentation is taken before
        // modification, and a missing value text is recorded as an empty string.
        val targetValue = resolveValueByPath(frame, path)
        val oldPresentation = targetValue.computePresentationAsync()
        val oldValue = oldPresentation.value ?: ""

        // Values without a modifier cannot be assigned, so the call fails before any expression is
        // built.
        val modifier = targetValue.modifier
            ?: mcpFail("Unsupported mutation: value is not modifiable.")

        // newValue is wrapped as a plain expression with no language or custom info, which leaves
        // parsing to the frame's evaluator.
        val expression = XDebuggerUtil.getInstance().createExpression(newValue, null, null, EvaluationMode.EXPRESSION)
        // Bridges the modification callback: success completes the deferred, and an error
        // completes it exceptionally with the debugger's message.
        val deferred = CompletableDeferred<Unit>()
        val callback = object : XValueModifier.XModificationCallback {
            override fun valueModified() {
                deferred.complete(Unit)
            }

            override fun errorOccurred(errorMessage: String) {
                deferred.completeExceptionally(Exception(errorMessage))
            }
        }

        // setValue is started on the EDT, but the outcome is awaited after leaving it, so the EDT
        // is not held while the debugger applies the change.
        withContext(Dispatchers.EDT) {
            modifier.setValue(expression, callback)
        }

        // Any failure reported by the modifier is turned into an 'Unsupported mutation' error
        // carrying the debugger's message.
        try {
            deferred.await()
        } catch (e: Exception) {
            mcpFail("Unsupported mutation: ${e.message}")
        }

        // Re-evaluate to get new value
        val refreshedValue = runCatching {
            // The path is walked again from the same frame object to read the value after
            // assignment. If that fails, the original target value's presentation is recomputed
            // instead.
            val refreshed = resolveValueByPath(frame, path)
            refreshed.computePresentationAsync().value
        }.getOrElse {
            targetValue.computePresentationAsync().value
        }

        // When no new presentation text is available, the requested expression text is echoed
        // back. applied is true on every path that reaches here, since failures end the call
        // earlier.
        return SetVariableResult(path, oldValue, refreshedValue ?: newValue, true)
    }

  /**
   * Stopped is tested first, so a stopped session reports STOPPED even if its suspended or paused
   * flag is still set. PAUSED covers both suspended and paused sessions.
   */
  private fun sessionState(session: XDebugSession): SessionState = when {
    session.isStopped -> SessionState.STOPPED
    session.isSuspended || session.isPaused -> SessionState.PAUSED
    else -> SessionState.RUNNING
  }

  private fun toSourcePosition(position: XSourcePosition?): SourcePosition? {
    if (position == null) {
      return null
    }
    return SourcePosition(
      filePath = position.file.url,
      line = position.line + 1,
    )
  }

  /**
   * Prepends the stack's top frame when the computed list does not already start with it (compared
   * by equality), so index 0 in get_stack is the top frame. For example, computed [f1, f2] with
   * top f0 becomes [f0, f1, f2], while computed [f0, f1] stays unchanged.
   */
  private suspend fun collectStackFrames(stack: XExecutionStack): List<XStackFrame> {
    val frames = stack.computeStackFramesAsync()
    val top = stack.topFrame
    if (top != null && frames.firstOrNull() != top) {
      return listOf(top) + frames
    }
    return frames
  }

  /**
   * Counts via the full collection, so the count includes a prepended top frame and matches
   * get_stack's total for the same stack.
   */
  private suspend fun countStackFrames(stack: XExecutionStack): Int {
    return collectStackFrames(stack).size
  }

  /**
   * One-to-one mapping from the tool's policy enum to the XDebugger SuspendPolicy.
   */
  private fun BreakpointSuspendPolicy.toSuspendPolicy(): SuspendPolicy = when (this) {
    BreakpointSuspendPolicy.ALL -> SuspendPolicy.ALL
    BreakpointSuspendPolicy.THREAD -> SuspendPolicy.THREAD
    BreakpointSuspendPolicy.NONE -> SuspendPolicy.NONE
  }

  /**
   * Backslashes become forward slashes and surrounding whitespace is trimmed before resolution. A
   * path that does not resolve fails with the original, unnormalized text.
   */
  private fun resolveProjectFile(project: Project, filePath: String): VirtualFile {
    val normalizedInput = FileUtilRt.toSystemIndependentName(filePath).trim()
    return resolvePath(project, normalizedInput) ?: mcpFail("File not found: $filePath")
  }

  private fun resolvePath(project: Project, path: String): VirtualFile? {
    val vfsUrl = when {
      // Inputs already shaped like VFS URLs are used as given.
      path.looksLikeVfsUrl() -> path
      // Archive entries are split at the first '!/'. For example, '/libs/a.jar!/pkg/Foo.class'
      // gives archive path '/libs/a.jar' and entry 'pkg/Foo.class', which are rebuilt into a jar
      // URL from the archive resolved against the project.
      path.contains("!/") -> {
        val separatorIndex = path.indexOf("!/")
        val archivePath = path.substring(0, separatorIndex)
        // Leading slashes after the separator are dropped, so 'a.jar!//pkg' and 'a.jar!/pkg' build
        // the same entry path.
        val entryPath = path.substring(separatorIndex + 2).trimStart('/')
        val archiveFile = resolveInProject(project, archivePath, false)
        VirtualFileManager.constructUrl("jar", "$archiveFile!/$entryPath")
      }
      else -> {
        // Absolute paths are used directly; any other path is resolved against the project before
        // being converted to a file URL.
        val absolutePath = Path.of(path)
        val resolvedPath = if (absolutePath.isAbsolute) absolutePath else resolveInProject(project, path)
        VfsUtilCore.pathToUrl(resolvedPath.toString())
      }
    }
    // A refreshing lookup is used, so files created on disk since the last VFS scan can still be
    // found. A null result is turned into an error by resolveProjectFile.
    return VirtualFileManager.getInstance().refreshAndFindFileByUrl(vfsUrl)
  }

  /**
   * Resolves a stored breakpoint URL through the local file system only. It tries the cached VFS
   * entry first and refreshes only on a miss, and a file that still cannot be found fails the
   * call.
   */
  private fun resolveFileByUrl(fileUrl: String): VirtualFile {
    val path = VfsUtilCore.urlToPath(fileUrl)
    return LocalFileSystem.getInstance().findFileByPath(path)
      ?: LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
      ?: mcpFail("File not found: $fileUrl")
  }

  /**
   * Same lookup as resolveFileByUrl but returning null. A missing file then makes lineText null
   * instead of failing set_breakpoint after the breakpoint has already been changed.
   */
  private fun tryResolveFileByUrl(fileUrl: String): VirtualFile? {
    val path = VfsUtilCore.urlToPath(fileUrl)
    return LocalFileSystem.getInstance().findFileByPath(path)
      ?: LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
  }

  /**
   * Resolves [filePath] in the project, or [currentFileUrl] when [filePath] is null.
   */
  private fun resolveTargetFile(
    project: Project,
    filePath: String?,
    currentFileUrl: String,
  ): VirtualFile {
    // An explicit filePath is resolved like other tool inputs. Otherwise the breakpoint's current
    // URL is resolved, so a line-only relocation stays in the same file.
    return filePath?.let { resolveProjectFile(project, it) } ?: resolveFileByUrl(currentFileUrl)
  }

  private suspend fun ensureExecutableLine(
    project: Project,
    file: VirtualFile,
    targetLine0: Int,
    filePathText: String,
    line1: Int,
  ) {
    // Asks the debugger, inside a read action, whether a line breakpoint can be placed at the
    // 0-based line. The 1-based line and the original path text are used only in the error
    // message.
    val canSet = readAction {
      XDebuggerUtil.getInstance().canPutBreakpointAt(project, file, targetLine0)
    }
    if (!canSet) {
      mcpFail("Cannot set breakpoint at $filePathText:$line1 (not an executable location).")
    }
  }

  /**
   * Recreates a line breakpoint in [targetFile] at [targetLine0], keeping the temporary flag of the [existing] breakpoint.
   * Throws if line breakpoints are not supported for the file type.
   */
  private suspend fun recreateLineBreakpoint(
    breakpointManager: XBreakpointManager,
    project: Project,
    existing: XLineBreakpoint<*>,
    targetFile: VirtualFile,
    targetLine0: Int,
  ): XLineBreakpoint<*> {
    // Creates the replacement in a read action, with properties derived for the new file and line.
    // Only isTemporary is copied from the existing breakpoint, so condition, logging and other
    // settings must be applied afterward.
    return readAction {
      val type = findLineBreakpointType(project, targetFile, targetLine0)
        ?: mcpFail("Line breakpoints are not supported for this file type.")
      breakpointManager.addLineBreakpoint(
        type,
        targetFile.url,
        targetLine0,
        type.createBreakpointProperties(targetFile, targetLine0),
        existing.isTemporary,
      )
    }
  }

  /**
   * Applies all settings from the provided parameters to [breakpoint] on EDT.
   */
  private suspend fun applyBreakpointSettings(
    breakpoint: XBreakpoint<*>,
    condition: String?,
    isLogMessage: Boolean,
    isLogStack: Boolean,
    temporary: Boolean,
    suspendPolicy: BreakpointSuspendPolicy,
    enabled: Boolean,
    logExpression: String? = null,
    messages: MutableList<String>,
  ) {
    // All fields are written on the EDT in one block, replacing the previous values rather than
    // merging with them. The temporary flag exists only on line breakpoints; for other kinds, a
    // requested true adds a message and false is skipped without one.
    withContext(Dispatchers.EDT) {
      breakpoint.isEnabled = enabled
      breakpoint.suspendPolicy = suspendPolicy.toSuspendPolicy()
      breakpoint.condition = condition
      breakpoint.isLogMessage = isLogMessage
      breakpoint.isLogStack = isLogStack
      breakpoint.logExpression = logExpression
      if (breakpoint is XLineBreakpoint<*>) {
        breakpoint.isTemporary = temporary
      }
      else if (temporary) {
        messages.add("Temporary flag is only supported for line breakpoints.")
      }
    }
  }

    /**
     * Builds the reported breakpoint record. type is 'line' for line breakpoints, 'exception' when
     * the type ID contains 'exception' in any letter case, and otherwise the raw type ID. file and
     * the 1-based line are null for non-line breakpoints, and suspendPolicy is the enum name in
     * lowercase, such as 'all'.
     */
    private fun buildBreakpointInfo(breakpoint: XBreakpoint<*>): BreakpointInfo {
        val lineBreakpoint = breakpoint as? XLineBreakpoint<*>
        return BreakpointInfo(
            id = breakpoint.canonicalBreakpointId(),
            type = lineBreakpoint?.let { "line" } ?: breakpoint.type.id.let { id ->
                when {
                    id.contains("exception", ignoreCase = true) -> "exception"
                    else -> breakpoint.type.id
                }
            },
            file = lineBreakpoint?.fileUrl,
            line = lineBreakpoint?.let { it.line + 1 },
            enabled = breakpoint.isEnabled,
            owner = breakpoint.breakpointOwner(),
            condition = breakpoint.conditionExpression?.expression,
            logExpression = breakpoint.logExpressionObject?.expression,
            isLogMessage = breakpoint.isLogMessage,
            isLogStack = breakpoint.isLogStack,
            temporary = lineBreakpoint?.isTemporary ?: false,
            suspendPolicy = breakpoint.suspendPolicy.name.lowercase(),
            0,
        )
    }

    private suspend fun buildBreakpointLineText(breakpoint: XBreakpoint<*>): String? {
        // lineText is null for non-line breakpoints and for files the local file system cannot
        // find.
        val lineBreakpoint = breakpoint as? XLineBreakpoint<*> ?: return null
        val file = tryResolveFileByUrl(lineBreakpoint.fileUrl) ?: return null
        return readBreakpointLineText(file, lineBreakpoint.line)
    }

    /** The 0-based [line0] of [file], trimmed and cut to a short excerpt; null past the file's end. */
    private fun readBreakpointLineText(file: VirtualFile, line0: Int): String? {
        // Loads the whole file text, splits it into lines and trims the requested one; a 0-based
        // line beyond the last line yields null.
        val text = VfsUtilCore.loadText(file).lines().getOrNull(line0)?.trim() ?: return null
        return if (text.length > MAX_LINE_TEXT_LENGTH) text.take(MAX_LINE_TEXT_LENGTH) + "…" else text
    }

    private fun XBreakpoint<*>.breakpointOwner(): BreakpointOwner {
        // Ownership is decided solely by the presence of the marker in user data; breakpoints
        // without it report USER.
        return if (getUserData(mcpBreakpointMarker) != null) BreakpointOwner.AGENT else BreakpointOwner.USER
    }

    @Suppress("UnusedParameter")
    private fun drainBreakpointErrors(
        session: XDebugSession,
        eventsLimit: Int,
        clearEventsAfterRead: Boolean,
    ): List<DebuggerEventEntry> {
        // Forwards the limit to the session's event store and returns whatever it drains. A
        // session without an event store yields an empty list, and the tracepoint variant below
        // behaves the same way.
        return session.sessionEvents?.drainBreakpointErrors(eventsLimit)
            ?: emptyList()
    }

    @Suppress("UnusedParameter")
    private fun drainTracepointOutputs(
        session: XDebugSession,
        eventsLimit: Int,
        clearEventsAfterRead: Boolean,
    ): List<DebuggerEventEntry> {
        return session.sessionEvents?.drainTracepointOutputs(eventsLimit)
            ?: emptyList()
    }

    /**
     * Path walk used by set_variable, with the same per-level rules as get_value_by_path:
     * presentation first for value nodes, children matched by exact name, and a miss reporting its
     * level and the available names.
     */
    private suspend fun resolveValueByPath(frame: XStackFrame, path: List<String>): XValue {
        var current: XValueContainer = frame
        for ((level, name) in path.withIndex()) {
            // Values need their presentation computed before their children can be listed
            if (current is XValue) {
                current.computePresentationAsync()
            }
            val children = current.computeChildrenAsync()
            val child = children.findChildByName(name)
            if (child == null) {
                mcpFail(
                    "Property '$name' not found at path level $level. " +
                            "Available properties: ${children.getChildNames()}"
                )
            }
            current = child
        }
        // After at least one step, current holds a child node, so for the non-empty paths
        // set_variable passes, this fails only when that child is not an XValue.
        return current as? XValue
            ?: mcpFail("Resolved container at path '${path.joinToString(".")}' is not a value.")
    }

    /** Matches a breakpoint by its canonical ID; a null ID matches every breakpoint. */
    private fun XBreakpoint<*>.removeBreakpointIdMatches(breakpointId: String?): Boolean {
        // A non-null ID is compared against the canonical ID, so only breakpoints whose canonical
        // ID matches exactly are removed.
        if (breakpointId == null) return true
        return canonicalBreakpointId() == breakpointId
    }

    /** Matches a breakpoint by ownership. */
    private fun XBreakpoint<*>.removeBreakpointOwnerMatches(owner: BreakpointOwner?): Boolean {
        // remove_breakpoint always passes an owner, so ownership filtering applies to every
        // removal.
        return breakpointOwner() == owner
    }

    /**
     * Matches a breakpoint by source location if it is a line breakpoint.
     *
     * @param locationFilter A pair of (fileUrl, zeroBasedLine).
     */
    private fun XBreakpoint<*>.removeBreakpointLocationMatches(
        locationFilter: Pair<String, Int>?,
    ): Boolean {
        // When a filter is set, only line breakpoints at that exact URL and 0-based line match,
        // and every other breakpoint kind is excluded.
        if (locationFilter == null) return true
        val lineBreakpoint = this as? XLineBreakpoint<*>
        return lineBreakpoint != null &&
                lineBreakpoint.fileUrl == locationFilter.first &&
                lineBreakpoint.line == locationFilter.second
    }

    /**
     * Checks if this breakpoint matches the given fileUrl filter.
     */
    private fun XBreakpoint<*>.listBreakpointFileMatches(filterFileUrl: String?): Boolean {
        // With no filter every breakpoint is listed; with a filter, only line breakpoints whose
        // URL equals the resolved file URL are kept.
        if (filterFileUrl == null) return true
        val lb = this as? XLineBreakpoint<*> ?: return false
        return lb.fileUrl == filterFileUrl
    }

    private fun XBreakpoint<*>.listBreakpointInfo(): BreakpointInfo {
        // Produces the same record that set_breakpoint returns, so listed and returned entries
        // share IDs and fields.
        return buildBreakpointInfo(this)
    }
}
