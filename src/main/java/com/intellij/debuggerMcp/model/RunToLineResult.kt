/*
 * Serializable run-to-line result carrying the session identifier, the outcome, and optional
 * position and message details for an MCP client.
 */
package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * With EncodeDefault NEVER, a null position or message is omitted from encoded output rather than
 * written as null.
 */
@Serializable
@ApiStatus.Internal
data class RunToLineResult(
  @property:McpDescription("Session identifier.")
  val sessionId: String,
  @property:McpDescription("Outcome after attempting run-to-line (paused/stopped/timeout).")
  val outcome: RunToLineOutcome,
  @property:McpDescription("Current position when outcome is paused and position is known.")
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val currentPosition: SourcePosition? = null,
  @property:McpDescription("Additional context message (timeout or errors).")
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val message: String? = null
)
