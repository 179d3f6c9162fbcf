// Stand-in for the host's JVM debugger frames: suspend contexts, thread stacks, frames, values and
// their modifiers, mapped from JDI.
package com.intellij.xdebugger.impl

import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueModifier
import com.intellij.xdebugger.frame.XValueNode
import com.sun.jdi.ArrayReference
import com.sun.jdi.BooleanValue
import com.sun.jdi.ByteValue
import com.sun.jdi.CharValue
import com.sun.jdi.DoubleValue
import com.sun.jdi.FloatValue
import com.sun.jdi.IntegerValue
import com.sun.jdi.Location
import com.sun.jdi.LongValue
import com.sun.jdi.ObjectReference
import com.sun.jdi.ShortValue
import com.sun.jdi.StackFrame
import com.sun.jdi.StringReference
import com.sun.jdi.ThreadReference
import com.sun.jdi.Value
import com.sun.jdi.VirtualMachine

/** A failed evaluation or assignment, with the message the user sees. */
class EvaluationException(message: String) : Exception(message)

/** A JDI value as the evaluator holds it: Kotlin primitives, or the object's mirror. */
fun fromJdi(value: Value?): Any? = when (value) {
    is BooleanValue -> value.value()
    is IntegerValue -> value.value()
    is LongValue -> value.value()
    is DoubleValue -> value.value()
    is FloatValue -> value.value()
    is CharValue -> value.value()
    is ShortValue -> value.value()
    is ByteValue -> value.value()
    else -> value
}

fun typeNameOf(value: Any?): String = when (value) {
    null -> "null"
    is String -> "String"
    is ObjectReference -> value.referenceType().name()
    is Char -> "char"
    else -> value::class.javaPrimitiveType?.name ?: value::class.java.simpleName
}

/** [value] as a JDI value assignable to [type]; primitives widen as in Java (an int also narrows when [narrowing], as in an assignment), nothing is boxed. */
fun toJdi(vm: VirtualMachine, value: Any?, type: String, narrowing: Boolean = true): Value? {
    val integral = when (value) {
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Char -> value.code.toLong()
        else -> null
    }
    fun mismatch(): Nothing = throw EvaluationException("Type mismatch: cannot assign ${typeNameOf(value)} to $type")
    return when (type) {
        "boolean" -> vm.mirrorOf(value as? Boolean ?: mismatch())
        "int" -> vm.mirrorOf(integral?.toInt() ?: mismatch())
        "long" -> vm.mirrorOf((value as? Long) ?: integral ?: mismatch())
        "short" -> vm.mirrorOf(integral?.takeIf { (narrowing || value is Short || value is Byte) && it in Short.MIN_VALUE..Short.MAX_VALUE }?.toInt()?.toShort() ?: mismatch())
        "byte" -> vm.mirrorOf(integral?.takeIf { (narrowing || value is Byte) && it in Byte.MIN_VALUE..Byte.MAX_VALUE }?.toInt()?.toByte() ?: mismatch())
        "char" -> vm.mirrorOf(integral?.takeIf { (narrowing || value is Char) && it in 0..0xFFFF }?.toInt()?.toChar() ?: mismatch())
        "float" -> vm.mirrorOf(if (value is Double) mismatch() else (value as? Number ?: integral ?: mismatch()).toFloat())
        "double" -> vm.mirrorOf((value as? Number ?: integral ?: mismatch()).toDouble())
        else -> when (value) {
            null -> null
            is String -> vm.mirrorOf(value)
            is ObjectReference -> value
            else -> mismatch()
        }
    }
}

class JvmSuspendContext(session: XDebugSessionImpl, val thread: ThreadReference?, val all: Boolean) : XSuspendContext() {
    private val stacks = session.vm.allThreads().map { JvmExecutionStack(session, it) }
    override val activeExecutionStack: XExecutionStack? = stacks.firstOrNull { it.thread == thread }

    override fun computeExecutionStacks(container: XExecutionStackContainer) = container.addExecutionStacks(stacks, true)
}

class JvmExecutionStack(private val session: XDebugSessionImpl, val thread: ThreadReference) : XExecutionStack(thread.name()) {
    private val frames: List<JvmStackFrame> by lazy {
        thread.frames().mapIndexed { depth, frame -> JvmStackFrame(session, thread, depth, frame.location()) }
    }

    override val topFrame: XStackFrame? get() = runCatching { frames.firstOrNull() }.getOrNull()

