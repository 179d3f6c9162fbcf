package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.BreakpointSuspendPolicy
import com.intellij.debuggerMcp.model.SetBreakpointResult
import com.intellij.debuggerMcp.util.McpBreakpointMarker
import com.intellij.debuggerMcp.util.canonicalBreakpointId
import com.intellij.debuggerMcp.util.findLineBreakpointType
import com.intellij.debuggerMcp.util.mcpBreakpointMarker
import com.intellij.debuggerMcp.util.resolveSession
import com.intellij.mcpserver.project
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/**
 * MCP toolset exposing debugger breakpoint operations.
 */
class DebuggerToolset : McpToolset {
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
    /**
     * Three modes, checked in order: mute-only when breakpointsMuted is non-null, ID mode when
     * breakpointId is non-null, otherwise location mode. Every line number the caller passes or
     * gets back is 1-based, while XLineBreakpoint.line is 0-based.
     */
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
        val project = currentCoroutineContext().project
        val debuggerManager = XDebuggerManager.getInstance(project)
        val breakpointManager = debuggerManager.breakpointManager

        // Mute-only mode: only toggles the session-wide flag.
        if (breakpointsMuted != null) {
            // A non-null breakpointsMuted takes priority, so every other target or settings
            // argument is ignored here rather than rejected.
            val session = resolveSession(project, sessionId)
            // The session-wide mute flag is changed on the EDT.
            withContext(Dispatchers.EDT) {
                session.setBreakpointMuted(breakpointsMuted)
            }
            return SetBreakpointResult(
                id = null,
                previousId = null,
                added = null,
                totalBreakpoints = breakpointManager.allBreakpoints.size,
                lineText = null,
                breakpointsMuted = session.areBreakpointsMuted(),
                message = null
            )
        }

        // This session is only used to report the mute state in the result. An explicit sessionId
        // must resolve. Otherwise the lookup yields null when there are zero or several sessions,
        // and the result then reports false.
        val sessionForMute = sessionId?.let { resolveSession(project, it) } ?: debuggerManager.debugSessions.singleOrNull()
        val messages = mutableListOf<String>()
        var previousBreakpointId: String? = null

        val target: XBreakpoint<*> = if (breakpointId != null) {
            // A blank ID is rejected instead of falling back to location mode, so a placeholder
            // string cannot silently create a new breakpoint.
            if (breakpointId.isBlank()) {
                mcpFail("breakpointId cannot be blank.")
            }

            // Every breakpoint is compared by canonical ID. If several breakpoints share an ID,
            // the call fails instead of picking one.
            val matches = breakpointManager.allBreakpoints.filter { canonicalBreakpointId(it) == breakpointId }
            if (matches.isEmpty()) {
                mcpFail("Breakpoint '$breakpointId' not found.")
            }
            if (matches.size > 1) {
                mcpFail("Breakpoint '$breakpointId' is ambiguous (${matches.size} matches).")
            }

            val existing = matches.single()
            // The ID is captured before any relocation, so the result can report it when the
            // breakpoint's ID changes.
            previousBreakpointId = canonicalBreakpointId(existing)
            var result: XBreakpoint<*> = existing

            if (filePath != null || line != null) {
                val lineBreakpoint = existing as? XLineBreakpoint<*>
                if (lineBreakpoint == null) {
                    messages.add("Ignored filePath/line relocation for non-line breakpoint.")
                } else {
                    val targetFile = resolveTargetFile(project, filePath, lineBreakpoint.fileUrl)
                    // An omitted line keeps the current position. A stored 0-based line 9 becomes
                    // 10 here and 9 again below, so relocating only the file keeps the same line.
                    val targetLine1 = line ?: (lineBreakpoint.line + 1)
                    if (targetLine1 <= 0) {
                        mcpFail("Line number must be positive.")
                    }
                    val targetLine0 = targetLine1 - 1
                    // The error text shows the caller's path if given, else the breakpoint's
                    // existing URL.
                    ensureExecutableLine(project, targetFile, targetLine0, filePath ?: lineBreakpoint.fileUrl, targetLine1)

                    // The breakpoint is recreated only when the file or line actually differs.
                    // Otherwise the same object is kept and its ID stays unchanged.
                    if (lineBreakpoint.fileUrl != targetFile.url || lineBreakpoint.line != targetLine0) {
                        val recreated = recreateLineBreakpoint(
                            breakpointManager = breakpointManager,
                            project = project,
                            existing = lineBreakpoint,
                            targetFile = targetFile,
                            targetLine0 = targetLine0
                        )
                        // The old breakpoint is removed only after the new one exists. If
                        // recreation fails, the original breakpoint is still in place.
                        breakpointManager.removeBreakpoint(lineBreakpoint)
                        result = recreated
                        messages.add("Relocated line breakpoint to new file/line.")
                    }
                }
            }

            result
        } else {
            // Both values are required here. A missing breakpointId alone does not imply a
            // location.
            if (filePath == null || line == null) {
                mcpFail("Provide filePath+line in location mode, or breakpointId in ID mode.")
            }

            // Zero and negative lines are rejected. Line 1 maps to 0-based line 0.
            if (line <= 0) {
                mcpFail("Line number must be positive.")
            }

            val virtualFile = resolveProjectFile(project, filePath)
            val targetLine0 = line - 1
            ensureExecutableLine(project, virtualFile, targetLine0, filePath, line)

            // Only line breakpoints at the same file URL and 0-based line are reused, so repeated
            // calls update one breakpoint instead of stacking duplicates. If several match, the
            // first one is taken.
            val existingAtLocation = breakpointManager.allBreakpoints
                .filterIsInstance<XLineBreakpoint<*>>()
                .firstOrNull { it.fileUrl == virtualFile.url && it.line == targetLine0 }

            existingAtLocation?.also {
                messages.add("Updated existing breakpoint.")
            } ?: run {
                // The type lookup and property creation run inside a read action because they
                // inspect the file. If mcpFail is raised inside it, nothing is added.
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

        // Settings are applied in every non-mute mode, including updates. Omitted arguments arrive
        // as their defaults and overwrite the current values, so an update without condition
        // clears it and one without enabled re-enables the breakpoint.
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
        // The ownership marker is set only after the settings succeeded. It replaces any earlier
        // marker.
        target.putUserData(mcpBreakpointMarker, McpBreakpointMarker())

        val added = buildBreakpointInfo(target)
        // previousId is null unless the canonical ID changed, as it can after relocation.
        val previousIdForResult = previousBreakpointId?.takeIf { it != added.id }
        val lineText = buildBreakpointLineText(target)

        // The messages are joined into one sentence string. It becomes null when nothing was
        // recorded.
        return SetBreakpointResult(
            id = added.id,
            previousId = previousIdForResult,
            added = added,
            totalBreakpoints = breakpointManager.allBreakpoints.size,
            lineText = lineText,
            breakpointsMuted = sessionForMute?.areBreakpointsMuted() ?: false,
            message = messages.joinToString(" ").ifBlank { null }
        )
    }

}
