/*
 * Serializable record of one attempt to change a debugger variable, returned to callers as
 * structured data.
 */
package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Old and new values are kept as strings, and path lists the segments used to reach the variable.
 */
@Serializable
@ApiStatus.Internal
data class SetVariableResult(
    @property:McpDescription("Variable path used for mutation.")
    val path: List<String>,
    @property:McpDescription("Value before mutation.")
    val oldValue: String,
    @property:McpDescription("Value after mutation.")
    val newValue: String,
    @property:McpDescription("Whether mutation was applied.")
    val applied: Boolean,
)
