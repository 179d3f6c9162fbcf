/*
 * Turns the breakpoint errors and tracepoint output that the debugger reports into entries tagged
 * with the breakpoint's canonical ID. It appends them to the session's event store.
 */
package com.intellij.debuggerMcp.util

import com.intellij.debuggerMcp.model.DebuggerEventEntry
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointEventListener

/**
 * Keeps what the debugger reports of breakpoint hits in the session's [McpSessionEvents], where
 * `xdebug_control_session` drains them.
 */
class McpBreakpointEventListener : XBreakpointEventListener {
    override fun breakpointError(session: XDebugSession, breakpoint: XBreakpoint<*>, message: String) {
        // Nothing is recorded when the session has no event store.
        session.sessionEvents?.appendBreakpointError(DebuggerEventEntry(message, canonicalBreakpointId(breakpoint)))
    }

    override fun tracepointOutput(session: XDebugSession, breakpoint: XBreakpoint<*>, text: String) {
        session.sessionEvents?.appendTracepointOutput(DebuggerEventEntry(text, canonicalBreakpointId(breakpoint)))
    }
}
