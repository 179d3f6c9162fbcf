package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.BreakpointOwner
import com.intellij.debuggerMcp.model.BreakpointsResult
import com.intellij.debuggerMcp.model.RemoveBreakpointResult
import com.intellij.debuggerMcp.util.resolveSession
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.getProject
import com.intellij.mcpserver.mcpFail
import com.intellij.xdebugger.XDebuggerManager
import kotlinx.coroutines.currentCoroutineContext

/**
 * Breakpoint tools exposed over MCP; each call looks up the project from the coroutine context, so
 * the methods must run inside an MCP tool call.
 */
class DebuggerToolset : McpToolset {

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
        // Copied up front so that removal below cannot disturb the filtering, and so the no-match
        // result reports the count before any change.
        val allBreakpoints = breakpointManager.allBreakpoints.toList()

        // Null means no ID filter, but a blank ID is rejected rather than treated as absent.
        if (breakpointId != null && breakpointId.isBlank()) {
            mcpFail("breakpointId cannot be blank.")
        }
        // File and line only make sense as a pair; giving exactly one of them fails.
        if ((filePath == null) != (line == null)) {
            mcpFail("Provide both filePath and line together.")
        }
        // Input lines are 1-based, so zero or a negative number can never match.
        if (line != null && line <= 0) {
            mcpFail("Line number must be positive.")
        }

        // Breakpoint lines are 0-based, the tool input is 1-based
        val locationFilter = if (filePath != null && line != null) {
            val vf = resolveProjectFile(project, filePath)
            // For example, input line 10 is compared against breakpoint line 9, keyed by the
            // resolved file URL.
            vf.url to (line - 1)
        } else {
            null
        }

        // The filters are chained, so a breakpoint is removed only if it passes the owner, ID and
        // location checks together.
        val breakpointsToRemove = allBreakpoints.asSequence()
            .filter { breakpoint -> removeBreakpointByOwner(owner, breakpoint) }
            .filter { breakpoint -> removeBreakpointById(breakpointId, breakpoint) }
            .filter { breakpoint -> removeBreakpointByLocation(locationFilter, breakpoint) }
            .toList()

        // No match is not an error: the call returns removed=false, which keeps repeated removals
        // idempotent.
        if (breakpointsToRemove.isEmpty()) {
            return RemoveBreakpointResult(
                removed = false,
                count = 0,
                breakpointId = breakpointId,
                totalBreakpoints = allBreakpoints.size,
                message = "No matching breakpoint found for owner=${owner.name.lowercase()}."
            )
        }

        // Removal starts only after every match is collected, so the list being iterated is never
        // the one being changed.
        breakpointsToRemove.forEach { breakpoint ->
            breakpointManager.removeBreakpoint(breakpoint)
        }

        // The total is read again here, so it counts the breakpoints left after removal.
        return RemoveBreakpointResult(
            removed = true,
            count = breakpointsToRemove.size,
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
        // An explicit session ID is resolved strictly; without one, the mute flag comes from the
        // single active session and is null when there are none or several.
        val breakpointsMuted = if (sessionId != null) {
            resolveSession(project, sessionId).areBreakpointsMuted()
        } else {
            debuggerManager.debugSessions.singleOrNull()?.areBreakpointsMuted()
        }

        // If filePath specified, find the VirtualFile and get its URL for matching
        val filterFileUrl = filePath?.let { p -> resolveProjectFile(project, p).url }

        val allBreakpoints = breakpointManager.allBreakpoints
        val filteredBreakpoints = allBreakpoints.asSequence()
            .filter { breakpoint -> listBreakpointsByFile(filterFileUrl, breakpoint) }
            .map { breakpoint -> listBreakpointInfo(this@DebuggerToolset, breakpoint) }
            .toList()

        // A null mute flag is reported as false. The enabled count covers only the filtered
        // breakpoints.
        return BreakpointsResult(
            breakpoints = filteredBreakpoints,
            count = filteredBreakpoints.size,
            enabledCount = filteredBreakpoints.count { breakpoint -> breakpoint.enabled },
            breakpointsMuted = breakpointsMuted == true
        )
    }
}
