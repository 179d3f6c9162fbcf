package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Result model for stack trace operations.
 */
@ApiStatus.Internal
@Serializable
data class StackResult(
  @property:McpDescription(description = "Stack frames for the selected thread, ordered from top (index 0) to older frames.")
  val frames: List<FrameInfo>,
  @property:[McpDescription(description = "Thread identifier used to fetch this stack.") EncodeDefault(EncodeDefault.Mode.NEVER)]
  val threadId: String? = null,
  @property:McpDescription(description = "Total frame count for the stack.")
  val totalFrames: Int
)
