/*
 * Carries the outcome of a debugger session control action as a serializable value for an MCP tool
 * reply, pairing the resulting session state with an optional position, frame snapshot, mute flag,
 * context message and drained event tails.
 */
package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Every property except status is marked EncodeDefault NEVER, so a field still holding its default
 * is left out of the encoded output: a result with no position, message or events encodes as
 * status alone, and breakpointsMuted appears only when true. The event lists default to null, so
 * null omits them, while an empty list differs from the default and is still written.
 */
@Serializable
@ApiStatus.Internal
data class ControlResult(
  @property:McpDescription(description = "Session state after the control action.")
  val status: SessionState,
  @property:McpDescription(description = "Current source position when the session is paused (if available).")
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val newPosition: SourcePosition? = null,
  @property:McpDescription(description = "Snapshot of current frame values when the session is paused, using the same text format as `xdebug_get_frame_values` with `depth=0`.")
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val frameValues: String? = null,
  @property:McpDescription(description = "Whether breakpoints are globally muted for this debugger session.")
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val breakpointsMuted: Boolean = false,
  @property:McpDescription(description = "Additional context message for timeout/already-paused/already-stopped situations.")
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val message: String? = null,
  @property:McpDescription(
    description = "Latest drained breakpoint error events. Returned for any control_session action. " +
      "Indicates errors in breakpoints configuration like invalid conditional/log expressions. Currently populated only by JVM-based debuggers (Java, Kotlin, etc.)."
  )
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val breakpointErrorsTail: List<DebuggerEventEntry>? = null,
  @property:McpDescription(
    description = "Latest drained tracepoint output events. Returned only for DRAIN_EVENTS action. " +
      "Currently populated only by JVM-based debuggers (Java, Kotlin, etc.)."
  )
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val tracepointOutputsTail: List<DebuggerEventEntry>? = null
)
