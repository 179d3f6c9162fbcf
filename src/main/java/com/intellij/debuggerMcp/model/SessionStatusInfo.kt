package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * One debug session as reported by `xdebug_get_debugger_status`. currentPosition is left out of
 * the encoded JSON while null, which it is unless the session is paused.
 */
@Serializable
@ApiStatus.Internal
data class SessionStatusInfo(
  @property:McpDescription("Session ID to pass as `sessionId` in other debugger tools.")
  val id: String,
  @property:McpDescription("Human-readable session name.")
  val name: String,
  @property:McpDescription("Current session state.")
  val state: SessionState,
  @property:McpDescription("Run configuration of the session, or the session name when none is known.")
  val configuration: String,
  @property:McpDescription("Whether breakpoints are globally muted for this session.")
  val isMuted: Boolean,
  @property:McpDescription("Current source position when the session is paused.")
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val currentPosition: SourcePosition? = null,
)
