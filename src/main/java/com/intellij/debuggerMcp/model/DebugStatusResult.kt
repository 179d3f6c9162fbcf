package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * @property sessions all currently known debug sessions
 * @property activeSessionId identifier of the active session, if any
 */
@Serializable
@ApiStatus.Internal
data class DebugStatusResult(
  @McpDescription(description = "All currently known debug sessions.")
  val sessions: List<SessionStatusInfo>,
  @McpDescription(description = "Identifier of the active session, if any.")
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val activeSessionId: String? = null,
)
