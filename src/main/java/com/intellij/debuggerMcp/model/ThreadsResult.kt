package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Paginated list of threads from the current debugger session.
 */
@ApiStatus.Internal
@Serializable
data class ThreadsResult(
    @property:McpDescription("Threads available in the suspended debug session (paginated).")
    val threads: List<ThreadInfo>,
    @property:McpDescription("Requested page offset.")
    val offset: Int,
    @property:McpDescription("Requested page limit.")
    val limit: Int,
    @property:McpDescription("Total known thread count.")
    val totalCount: Int,
)