    override fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer) {
        val all = try {
            frames
        } catch (e: Exception) {
            return container.errorOccurred("Frames of thread '${thread.name()}' are not available: it is not suspended.")
        }
        container.addStackFrames(all.drop(firstFrameIndex), true)
    }
}

class JvmStackFrame(
    val session: XDebugSessionImpl,
    val thread: ThreadReference,
    private val depth: Int,
    val location: Location,
) : XStackFrame() {
    companion object {
        fun label(location: Location): String =
            "${location.method().name()}:${location.lineNumber()}, ${location.declaringType().name().substringAfterLast('.')}"
    }

    override val sourcePosition: XSourcePosition? by lazy { session.sources.positionOf(location) }

    override val evaluator: XDebuggerEvaluator = object : XDebuggerEvaluator() {
        override fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?) {
            val result = try {
                JvmValue(this@JvmStackFrame, evaluateNow(expression), null, null)
            } catch (e: Exception) {
                return callback.errorOccurred(e.message ?: e.toString())
            }
            callback.evaluated(result)
        }
    }

    fun jdiFrame(): StackFrame = thread.frame(depth)
    fun evaluateNow(expression: String): Any? = JvmEvaluator(this).evaluate(expression)
    fun label(): String = label(location)

    override fun customizePresentation(component: Appendable) {
        component.append(label())
    }

    override fun computeChildren(node: XCompositeNode) {
        val children = XValueChildrenList()
        try {
            val frame = jdiFrame()
            frame.thisObject()?.let { children.add("this", JvmValue(this, it, it.referenceType().name(), null)) }
            for (variable in frame.visibleVariables()) {
                children.add(variable.name(), JvmValue(this, fromJdi(frame.getValue(variable)), variable.typeName()) {
                    jdiFrame().setValue(variable, it)
                })
            }
        } catch (e: Exception) {
            return node.setErrorMessage("Frame values are not available: ${e.message ?: e}")
        }
        node.addChildren(children, true)
    }
}

/** A value of a paused frame; [assign] stores a new value where it came from, when it can be changed. */
class JvmValue(
    private val frame: JvmStackFrame,
    private val value: Any?,
    private val declaredType: String?,
    private val assign: ((Value?) -> Unit)?,
) : XValue() {
    override fun computePresentation(node: XValueNode) {
        val simpleType = (declaredType ?: typeNameOf(value)).substringAfterLast('.')
        when (value) {
            null -> node.setPresentation(simpleType, "null", false)
            is String -> node.setPresentation("String", "\"$value\"", false)
            is StringReference -> node.setPresentation("String", "\"${value.value()}\"", false)
            is Char -> node.setPresentation("char", "'$value'", false)
            is ArrayReference -> {
                val type = value.referenceType().name().substringAfterLast('.')
                node.setPresentation(type, "{${type.replaceFirst("[]", "[${value.length()}]")}@${value.uniqueID()}}", value.length() > 0)
            }
            is ObjectReference -> {
                val type = value.referenceType().name().substringAfterLast('.')
                node.setPresentation(type, "{$type@${value.uniqueID()}}", value.referenceType().allFields().any { !it.isStatic })
            }
            else -> node.setPresentation(typeNameOf(value), value.toString(), false)
        }
    }

    override fun computeChildren(node: XCompositeNode) {
        val children = XValueChildrenList()
        when (value) {
            is StringReference -> {}
            is ArrayReference -> {
                val componentType = value.referenceType().name().removeSuffix("[]")
                value.values.forEachIndexed { index, element ->
                    children.add("[$index]", JvmValue(frame, fromJdi(element), componentType) { value.setValue(index, it) })
                }
            }
            is ObjectReference -> value.referenceType().allFields().filter { !it.isStatic }.forEach { field ->
                children.add(field.name(), JvmValue(frame, fromJdi(value.getValue(field)), field.typeName()) { value.setValue(field, it) })
            }
        }
        node.addChildren(children, true)
    }

    override val modifier: XValueModifier?
        get() = if (assign == null || declaredType == null) null else object : XValueModifier() {
            override fun setValue(expression: XExpression, callback: XModificationCallback) {
                try {
                    assign.invoke(toJdi(frame.session.vm, frame.evaluateNow(expression.expression), declaredType))
                } catch (e: Exception) {
                    return callback.errorOccurred(e.message ?: e.javaClass.simpleName)
                }
                callback.valueModified()
            }
        }
}
