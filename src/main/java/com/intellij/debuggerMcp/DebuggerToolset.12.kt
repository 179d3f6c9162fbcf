package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.BreakpointInfo
import com.intellij.debuggerMcp.model.BreakpointOwner
import com.intellij.debuggerMcp.model.DebuggerEventEntry
import com.intellij.debuggerMcp.util.canonicalBreakpointId
import com.intellij.debuggerMcp.util.computeChildrenAsync
import com.intellij.debuggerMcp.util.computePresentationAsync
import com.intellij.debuggerMcp.util.findChildByName
import com.intellij.debuggerMcp.util.getChildNames
import com.intellij.debuggerMcp.util.getSessionEvents
import com.intellij.debuggerMcp.util.mcpBreakpointMarker
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.mcpFail
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueContainer

class DebuggerToolset : McpToolset {

    private fun buildBreakpointInfo(breakpoint: XBreakpoint<*>): BreakpointInfo {
        val lineBreakpoint = breakpoint as? XLineBreakpoint<*>
        // The line is reported one-based, while XLineBreakpoint.line is zero-based; a breakpoint
        // stored at line 9 is reported as line 10.
        return BreakpointInfo(
            id = breakpoint.canonicalBreakpointId(),
            type = lineBreakpoint?.let { "line" } ?: breakpoint.type.id.let { id ->
                when {
                    // Line breakpoints are always reported as "line". Any other type whose id
                    // contains "exception", in any letter case, is reported as "exception"; all
                    // other types keep their raw type id.
                    id.contains("exception", ignoreCase = true) -> "exception"
                    else -> breakpoint.type.id
                }
            },
            fileUrl = lineBreakpoint?.fileUrl,
            line = lineBreakpoint?.let { it.line + 1 },
            enabled = breakpoint.isEnabled,
            owner = breakpoint.breakpointOwner(),
            condition = breakpoint.conditionExpression?.expression,
            logExpression = breakpoint.logExpressionObject?.expression,
            logMessage = breakpoint.isLogMessage,
            logStack = breakpoint.isLogStack,
            isTemporary = lineBreakpoint?.isTemporary ?: false,
            suspendPolicy = breakpoint.suspendPolicy.name.lowercase(),
            0,
        )
    }

    private suspend fun buildBreakpointLineText(breakpoint: XBreakpoint<*>): String? {
        // Returns null for non-line breakpoints and for files that cannot be resolved.
        val lineBreakpoint = breakpoint as? XLineBreakpoint<*> ?: return null
        val file = tryResolveFileByUrl(lineBreakpoint.fileUrl) ?: return null
        return readBreakpointLineText(file, lineBreakpoint.line)
    }

    private fun XBreakpoint<*>.breakpointOwner(): BreakpointOwner {
        // Any value under the marker counts as agent-owned; only its absence means user-owned.
        return if (getUserData(mcpBreakpointMarker) != null) BreakpointOwner.AGENT else BreakpointOwner.USER
    }

    @Suppress("UnusedParameter")
    private fun drainBreakpointErrors(
        session: XDebugSession,
        eventsLimit: Int,
        clearEventsAfterRead: Boolean,
    ): List<DebuggerEventEntry> {
        // A session with no event store yields an empty list.
        return session.getSessionEvents()?.drainBreakpointErrors(eventsLimit)
            ?: emptyList()
    }

    @Suppress("UnusedParameter")
    private fun drainTracepointOutputs(
        session: XDebugSession,
        eventsLimit: Int,
        clearEventsAfterRead: Boolean,
    ): List<DebuggerEventEntry> {
        return session.getSessionEvents()?.drainTracepointOutputs(eventsLimit)
            ?: emptyList()
    }

    private suspend fun resolveValueByPath(frame: XStackFrame, path: List<String>): XValue {
        var current: XValueContainer = frame
        // An empty path leaves current as the frame, which is not an XValue, so the check after
        // the loop fails.
        for ((level, name) in path.withIndex()) {
            // Values need their presentation computed before their children can be listed
            if (current is XValue) {
                current.computePresentationAsync()
            }
            val children = current.computeChildrenAsync()
            val child = children.findChildByName(name)
            // Level is zero-based. The error lists the child names at that level so the caller can
            // correct the path.
            if (child == null) {
                mcpFail(
                    "Property '$name' not found at path level $level. " +
                            "Available properties: ${children.getChildNames()}"
                )
            }
            current = child
        }
        return current as? XValue
            ?: mcpFail("Resolved container at path '${path.joinToString(".")}' is not a value.")
    }

    /** Matches a breakpoint by its canonical ID; a null ID matches every breakpoint. */
    private fun XBreakpoint<*>.removeBreakpointIdMatches(breakpointId: String?): Boolean {
        if (breakpointId == null) return true
        return canonicalBreakpointId() == breakpointId
    }

    /** Matches a breakpoint by ownership. */
    private fun XBreakpoint<*>.removeBreakpointOwnerMatches(owner: BreakpointOwner?): Boolean {
        // A null owner never matches, because breakpointOwner() never returns null. This differs
        // from the ID and location filters, where null matches every breakpoint.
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
        if (locationFilter == null) return true
        val lineBreakpoint = this as? XLineBreakpoint<*>
        // Non-line breakpoints never match a location filter. The line is compared zero-based, as
        // XLineBreakpoint stores it.
        return lineBreakpoint != null &&
                lineBreakpoint.fileUrl == locationFilter.first &&
                lineBreakpoint.line == locationFilter.second
    }

    /**
     * Checks if this breakpoint matches the given fileUrl filter.
     */
    private fun XBreakpoint<*>.listBreakpointFileMatches(filterFileUrl: String?): Boolean {
        if (filterFileUrl == null) return true
        // Once a file filter is set, breakpoints without a file location are excluded.
        val lb = this as? XLineBreakpoint<*> ?: return false
        return lb.fileUrl == filterFileUrl
    }

    private fun XBreakpoint<*>.listBreakpointInfo(): BreakpointInfo {
        return buildBreakpointInfo(this)
    }

    companion object
}
