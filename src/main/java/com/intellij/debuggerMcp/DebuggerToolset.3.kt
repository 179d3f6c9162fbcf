package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.ThreadInfo
import com.intellij.debuggerMcp.model.ThreadsResult
import com.intellij.debuggerMcp.util.computeExecutionStacksAsync
import com.intellij.debuggerMcp.util.requireSuspended
import com.intellij.debuggerMcp.util.resolveSession
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.xdebugger.frame.XExecutionStack
import kotlinx.coroutines.currentCoroutineContext

class DebuggerToolset : McpToolset {
    companion object

    /**
     * Pairs a stack with its position before sorting, so stacks of equal or unknown depth keep
     * their collected order.
     */
    private data class StackEntry(
        val stack: XExecutionStack,
        val frameCount: Int?,
        val index: Int,
        val isActive: Boolean,
    )

    @McpTool(name = "xdebug_get_threads")
    @McpDescription(
        """
        |Returns the list of threads in the debug session.
        |Use this tool to see all threads and their current status.
        |
        |Preconditions:
        |- Session must be suspended.
        |
        |Next call:
        |- Use `xdebug_get_stack` for the selected thread.
        |
        |Pagination:
        |- `offset`/`limit` are applied after collecting all stacks.
        |
        |Ordering:
        |- Active thread first.
        |- Remaining threads are sorted by descending stack depth.
        |
        |Schema fields: id, name, state, isCurrent, additionalInfo, additionalInfoTooltip, frameCount.
        |`additionalInfo`/`additionalInfoTooltip` use additional display info when available.
    """
    )
    suspend fun get_threads(
        @McpDescription(
            "Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list before reusing an old ID. Format: uses session name as ID by default; if multiple sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, the call fails. Default: null."
        )
        sessionId: String? = null,
        @McpDescription("Page size. Default: 50, max: 200.")
        limit: Int = 50,
        @McpDescription("Page offset. Default: 0.")
        offset: Int = 0,
    ): ThreadsResult {
        if (offset < 0) mcpFail("Offset cannot be negative.")
        if (limit <= 0) mcpFail("Limit must be positive.")
        // Oversized limits are capped rather than rejected, so a request for 500 returns at most
        // 200 and reports 200 back.
        val validLimit = limit.coerceAtMost(200)

        val session = resolveSession(currentCoroutineContext().project, sessionId)
        requireSuspended(session)
        // Being suspended does not guarantee a suspend context, so it is checked separately.
        val suspendContext = session.suspendContext
            ?: mcpFail("No suspend context available. The session may not be properly suspended.")

        val rawStacks = computeExecutionStacksAsync(suspendContext)
        val activeStack = suspendContext.activeExecutionStack
        val activeInRaw = activeStack != null && rawStacks.any { it === activeStack }
        // The active stack is not guaranteed to appear in the computed stacks, so one extra slot
        // is reserved for it when it is missing.
        val orderedStacks = ArrayList<XExecutionStack>(rawStacks.size + if (activeStack != null && !activeInRaw) 1 else 0)
        activeStack?.let { orderedStacks.add(it) }
        // The active stack was already added first, so it is skipped here by identity to avoid
        // listing it twice.
        for (stack in rawStacks) {
            if (stack !== activeStack) {
                orderedStacks.add(stack)
            }
        }

        // A stack whose frame count throws gets a null count rather than failing the whole call,
        // and the sort below places it after every stack with a known depth.
        val entries = orderedStacks.mapIndexed { index, stack ->
            val frameCount = runCatching { countStackFrames(stack) }.getOrNull()
            StackEntry(stack, frameCount, index, stack == activeStack)
        }
        // Active stack first, then deeper stacks; unknown depths last, original order breaks ties.
        val sortedEntries = entries.sortedWith { left, right ->
            val leftCount = left.frameCount
            val rightCount = right.frameCount
            when {
                left.isActive && !right.isActive -> -1
                right.isActive && !left.isActive -> 1
                leftCount == null && rightCount != null -> 1
                rightCount == null && leftCount != null -> -1
                // Descending by depth: 12 frames on the right and 5 on the left gives 7, so the
                // right entry comes first.
                leftCount != null && rightCount != null && rightCount != leftCount -> rightCount - leftCount
                else -> left.index - right.index
            }
        }

        val allThreadInfos = sortedEntries.map { entry ->
            val stack = entry.stack
            val frameCount = entry.frameCount
            // Blank display text is returned as null, the same as absent text.
            val additionalInfo = stack.additionalDisplayInfo?.text?.takeIf { it.isNotBlank() }
            val additionalTooltip = stack.additionalDisplayInfo?.tooltip?.takeIf { it.isNotBlank() }
            ThreadInfo(
                id = stack.displayName,
                name = stack.displayName,
                state = if (stack == activeStack) "paused" else "suspended",
                isCurrent = stack == activeStack,
                additionalInfo = additionalInfo,
                additionalInfoTooltip = additionalTooltip,
                frameCount = frameCount
            )
        }

        // An offset past the end yields an empty page, while the total still counts every thread.
        val page = allThreadInfos.drop(offset).take(validLimit)
        return ThreadsResult(page, offset, validLimit, allThreadInfos.size)
    }

}
