// Stand-in for the host's breakpoint API: types, line breakpoints and the per-project manager.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XExpression
import java.util.concurrent.CopyOnWriteArrayList

enum class SuspendPolicy { ALL, THREAD, NONE }

/** The settings a breakpoint type keeps beside the common ones. */
abstract class XBreakpointProperties<T>

open class XBreakpointType(val id: String)

abstract class XLineBreakpointType<P : XBreakpointProperties<*>>(id: String) : XBreakpointType(id) {
    /** Whether a breakpoint of this type can stand at the 0-based [line] of [file]. */
    abstract fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean
    abstract fun createBreakpointProperties(file: VirtualFile, line: Int): P?
}

open class XBreakpoint<P : XBreakpointProperties<*>>(val type: XBreakpointType, val properties: P?) : UserDataHolderBase() {
    @Volatile var isEnabled: Boolean = true
    @Volatile var suspendPolicy: SuspendPolicy = SuspendPolicy.ALL
    @Volatile var conditionExpression: XExpression? = null
    @Volatile var logExpressionObject: XExpression? = null
    @Volatile var isLogMessage: Boolean = false
    @Volatile var isLogStack: Boolean = false

    var condition: String?
        get() = conditionExpression?.expression
        set(value) {
            conditionExpression = value?.let { XExpression(it) }
        }

    var logExpression: String?
        get() = logExpressionObject?.expression
        set(value) {
            logExpressionObject = value?.let { XExpression(it) }
        }
}

/** A breakpoint at the 0-based [line] of the file at [fileUrl]. */
class XLineBreakpoint<P : XBreakpointProperties<*>>(
    type: XLineBreakpointType<P>,
    val fileUrl: String,
    val line: Int,
    properties: P?,
    @Volatile var isTemporary: Boolean,
) : XBreakpoint<P>(type, properties)

/** The project's breakpoints; [listeners] hear every addition and removal. */
class XBreakpointManager {
    private val breakpoints = CopyOnWriteArrayList<XBreakpoint<*>>()
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    val allBreakpoints: Array<XBreakpoint<*>> get() = breakpoints.toTypedArray()

    fun <T : XBreakpointProperties<*>> addLineBreakpoint(
        type: XLineBreakpointType<T>,
        fileUrl: String,
        line: Int,
        properties: T?,
        temporary: Boolean = false,
    ): XLineBreakpoint<T> {
        val breakpoint = XLineBreakpoint(type, fileUrl, line, properties, temporary)
        breakpoints.add(breakpoint)
        listeners.forEach { it() }
        return breakpoint
    }

    fun removeBreakpoint(breakpoint: XBreakpoint<*>) {
        if (breakpoints.remove(breakpoint)) listeners.forEach { it() }
    }
}

/**
 * Hears what a debugger reports of a breakpoint hit: errors (a condition or log expression that
 * fails) and tracepoint output. The host loads these from plug-in descriptors as
 * `breakpointEventListener` extensions.
 */
interface XBreakpointEventListener {
    fun breakpointError(session: com.intellij.xdebugger.XDebugSession, breakpoint: XBreakpoint<*>, message: String)
    fun tracepointOutput(session: com.intellij.xdebugger.XDebugSession, breakpoint: XBreakpoint<*>, text: String)
}
