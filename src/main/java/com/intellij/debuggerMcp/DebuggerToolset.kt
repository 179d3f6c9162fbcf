package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.SessionState
import com.intellij.debuggerMcp.model.StartDebuggerSessionResult
import com.intellij.debuggerMcp.util.resolveSessionOrNull
import com.intellij.debuggerMcp.util.sessionId
import com.intellij.debuggerMcp.util.suppressBreakpointAttraction
import com.intellij.debuggerMcp.util.suppressBreakpointAttractionCallback
import com.intellij.mcpserver.getProject
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.util.executeRunConfiguration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay

class DebuggerToolset : McpToolset {
    companion object {
        private const val DEFAULT_TIMEOUT: Int = 60_000
        private const val DEFAULT_CONTROL_TIMEOUT: Int = 30_000
        private const val DEFAULT_START_GRACE_WAIT_MS: Int = 2_000
        private const val DEFAULT_THREADS_LIMIT: Int = 50
        private const val MAX_THREADS_LIMIT: Int = 200
        private const val DEFAULT_STACK_LIMIT: Int = 200
        private const val DEFAULT_EVENTS_LIMIT: Int = 100

        private const val SESSION_ID_DESCRIPTION =
            "Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. " +
                "If a session has stopped, timed out, or disappeared, refresh the session list before reusing an old ID. " +
                "Format: uses session name as ID by default; if multiple sessions share the same name, ID is `<sessionName>#<executionId>`. " +
                "If null and exactly one active session exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, the call fails. Default: null."
        private const val FRAME_INDEX_DESCRIPTION =
            "Stack frame index as integer (0 = top frame). Obtain this from the current paused `xdebug_get_stack` result; do not reuse a cached frame index after `RESUME`, `STEP_*`, `xdebug_run_to_line`, or any change in paused location. If null, uses the top frame. Default: null."
        private const val PAGE_OFFSET_DESCRIPTION = "Page offset. Default: 0."
        private const val BREAKPOINT_ID_DESCRIPTION =
            "Canonical breakpoint ID returned by `xdebug_set_breakpoint` or `xdebug_list_breakpoints`."
        private const val SET_BREAKPOINT_ID_DESCRIPTION =
            "Canonical breakpoint ID returned by `xdebug_set_breakpoint` or `xdebug_list_breakpoints`. " +
                "If provided, the tool runs in ID mode. Omit this or pass null in location mode; do not use placeholder strings such as empty string or fake path-like values. Default: null."
        private const val CURRENT_VALUE_PATH_DESCRIPTION =
            "Use exact node names from the current paused `xdebug_get_frame_values` / `xdebug_get_value_by_path` output and refresh stale path tokens after the paused location changes."
        private const val GET_VALUE_BY_PATH_PARAMETER_DESCRIPTION =
            "List of child names to navigate through, e.g. ['myObject', 'field', 'subField'] or ['items', '[0]', 'name']. " +
                "Use exact node names from the current paused `xdebug_get_frame_values` / `xdebug_get_value_by_path` output and refresh stale path tokens after the paused location changes."
        private const val SET_VARIABLE_PATH_DESCRIPTION =
            "Path to target value, same format as `xdebug_get_value_by_path`. Use exact node names from the current paused `xdebug_get_frame_values` / `xdebug_get_value_by_path` output and refresh stale path tokens after the paused location changes."
    }

