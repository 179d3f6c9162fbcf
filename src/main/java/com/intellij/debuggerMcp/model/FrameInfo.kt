/*
 * Holds one debugger stack frame as a serializable record for MCP tools, whose index callers pass
 * back as frameIndex to address that frame.
 */
package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Because file and line use EncodeDefault NEVER, a null value is left out of the encoded output
 * entirely rather than written as null; note that index counts from 0 while line counts from 1.
 */
@ApiStatus.Internal
@Serializable
data class FrameInfo(
  @property:McpDescription("Rendered function/method frame label from debugger UI.")
  val presentation: String,
  @property:McpDescription("0-based frame index to use as `frameIndex` in other debugger tools.")
  val index: Int,
  @property:McpDescription("Source file path as provided by the debugger when available.")
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val file: String? = null,
  @property:McpDescription("1-based source line when available.")
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val line: Int? = null,
  @property:McpDescription("Whether this is the currently selected frame.")
  val isCurrent: Boolean,
)
