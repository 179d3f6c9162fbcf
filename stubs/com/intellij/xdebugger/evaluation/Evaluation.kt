// Stand-in for the host's evaluation API: an evaluator that answers through a callback.
package com.intellij.xdebugger.evaluation

import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XValue

enum class EvaluationMode { EXPRESSION, CODE_FRAGMENT }

abstract class XDebuggerEvaluator {
    abstract fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?)

    interface XEvaluationCallback {
        fun evaluated(result: XValue)
        fun errorOccurred(errorMessage: String)
    }
}
