/*
 * Describes one debugger breakpoint as a serializable data record for the MCP tool layer, and each
 * property carries an McpDescription that documents it to tool clients.
 */
package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * The optional file, line, condition and logExpression properties use EncodeDefault NEVER, so
 * whenever one equals its null default it is left out of the encoded object instead of being
 * written as null; a breakpoint without a condition simply has no condition key. Every other
 * property has no default and must be supplied, so it is always encoded, including false flags and
 * a hitCount of 0. Decoding input that lacks an optional key yields null for it.
 */
@Serializable
@ApiStatus.Internal
data class BreakpointInfo(
  @property:McpDescription(description = "Canonical breakpoint ID (stable across list/remove).")
  val id: String,
  @property:McpDescription(description = "Breakpoint type (line/exception/other).")
  val type: String,
  @property:McpDescription(description = "File path of the breakpoint as provided by the debugger (usually file URL).")
  @property:EncodeDefault(mode = EncodeDefault.Mode.NEVER)
  val file: String? = null,
  @property:McpDescription(description = "1-based breakpoint line when available.")
  @property:EncodeDefault(mode = EncodeDefault.Mode.NEVER)
  val line: Int? = null,
  @property:McpDescription(description = "Whether breakpoint is enabled.")
  val enabled: Boolean,
  @property:McpDescription(description = "Breakpoint ownership marker: `agent` if created/updated by MCP toolset, otherwise `user`.")
  val owner: BreakpointOwner,
  @property:McpDescription(description = "Conditional expression for triggering breakpoint, if set.")
  @property:EncodeDefault(mode = EncodeDefault.Mode.NEVER)
  val condition: String? = null,
  @property:McpDescription(description = "Evaluate-and-log expression of the logpoint, if set (the value logged when the line is reached).")
  @property:EncodeDefault(mode = EncodeDefault.Mode.NEVER)
  val logExpression: String? = null,
  @property:McpDescription(description = "Whether breakpoint logs source position when hit.")
  val isLogMessage: Boolean,
  @property:McpDescription(description = "Whether breakpoint logs stack trace when hit.")
  val isLogStack: Boolean,
  @property:McpDescription(description = "Whether breakpoint is temporary.")
  val temporary: Boolean,
  @property:McpDescription(description = "Breakpoint suspend policy (all/thread/none).")
  val suspendPolicy: String,
  @property:McpDescription(description = "Breakpoint hit count, 0 when unavailable.")
  val hitCount: Int
)
