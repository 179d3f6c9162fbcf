// Stand-in for the host's frame API: suspend contexts, stacks, frames and values, which hand out
// their parts through callbacks, in one or more batches, the last one flagged.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator

/** Named child values, in order. */
class XValueChildrenList {
    private val names = ArrayList<String>()
    private val values = ArrayList<XValue>()

    fun add(name: String, value: XValue) {
        names.add(name)
        values.add(value)
    }

    fun size(): Int = names.size
    fun getName(index: Int): String = names[index]
    fun getValue(index: Int): XValue = values[index]
}

/** Receives the children of a container. */
interface XCompositeNode {
    fun addChildren(children: XValueChildrenList, last: Boolean)
    fun setErrorMessage(errorMessage: String)
}

/** Receives the presentation of a value: its type, its text and whether it has children. */
interface XValueNode {
    fun setPresentation(type: String?, value: String, hasChildren: Boolean)
}

abstract class XValueContainer {
    open fun computeChildren(node: XCompositeNode) {
        node.addChildren(XValueChildrenList(), true)
    }
}

abstract class XValue : XValueContainer() {
    abstract fun computePresentation(node: XValueNode)
    open val modifier: XValueModifier? get() = null
}

abstract class XValueModifier {
    abstract fun setValue(expression: XExpression, callback: XModificationCallback)

    interface XModificationCallback {
        fun valueModified()
        fun errorOccurred(errorMessage: String)
    }
}

abstract class XStackFrame : XValueContainer() {
    open val sourcePosition: XSourcePosition? get() = null
    open val evaluator: XDebuggerEvaluator? get() = null

    /** Writes the frame's label, as the debugger shows it, to [component]. */
    open fun customizePresentation(component: Appendable) {
        component.append(sourcePosition?.let { "${it.file.name}:${it.line + 1}" } ?: "<frame>")
    }
}

class XAdditionalDisplayInfo(val text: String, val tooltip: String?)

abstract class XExecutionStack(val displayName: String) {
    abstract val topFrame: XStackFrame?
    open val additionalDisplayInfo: XAdditionalDisplayInfo? get() = null
    abstract fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer)

    interface XStackFrameContainer {
        fun addStackFrames(stackFrames: List<XStackFrame>, last: Boolean)
        fun errorOccurred(errorMessage: String)
    }
}

abstract class XSuspendContext {
    open val activeExecutionStack: XExecutionStack? get() = null
    abstract fun computeExecutionStacks(container: XExecutionStackContainer)

    interface XExecutionStackContainer {
        fun addExecutionStacks(executionStacks: List<XExecutionStack>, last: Boolean)
        fun errorOccurred(errorMessage: String)
    }
}
