package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * Serialized result of starting a debugger session. Fields marked EncodeDefault NEVER are left out
 * of the encoded output while they hold their default, so a client sees no runConfigurationName,
 * exitCode or fullOutputPath when null and no breakpointsMuted when false; sessionId, name, status
 * and output have no defaults and are always encoded.
 */
@ApiStatus.Internal
@Serializable
data class StartDebuggerSessionResult(
    @McpDescription("Session identifier to use as `sessionId` in subsequent debugger calls. Uses session name by default; if duplicate names exist, format is `<sessionName>#<executionId>`.")
    val sessionId: String,
    @McpDescription("Human-readable session name.")
    val name: String,
    @McpDescription("Current session state.")
    val status: SessionState,
    @McpDescription("Associated run configuration name, if available.")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val runConfigurationName: String? = null,
    @McpDescription("Whether breakpoints are globally muted for this debugger session.")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val breakpointsMuted: Boolean = false,
    @McpDescription("Process exit code. Absent when the tool returns before observing process termination, for example when the debuggee continues running after the session starts.")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val exitCode: Int? = null,
    @McpDescription("Captured process output snapshot. When additional output exists, `<truncated>` is appended to the preview.")
    val output: String,
    @McpDescription("Path to a temp file containing the full raw output. The file may continue growing while the process is still running and remains available while the IDE is running.")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val fullOutputPath: String? = null,
)
