// Stand-in for the host's debugger API: positions, expressions, sessions and the per-project manager.
package com.intellij.xdebugger

import com.intellij.execution.ExecutionEnvironment
import com.intellij.execution.RunProfile
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.impl.JavaLineBreakpointType
import java.util.concurrent.CopyOnWriteArrayList

/** A place in a source file; [line] is 0-based. */
data class XSourcePosition(val file: VirtualFile, val line: Int)

/** An expression as the user typed it. */
data class XExpression(val expression: String, val mode: EvaluationMode = EvaluationMode.EXPRESSION)

class XDebuggerUtil private constructor() {
    companion object {
        private val instance = XDebuggerUtil()
        fun getInstance(): XDebuggerUtil = instance
    }

    /** The line-breakpoint types the host knows. */
    val lineBreakpointTypes: List<XLineBreakpointType<*>> = listOf(JavaLineBreakpointType)

    fun createPosition(file: VirtualFile?, line: Int): XSourcePosition? =
        if (file == null || line < 0) null else XSourcePosition(file, line)

    /**
     * Only the Java line type is asked here, while the host asks every line-breakpoint type that
     * plug-ins register.
     */
    fun canPutBreakpointAt(project: Project, file: VirtualFile, line: Int): Boolean =
        lineBreakpointTypes.any { it.canPutAt(file, line, project) }

    /**
     * This stub drops language and customInfo, while the host's expression keeps both.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createExpression(text: String, language: Any?, customInfo: String?, mode: EvaluationMode): XExpression =
        XExpression(text, mode)
}

/** Hears a session pause, resume and stop. */
interface XDebugSessionListener {
    fun sessionPaused() {}
    fun sessionResumed() {}
    fun sessionStopped() {}
}

/** A running debug session. */
interface XDebugSession {
    val project: Project
    val sessionName: String
    val isStopped: Boolean
    val isSuspended: Boolean
    val isPaused: Boolean
    val currentPosition: XSourcePosition?
    val suspendContext: XSuspendContext?
    val executionEnvironment: ExecutionEnvironment?
    val runProfile: RunProfile?
    fun areBreakpointsMuted(): Boolean
    fun setBreakpointMuted(muted: Boolean)
    fun addSessionListener(listener: XDebugSessionListener)
    fun removeSessionListener(listener: XDebugSessionListener)
    fun stepOver(ignoreBreakpoints: Boolean)
    fun stepInto()
    fun stepOut()
    fun resume()
    fun pause()
    fun stop()
    fun runToPosition(position: XSourcePosition, ignoreBreakpoints: Boolean)
}

/** The project's debug sessions and breakpoints. */
class XDebuggerManager private constructor() {
    companion object {
        private val key = Key.create<XDebuggerManager>("xdebugger.manager")
        fun getInstance(project: Project): XDebuggerManager =
            project.getUserData(key) ?: project.putUserDataIfAbsent(key, XDebuggerManager())
    }

    private val sessions = CopyOnWriteArrayList<XDebugSession>()
    val breakpointManager = XBreakpointManager()
    val debugSessions: Array<XDebugSession> get() = sessions.toTypedArray()

    /** The session last started or paused, while it lives. */
    @Volatile
    var currentSession: XDebugSession? = null
        set(value) {
            field = value ?: sessions.lastOrNull()
        }

    fun sessionStarted(session: XDebugSession) {
        sessions.add(session)
        currentSession = session
    }

    fun sessionStopped(session: XDebugSession) {
        sessions.remove(session)
        if (currentSession === session) currentSession = null
    }
}
