/*
 * Holds the result of a breakpoint removal as a serializable record, with McpDescription text on
 * each field: whether any breakpoint was removed, how many, and the total left.
 */
package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * EncodeDefault NEVER leaves breakpointId and message out of the encoded output whenever they are
 * still null.
 */
@Serializable
@ApiStatus.Internal
data class RemoveBreakpointResult(
  @property:McpDescription("Whether at least one breakpoint was removed.")
  val removed: Boolean,
  @property:McpDescription("Number of breakpoints removed at the requested location.")
  val removedCount: Int,
  @property:McpDescription("Removed breakpoint ID when operation targeted one ID.")
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val breakpointId: String? = null,
  @property:McpDescription("Current total number of breakpoints after removal.")
  val totalBreakpoints: Int,
  @property:McpDescription("Additional note when no matching breakpoint is found.")
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  val message: String? = null,
)
