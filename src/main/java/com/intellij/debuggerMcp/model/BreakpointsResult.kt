package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/** List of all breakpoints. */
@ApiStatus.Internal
@Serializable
data class BreakpointsResult(
  @property:McpDescription("List of currently configured breakpoints.")
  val breakpoints: List<BreakpointInfo>,
  @property:McpDescription("Total count.")
  val totalCount: Int,
  @property:McpDescription("Enabled count.")
  val enabledCount: Int,
  @property:McpDescription("Whether breakpoints are globally muted for the resolved debugger session.")
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val breakpointsMuted: Boolean = false,
)
