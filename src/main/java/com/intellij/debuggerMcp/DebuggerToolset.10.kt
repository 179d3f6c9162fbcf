package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.SetVariableResult
import com.intellij.debuggerMcp.util.computePresentationAsync
import com.intellij.debuggerMcp.util.getStackFrame
import com.intellij.debuggerMcp.util.requireSuspended
import com.intellij.debuggerMcp.util.resolveSession
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.openapi.application.EDT
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.intellij.xdebugger.frame.XValueModifier
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

@Suppress("unused")
class DebuggerToolset : McpToolset {

    @McpTool(name = "xdebug_set_variable")
    @McpDescription(
        """
        |Mutates a variable value by path in the selected stack frame.
        |Use this tool to change state during debugging.
        |
        |Preconditions:
        |- Session must be suspended.
        |- Value must be modifiable.
        |- `path` should come from the current paused `xdebug_get_frame_values` / `xdebug_get_value_by_path` output.
        |
        |Path format is the same as in `xdebug_get_value_by_path`.
        |`newValue` must be a raw expression in the language of the current frame, and it must be assignable to the target value by the debugger/evaluator.
        |Do not pass JSON-escaped payloads or literal escape sequences such as `\\"text\\"`.
        |
        |Result:
        |- Returns oldValue/newValue/applied.
        |- Unsupported mutation returns an error with a textual message.
        |
        |Next call:
        |- Re-read value via `xdebug_get_value_by_path` or `xdebug_get_frame_values` to confirm.
    """
    )
    suspend fun set_variable(
        @McpDescription("Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list before reusing an old ID. Format: uses session name as ID by default; if multiple sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, the call fails. Default: null.")
        sessionId: String?,
        @McpDescription("Stack frame index as integer (0 = top frame). Obtain this from the current paused `xdebug_get_stack` result; do not reuse a cached frame index after `RESUME`, `STEP_*`, `xdebug_run_to_line`, or any change in paused location. If null, uses the top frame. Default: null.")
        frameIndex: Int?,
        @McpDescription("Path to target value, same format as `xdebug_get_value_by_path`. Use exact node names from the current paused `xdebug_get_frame_values` / `xdebug_get_value_by_path` output and refresh stale path tokens after the paused location changes.")
        path: List<String>,
        @McpDescription("New value expression to assign. Pass raw expression text in the language of the current frame; it must be assignable to the target value by the debugger/evaluator. Do not pass JSON-escaped payloads or literal backslash-escaped quoted text.")
        newValue: String,
    ): SetVariableResult {
        // An empty path is rejected before any session lookup or debugger work takes place.
        if (path.isEmpty()) mcpFail("Path cannot be empty. Provide at least one property name.")
        val project = currentCoroutineContext().project
        val session = resolveSession(project, sessionId)
        // The session must be suspended before a stack frame can be obtained.
        requireSuspended(session)
        val frame = getStackFrame(session, frameIndex)
        val targetValue = resolveValueByPath(frame, path)
        val oldPresentation = targetValue.computePresentationAsync()
        // A missing presentation value is reported as an empty string, not null.
        val oldValue = oldPresentation.value ?: ""

        // A value without a modifier fails here, before any expression is built or sent.
        val modifier = targetValue.modifier
            ?: mcpFail("Unsupported mutation: value is not modifiable.")

        val expression = XDebuggerUtil.getInstance().createExpression(newValue, null, null, EvaluationMode.EXPRESSION)
        val deferred = CompletableDeferred<Unit>()
        val callback = object : XValueModifier.XModificationCallback {
            override fun valueModified() {
                deferred.complete(Unit)
            }

            override fun errorOccurred(errorMessage: String) {
                deferred.completeExceptionally(Exception(errorMessage))
            }
        }

        // setValue is invoked on the EDT. The callback may fire later on any thread, so the
        // deferred is what carries the outcome back to this coroutine.
        withContext(Dispatchers.EDT) {
            modifier.setValue(expression, callback)
        }

        // An errorOccurred message, or any other exception from the wait, is reported as an
        // unsupported mutation rather than propagated.
        try {
            deferred.await()
        } catch (e: Exception) {
            mcpFail("Unsupported mutation: ${e.message}")
        }

        // Re-evaluate to get new value
        val refreshedValue = runCatching {
            // The path is resolved again on the same frame so the reported value comes from a
            // fresh node. If that resolution or presentation fails, the original node is presented
            // instead.
            val refreshed = resolveValueByPath(frame, path)
            refreshed.computePresentationAsync().value
        }.getOrElse {
            targetValue.computePresentationAsync().value
        }

        // Reaching this line means the modification callback succeeded, so applied is always true
        // here. When no presentation value is available, the caller's raw newValue text is echoed
        // back.
        return SetVariableResult(path, oldValue, refreshedValue ?: newValue, true)
    }

    companion object
}
