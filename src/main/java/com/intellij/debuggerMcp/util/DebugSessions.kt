package com.intellij.debuggerMcp.util

import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.XDebugSessionImpl

/**
 * The session's ID as the tools report it: the session name, or `<sessionName>#<executionId>` while
 * another session of the project has the same name.
 */
val XDebugSession.sessionId: String
    get() {
        val executionId = executionEnvironment?.executionId
        // Compared by identity so the session doesn't count as sharing its own name.
        val nameShared = XDebuggerManager.getInstance(project).debugSessions
            .any { it !== this && it.sessionName == sessionName }
        // A shared name without an execution ID stays bare, so such sessions get the same ID and
        // lookups take the first match.
        return if (nameShared && executionId != null) "$sessionName#$executionId" else sessionName
    }

fun XDebugSession.sessionId(): String = sessionId

/**
 * The session with [sessionId]; with a null ID the only session of the project. Fails when there is
 * none, when several are active and no ID is given, and when the ID is unknown.
 */
fun resolveSession(project: Project, sessionId: String?): XDebugSession {
    val sessions = XDebuggerManager.getInstance(project).debugSessions
    if (sessionId == null) {
        // singleOrNull is null both for no session and for several, so isEmpty picks the message.
        return sessions.singleOrNull() ?: if (sessions.isEmpty()) {
            mcpFail("No active debug session. Start one with `xdebug_start_debugger_session`.")
        } else {
            mcpFail("Multiple debug sessions are active; pass sessionId, one of: ${sessions.map { it.sessionId }}")
        }
    }
    // Matched against the computed ID. While a name is shared, the bare name matches no session
    // that has an execution ID.
    return project.resolveSessionOrNull(sessionId)
        ?: mcpFail("Debug session '$sessionId' not found. Active sessions: ${sessions.map { it.sessionId }}")
}

/**
 * Same JVM signature as the top-level function, hence the rename.
 */
@JvmName("resolveSessionOf")
fun Project.resolveSession(sessionId: String?): XDebugSession = resolveSession(this, sessionId)

fun Project.resolveSessionOrNull(sessionId: String): XDebugSession? =
    XDebuggerManager.getInstance(this).debugSessions.firstOrNull { it.sessionId == sessionId }

/**
 * Callers go on only when the session is paused; a running or stopped session fails here.
 */
fun requireSuspended(session: XDebugSession) {
    if (!session.isSuspended) {
        mcpFail("Session '${session.sessionId}' is not suspended. Use xdebug_control_session with WAIT_FOR_PAUSE or PAUSE first.")
    }
}

@JvmName("requireSuspendedOf")
fun XDebugSession.requireSuspended() = requireSuspended(this)

/** Keeps the host from bringing its debugger view forward when this session pauses. */
fun XDebugSession.suppressBreakpointAttraction() {
    (this as? XDebugSessionImpl)?.attractOnPause = false
}

/** The callback a launch applies to the session it starts, so that it never attracts either. */
@Suppress("UnusedReceiverParameter")
fun Project.suppressBreakpointAttractionCallback(): (XDebugSession) -> Unit = { it.suppressBreakpointAttraction() }
