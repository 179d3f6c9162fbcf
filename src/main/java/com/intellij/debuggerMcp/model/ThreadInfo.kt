package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Information about an execution thread in a debug session.
 */
@Serializable
@ApiStatus.Internal
data class ThreadInfo(
  @property:McpDescription("Thread identifier to pass as `threadId` in `get_stack`.")
  val id: String,
  @property:McpDescription("Human-readable thread name.")
  val name: String,
  @property:McpDescription("Current thread status from debugger perspective.")
  val state: String,
  @property:McpDescription("Whether this thread is currently selected.")
  val isCurrent: Boolean,
  @property:EncodeDefault(EncodeDefault.Mode.NEVER)
  @property:McpDescription("Additional thread display info when available.")
  val additionalInfo: String? = null,
  @property:EncodeDefault(EncodeDefault.Mode.NEVER)
  @property:McpDescription("Tooltip for additional thread display info when available.")
  val additionalInfoTooltip: String? = null,
  @property:EncodeDefault(EncodeDefault.Mode.NEVER)
  @property:McpDescription("Number of stack frames when available.")
  val frameCount: Int? = null
)