    @McpTool(name = "xdebug_start_debugger_session")
    @McpDescription(
        """
        |Start a debugger session for either an existing run configuration by name or a code location
        |(`filePath` + `line`) in the current project.
        |Use this tool to start a debugger session.
        |Use this tool with either an existing run configuration name, or with `filePath` + `line`.
        |When using `filePath` + `line`, a line with a runnable method such as `main`, a test, or another executable
        |entry point will almost always work. If you are unsure which line to use, `get_run_configurations`
        |can help discover runnable locations in the file.
        |The session will be started and you can then use other debugger tools to control execution.
        |
        |Preconditions:
        |- When using `configurationName`, pass the exact existing run configuration name; do not pass a test method name or other derived target identifier.
        |- When using `filePath` + `line`, point at a runnable code location such as `main`, a test, or another executable entry point.
        |- Set at least one breakpoint first; otherwise the program may run to completion without pausing.
        |- Pass either `configurationName`, or `filePath` together with `line`. These modes are mutually exclusive.
        |
        |Behavior:
        |- Waits for session creation up to `timeout`.
        |- Applies a grace wait (`graceWaitMs`) after the session starts and returns refreshed state.
        |- Optional launch overrides (`programArguments`, `workingDirectory`, `envs`) are applied only for this debug launch and are not persisted.
        |- `get_run_configurations` is the source of truth for override support: only pass launch overrides when the selected run configuration reports `supportsDynamicLaunchOverrides=true`.
        |- Do not pass these override parameters unless you explicitly need to change the configured launch values for this debug launch.
        |- Missing/null override parameters keep existing run configuration values unchanged.
        |- For string overrides (`programArguments`, `workingDirectory`), missing/null or empty string (`""`) keeps the existing value unchanged.
        |- Pass a whitespace-only string such as `" "` to clear an existing value for this debug launch.
        |
        |Next call:
        |- `xdebug_control_session(action=WAIT_FOR_PAUSE)` to wait for first suspension.
        |- After pause, call `xdebug_get_stack` and `xdebug_get_frame_values` (or `xdebug_evaluate_expression`) for runtime evidence.
        |
        |Returns a flat result with debugger session metadata plus the execution snapshot fields from the launch:
        |- `sessionId`, `name`, `status`, and optional `runConfigurationName`
        |- `output` preview and optional `fullOutputPath`
        |- optional `exitCode` when process termination is already known
    """,
    )
    /**
     * Starts either by configuration name or by filePath plus line, then reports the session state
     * after the grace wait. Whether the two modes are mutually exclusive is decided by
     * executeRunConfiguration, not checked here.
     */
    suspend fun start_debugger_session(
        @McpDescription("Name of the existing run configuration to debug.")
        configurationName: String? = null,
        @McpDescription("File path relative to the project root. Provide together with `line` to start debugging from a code location.")
        filePath: String? = null,
        @McpDescription("1-based line number for `filePath`. Provide together with `filePath` and do not combine with `configurationName`.")
        line: Int? = null,
        @McpDescription("Timeout in milliseconds to wait for the debug session to start. Default: $DEFAULT_TIMEOUT.")
        timeout: Int = DEFAULT_TIMEOUT,
        @McpDescription("Grace wait in milliseconds after session starts to refresh state. Default: $DEFAULT_START_GRACE_WAIT_MS.")
        graceWaitMs: Int = DEFAULT_START_GRACE_WAIT_MS,
        @McpDescription("Optional program arguments override for this launch only. Pass this only when the selected run configuration reports `supportsDynamicLaunchOverrides=true` in `get_run_configurations`. Missing/null or empty string keeps the existing value; whitespace-only string clears it.")
        programArguments: String? = null,
        @McpDescription("Optional working directory override for this launch only. Pass this only when the selected run configuration reports `supportsDynamicLaunchOverrides=true` in `get_run_configurations`. Missing/null or empty string keeps the existing value; whitespace-only string clears it.")
        workingDirectory: String? = null,
        @McpDescription("Optional environment variable overrides for this launch only. Pass this only when the selected run configuration reports `supportsDynamicLaunchOverrides=true` in `get_run_configurations`. Missing/null keeps existing env unchanged; when provided, values are merged over existing env.")
        envs: Map<String, String>? = null,
    ): StartDebuggerSessionResult {
        // The project comes from the coroutine context of the tool call, so this must run inside
        // an MCP tool invocation.
        val project = currentCoroutineContext().getProject()
        // Arguments are positional, including the two bare booleans, so their order must match
        // executeRunConfiguration's parameter list exactly. The project-level
        // attraction-suppression callback is handed over here so the launch itself can use it.
        val autoStartResult = executeRunConfiguration(
            configurationName,
            filePath,
            line,
            timeout,
            false,
            programArguments,
            workingDirectory,
            envs,
            true,
            project.suppressBreakpointAttractionCallback(),
        )
        // Only the ID is kept from the launch result; the session is looked up again after the
        // wait because it may end in the meantime.
        val sessionId = autoStartResult.sessionId
        // Zero or negative graceWaitMs skips the pause entirely. With the default of 2000 ms, the
        // state below reflects the session about two seconds after it started.
        if (graceWaitMs > 0) {
            delay(graceWaitMs.toDuration(DurationUnit.MILLISECONDS))
        }
        // A null result means the session could not be resolved after the wait, for example
        // because the program ran to completion with no breakpoint hit.
        val session = project.resolveSessionOrNull(sessionId)
        if (session == null) {
            // No live session exists to read a name from, so the ID doubles as the name. Launch
            // output and exit code are still returned so the caller can see why it stopped.
            // breakpointsMuted is left at its default here.
            return StartDebuggerSessionResult(
                sessionId = sessionId,
                name = sessionId,
                status = SessionState.STOPPED,
                runConfigurationName = configurationName,
                exitCode = autoStartResult.exitCode,
                output = autoStartResult.output,
                fullOutputPath = autoStartResult.outputPath?.toString(),
            )
        }
        // Suppression is also applied to the resolved session itself, on top of the callback
        // passed at launch.
        session.suppressBreakpointAttraction()
        // runConfigurationName prefers the name from the session's run settings and falls back to
        // the requested name. In filePath/line mode with no settings attached, it ends up null.
        return StartDebuggerSessionResult(
            sessionId = session.sessionId,
            name = session.sessionName,
            status = sessionState(session),
            runConfigurationName = session.executionEnvironment?.runnerAndConfigurationSettings?.name ?: configurationName,
            breakpointsMuted = session.areBreakpointsMuted(),
            exitCode = autoStartResult.exitCode,
            output = autoStartResult.output,
            fullOutputPath = autoStartResult.outputPath?.toString(),
        )
    }

}
