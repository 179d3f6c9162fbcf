/*
 * Turns the debugger's callback-based APIs for execution stacks, stack frames, children and value
 * presentations into suspending functions. Results delivered in several parts go through
 * PartCollector. It accumulates the parts and resumes the coroutine once: with a copy when the
 * host flags the last part, or with an McpExpectedError on an error. getStackFrame builds on these
 * to pick a frame by index.
 */
package com.intellij.debuggerMcp.util

import com.intellij.mcpserver.McpExpectedError
import com.intellij.mcpserver.mcpFail
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.frame.XValueNode
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/** Collects the parts the host hands to a callback until it flags the last one, or fails on its error. */
private class PartCollector<T>(private val continuation: CancellableContinuation<List<T>>) {
    private val parts = ArrayList<T>()

    /**
     * Synchronized, so concurrent adds and failures update the parts and resume one at a time. The
     * isActive checks ignore any call after the coroutine has been resumed or cancelled, because
     * resuming a continuation twice throws.
     */
    @Synchronized
    fun add(items: List<T>, last: Boolean) {
        parts.addAll(items)
        // toList hands out a copy, so parts added after the last flag do not change the returned
        // list.
        if (last && continuation.isActive) continuation.resume(parts.toList())
    }

    @Synchronized
    fun fail(message: String) {
        if (continuation.isActive) continuation.resumeWithException(McpExpectedError(message))
    }
}

private suspend fun <T> collectParts(start: (PartCollector<T>) -> Unit): List<T> =
    suspendCancellableCoroutine { start(PartCollector(it)) }

suspend fun computeExecutionStacksAsync(suspendContext: XSuspendContext): List<XExecutionStack> =
    collectParts { collector ->
        suspendContext.computeExecutionStacks(object : XSuspendContext.XExecutionStackContainer {
            override fun addExecutionStacks(executionStacks: List<XExecutionStack>, last: Boolean) = collector.add(executionStacks, last)
            override fun errorOccurred(errorMessage: String) = collector.fail(errorMessage)
        })
    }

@JvmName("computeExecutionStacksAsyncOf")
suspend fun XSuspendContext.computeExecutionStacksAsync(): List<XExecutionStack> = computeExecutionStacksAsync(this)

suspend fun XExecutionStack.computeStackFramesAsync(): List<XStackFrame> =
    collectParts { collector ->
        computeStackFrames(0, object : XExecutionStack.XStackFrameContainer {
            override fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean) = collector.add(stackFrames, last)
            override fun errorOccurred(errorMessage: String) = collector.fail(errorMessage)
        })
    }

/** The children of a frame or value, as (name, value) pairs in the host's order. */
suspend fun XValueContainer.computeChildrenAsync(): List<Pair<String, XValue>> =
    collectParts { collector ->
        computeChildren(object : XCompositeNode {
            // Each part is flattened into (name, value) pairs by index, and order is kept across
            // parts.
            override fun addChildren(children: XValueChildrenList, last: Boolean) =
                collector.add((0 until children.size()).map { children.getName(it) to children.getValue(it) }, last)

            override fun setErrorMessage(errorMessage: String) = collector.fail(errorMessage)
        })
    }

fun List<Pair<String, XValue>>.findChildByName(name: String): XValue? = firstOrNull { it.first == name }?.second

fun List<Pair<String, XValue>>.getChildNames(): List<String> = map { it.first }

/** The value's presentation; its name is left empty for the caller to fill. */
suspend fun XValue.computePresentationAsync(): XValuePresentationData =
    suspendCancellableCoroutine { continuation ->
        computePresentation(object : XValueNode {
            override fun setPresentation(type: String?, value: String, hasChildren: Boolean) {
                // Only the first presentation resumes the coroutine; later ones are dropped by the
                // isActive check.
                if (continuation.isActive) continuation.resume(XValuePresentationData("", value, type, hasChildren))
            }
        })
    }

/** The frame's label as the host renders it. */
fun XStackFrame.getFramePresentation(): String = buildString { customizePresentation(this) }

/**
 * The frame at [frameIndex] of the active stack, counted as `xdebug_get_stack` counts (top frame
 * first); a null index is the top frame.
 */
suspend fun getStackFrame(session: XDebugSession, frameIndex: Int?): XStackFrame {
    // Fails when there is no suspend context or it has no active stack.
    val stack = session.suspendContext?.activeExecutionStack ?: mcpFail("No active execution stack available.")
    val top = stack.topFrame
    // A null index uses topFrame directly and never computes the whole stack.
    if (frameIndex == null) return top ?: mcpFail("No top frame available.")
    // The computed frames [f1, f2] with top frame f0 become [f0, f1, f2], so index 0 is the top
    // frame and index 2 is f2.
    val frames = stack.computeStackFramesAsync().let { if (top != null && it.firstOrNull() != top) listOf(top) + it else it }
    // A negative index fails like a too-large one, for example index 5 on a three-frame stack.
    return frames.getOrNull(frameIndex) ?: mcpFail("Frame index $frameIndex is out of range (stack has ${frames.size} frames).")
}

@JvmName("getStackFrameOf")
suspend fun XDebugSession.getStackFrame(frameIndex: Int?): XStackFrame = getStackFrame(this, frameIndex)
