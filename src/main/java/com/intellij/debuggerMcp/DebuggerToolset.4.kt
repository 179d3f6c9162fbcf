package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.FrameInfo
import com.intellij.debuggerMcp.model.StackResult
import com.intellij.debuggerMcp.util.computeExecutionStacksAsync
import com.intellij.debuggerMcp.util.getFramePresentation
import com.intellij.debuggerMcp.util.getStackFrame
import com.intellij.debuggerMcp.util.renderValueTree
import com.intellij.debuggerMcp.util.requireSuspended
import com.intellij.debuggerMcp.util.resolveSession
import com.intellij.mcpserver.getProject
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.mcpFail
import kotlinx.coroutines.currentCoroutineContext

class DebuggerToolset : McpToolset {
    /**
     * Returns a paged list of stack frames from the specified debug session.
     *
     * @param sessionId Debug session ID. If null, the only active session is used.
     * @param threadId Thread ID to get stack for. If not specified, uses the current/active thread.
     * @param limit Max frames to return (must be > 0).
     * @param offset Page offset (must be >= 0). Default: 0.
     * @return The requested page of frames, the thread name and the total frame count
     */
    @McpTool(name = "xdebug_get_stack")
    @McpDescription(
        """
        |Returns the call stack for a thread in the debug session.
        |Use this tool to see the sequence of method calls that led to the current execution point.
        |
        |Preconditions:
        |- Session must be suspended.
        |
        |Behavior:
        |- `threadId` should come from `xdebug_get_threads` and matches the debugger thread display name (defaults to active thread).
        |- Includes frames even when source position is missing (file/line may be null).
        |
        |Pagination:
        |- `offset`/`limit` are applied after collecting the full stack.
        |
        |Frame fields include: index, file, line, isCurrent, presentation.
        |`file` is reported as provided by the debugger (no path normalization).
        |
        |Next call:
        |- Use frame index from the current paused result in `xdebug_get_frame_values`, `xdebug_get_value_by_path`, or `xdebug_evaluate_expression`.
        |- Do not reuse a cached `frameIndex` after `RESUME`, `STEP_*`, `xdebug_run_to_line`, or any change in paused location.
    """
    )
    suspend fun get_stack(
        @McpDescription(
            "Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or " +
                    "`xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list " +
                    "before reusing an old ID. Format: uses session name as ID by default; if multiple " +
                    "sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session " +
                    "exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, " +
                    "the call fails. Default: null.",
        )
        sessionId: String? = null,
        @McpDescription(
            "Thread ID to get stack for. This value should come from `xdebug_get_threads` and matches the " +
                    "debugger thread display name, not an opaque numeric ID. If not specified, uses the " +
                    "current/active thread. Default: null."
        )
        threadId: String? = null,
        @McpDescription("Max frames to return. Default: 200.")
        limit: Int = 200,
        @McpDescription("Page offset. Default: 0.")
        offset: Int = 0,
    ): StackResult {
        // Paging arguments are checked before the session is resolved, so bad input fails without
        // touching the debugger.
        if (offset < 0) mcpFail("Offset cannot be negative.")
        if (limit <= 0) mcpFail("Limit must be positive.")
        val project = currentCoroutineContext().getProject()
        val session = project.resolveSession(sessionId)
        // The suspend context and execution stacks are only read once the session is known to be
        // paused.
        session.requireSuspended()

        val suspendContext = session.suspendContext ?: mcpFail("No suspend context available.")
        // A blank threadId is treated like null, so it falls back to the active thread rather than
        // failing the name lookup.
        val normalizedThreadId = threadId?.takeIf { it.isNotBlank() }
        val stack = if (normalizedThreadId != null) {
            val stacks = suspendContext.computeExecutionStacksAsync()
            // Threads are matched by display name, and the first match wins if names repeat. On a
            // miss, the error lists the available names so the caller can retry.
            stacks.find { it.displayName == normalizedThreadId }
                ?: mcpFail("Thread '$normalizedThreadId' not found. Available threads: ${stacks.map { it.displayName }}")
        } else {
            suspendContext.activeExecutionStack ?: mcpFail("No active execution stack available.")
        }

        // The whole stack is collected before paging, so the reported total is exact even when
        // only one page is returned.
        val allFrames = collectStackFrames(stack)
        // An offset past the end gives an empty page, not an error. For example, with 250 frames,
        // offset 200 and limit 200 return frames 200..249, and offset 300 returns none.
        val frames = allFrames.drop(offset).take(limit)
        val frameInfos = frames.mapIndexed { index, frame ->
            val actualIndex = offset + index
            val position = frame.sourcePosition
            val presentation = frame.getFramePresentation()

            FrameInfo(
                presentation = presentation,
                frameIndex = actualIndex,
                file = position?.file?.url,
                line = position?.line?.plus(1),
                isCurrent = actualIndex == 0,
            )
        }

        // The total is the full stack size, not the page size, so callers can tell when to stop
        // paging.
        return StackResult(frameInfos, stack.displayName, allFrames.size)
    }

    /**
     * Returns the stack frame values of the current debug session as a tree structure.
     *
     * @param sessionId Debug session ID. If null, the only active session is used.
     * @param frameIndex Frame index (0 = top frame). If null, uses the top frame.
     * @param depth Expansion depth for nested objects (>= 0). 0 = only frame variables, 1 = +1 level, etc.
     * @return String representation of the value tree
     */
    @McpTool(name = "xdebug_get_frame_values")
    @McpDescription(
        """
        |Returns the values visible in the specified stack frame as a tree structure.
        |Use this tool to inspect local variables, parameters, and fields or other values available at a specific point in the call stack.
        |
        |Preconditions:
        |- Session must be suspended.
        |- Frame index should come from the current paused `xdebug_get_stack` result (0 = top frame).
        |
        |Format:
        |- Nodes that have children are marked with `+`.
        |
        |Next call:
        |- Use `xdebug_get_value_by_path` to drill into nested fields.
        |- Use `xdebug_evaluate_expression` for computed checks in the same frame.
        |- Do not reuse a cached `frameIndex` after `RESUME`, `STEP_*`, `xdebug_run_to_line`, or any change in paused location.
    """
    )
    suspend fun get_frame_values(
        @McpDescription(
            "Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or " +
                    "`xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list " +
                    "before reusing an old ID. Format: uses session name as ID by default; if multiple " +
                    "sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session " +
                    "exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, " +
                    "the call fails. Default: null."
        )
        sessionId: String?,
        @McpDescription(
            "Stack frame index as integer (0 = top frame). Obtain this from the current paused " +
                    "`xdebug_get_stack` result; do not reuse a cached frame index after `RESUME`, `STEP_*`, " +
                    "`xdebug_run_to_line`, or any change in paused location. If null, uses the top frame. Default: null."
        )
        frameIndex: Int?,
        @McpDescription(
            "Maximum depth for expanding nested objects (0 = no children (only frame variables), " +
                    "1 = variables with first level children, 2 = two levels of children, etc.). Default: 0."
        )
        depth: Int,
    ): String {
        // Depth is validated before any session lookup. Depth 0 renders only the frame's own
        // values.
        if (depth < 0) mcpFail("Depth cannot be negative.")
        val project = currentCoroutineContext().getProject()
        val session = project.resolveSession(sessionId)
        session.requireSuspended()
        val frame = session.getStackFrame(frameIndex)

        return frame.renderValueTree(depth)
    }

}
