package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/** One breakpoint error or tracepoint output of a debug session. */
@Serializable
@ApiStatus.Internal
data class DebuggerEventEntry(
  @property:McpDescription("Text of the error or of the logged output.")
  val message: String,
  @property:McpDescription("Canonical ID of the breakpoint that produced the event.")
  val breakpointId: String,
)
