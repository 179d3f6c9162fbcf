package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Result of setting or updating a breakpoint, including the canonical identifier and a short line excerpt.
 *
 * @property breakpointId Canonical breakpoint identifier. Absent for mute-only operations.
 * @property previousBreakpointId Previous canonical identifier when a line breakpoint was relocated.
 * @property added Details of the created or updated breakpoint. Absent for mute-only operations.
 * @property totalBreakpoints Total number of breakpoints after the operation.
 * @property lineText Short excerpt of the actual source line where the breakpoint resides. Present for line breakpoints only.
 * @property breakpointsMuted Whether breakpoints are globally muted for the resolved debugger session.
 * @property message Additional note when requested and actual positions differ.
 */
@ApiStatus.Internal
@Serializable
data class SetBreakpointResult(
    @property:McpDescription("Canonical breakpoint ID. Absent for breakpoint mute-only operations.")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val breakpointId: String? = null,
    @property:McpDescription("Previous canonical breakpoint ID when operation relocated an existing line breakpoint.")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val previousBreakpointId: String? = null,
    @property:McpDescription("Details of the newly added or updated breakpoint. Absent for breakpoint mute-only operations.")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val added: BreakpointInfo? = null,
    @property:McpDescription("Current total number of breakpoints after operation.")
    val totalBreakpoints: Int,
    @property:McpDescription("Short excerpt of the actual source line where the breakpoint resides, truncated when needed. Present for line breakpoints only.")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val lineText: String? = null,
    @property:McpDescription("Whether breakpoints are globally muted for the resolved debugger session.")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val breakpointsMuted: Boolean = false,
    @property:McpDescription("Additional note when requested and actual positions differ.")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val message: String? = null,
)
