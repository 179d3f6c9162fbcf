// Stand-in for the host's run-configuration launcher.
package com.intellij.mcpserver.util

import com.intellij.mcpserver.mcpFail
import com.intellij.xdebugger.XDebugSession
import java.nio.file.Path

/** What a launch reports: the session's ID, the process's exit code once ended, and its output. */
class RunConfigurationResult(val sessionId: String, val exitCode: Int?, val output: String, val outputPath: Path?)

@Suppress("UNUSED_PARAMETER")
suspend fun executeRunConfiguration(
    configurationName: String?,
    filePath: String?,
    line: Int?,
    timeout: Int,
    waitForProcessEnd: Boolean,
    programArguments: String?,
    workingDirectory: String?,
    envs: Map<String, String>?,
    debug: Boolean,
    sessionCallback: ((XDebugSession) -> Unit)?,
): RunConfigurationResult = mcpFail("No run configurations.")
