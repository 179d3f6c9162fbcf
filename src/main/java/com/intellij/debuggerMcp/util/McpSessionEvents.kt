/*
 * Keeps a bounded, per-session log of breakpoint errors and tracepoint outputs, stored in the
 * session data of an XDebugSessionImpl. Each append adds to the tail of its deque and then trims
 * both deques together to at most 500 entries. Draining removes the newest entries and returns
 * them oldest first.
 */
package com.intellij.debuggerMcp.util

import com.intellij.debuggerMcp.model.DebuggerEventEntry
import com.intellij.openapi.util.Key
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.impl.XDebugSessionImpl
import java.util.concurrent.ConcurrentLinkedDeque

private const val MAX_EVENTS_PER_SESSION = 500

private val mcpSessionEventsKey = Key.create<McpSessionEvents>("debugger.mcp.session.events")

val mcpBreakpointMarker: Key<McpBreakpointMarker> =
    Key.create("debugger.mcp.breakpoint.marker")

val XDebugSession.sessionEvents: McpSessionEvents?
    get() {
        // Non-Impl sessions yield null. If two callers race to create the log, putUserDataIfAbsent
        // hands both the instance stored first.
        return (this as? XDebugSessionImpl)?.sessionData?.let { sessionData ->
            sessionData.getUserData(mcpSessionEventsKey)
                ?: sessionData.putUserDataIfAbsent(mcpSessionEventsKey, McpSessionEvents())
        }
    }

class McpSessionEvents {
    private val breakpointErrors = ConcurrentLinkedDeque<DebuggerEventEntry>()
    private val tracepointOutputs = ConcurrentLinkedDeque<DebuggerEventEntry>()

    fun appendBreakpointError(event: DebuggerEventEntry) {
        appendEvent(breakpointErrors, event)
    }

    fun appendTracepointOutput(event: DebuggerEventEntry) {
        appendEvent(tracepointOutputs, event)
    }

    fun drainBreakpointErrors(limit: Int): List<DebuggerEventEntry> {
        if (limit <= 0) return emptyList()
        return drainTail(breakpointErrors, limit)
    }

    fun drainTracepointOutputs(limit: Int): List<DebuggerEventEntry> {
        if (limit <= 0) return emptyList()
        return drainTail(tracepointOutputs, limit)
    }

    private fun appendEvent(target: ConcurrentLinkedDeque<DebuggerEventEntry>, event: DebuggerEventEntry) {
        target.addLast(event)
        trimToMaxEvents()
    }

    private fun trimToMaxEvents() {
        // The cap counts both deques together. When over it, each pass drops the oldest tracepoint
        // output, and takes from breakpoint errors only once tracepoint outputs are empty.
        while (breakpointErrors.size + tracepointOutputs.size > MAX_EVENTS_PER_SESSION) {
            // Evict tracepoint outputs before breakpoint errors
            val removed = tracepointOutputs.pollFirst() ?: breakpointErrors.pollFirst()
            if (removed == null) break
        }
    }

    private fun drainTail(source: ConcurrentLinkedDeque<DebuggerEventEntry>, maxCount: Int): List<DebuggerEventEntry> {
        if (maxCount <= 0) return emptyList()
        val drained = ArrayList<DebuggerEventEntry>(maxCount)
        // Example: the deque holds a, b, c, d and maxCount is 2. This polls d then c, the reverse
        // gives [c, d], and a, b stay queued. A shorter deque yields all it holds.
        repeat(maxCount) {
            val event = source.pollLast() ?: return@repeat
            drained.add(event)
        }
        drained.reverse()
        return drained
    }
}
