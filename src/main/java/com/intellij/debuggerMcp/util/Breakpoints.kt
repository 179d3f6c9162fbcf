package com.intellij.debuggerMcp.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import java.security.MessageDigest

/**
 * An opaque ID, stable while the breakpoint stays where it is: a line breakpoint's is made from its
 * type, file URL and line, so a relocated breakpoint gets a new one.
 */
fun canonicalBreakpointId(breakpoint: XBreakpoint<*>): String {
    // Only line breakpoints have a location. Other kinds are keyed by object identity, so their ID
    // holds only for that instance.
    val key = (breakpoint as? XLineBreakpoint<*>)?.let { "${it.type.id}|${it.fileUrl}|${it.line}" }
        ?: "${breakpoint.type.id}|${System.identityHashCode(breakpoint)}"
    val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
    // The first 8 digest bytes, each as two lowercase hex digits, give "bp_" plus 16 characters.
    return "bp_" + digest.take(8).joinToString("") { "%02x".format(it) }
}

/**
 * Both functions compile to the same static JVM signature, so one needs another name.
 */
@JvmName("canonicalIdOf")
fun XBreakpoint<*>.canonicalBreakpointId(): String = canonicalBreakpointId(this)

/** The host's line-breakpoint type that can be put at the 0-based [line] of [file], or null. */
@Suppress("UNCHECKED_CAST")
fun findLineBreakpointType(project: Project, file: VirtualFile, line: Int): XLineBreakpointType<XBreakpointProperties<*>>? =
    XDebuggerUtil.getInstance().lineBreakpointTypes.firstOrNull { it.canPutAt(file, line, project) }
        as XLineBreakpointType<XBreakpointProperties<*>>?
