// Stand-in for the host's run configurations and their launch: one configuration for each Java class
// of the project with a `main`, compiled with the JDK's compiler and debugged through JDI.
package com.intellij.mcpserver.util

import com.intellij.execution.ExecutionEnvironment
import com.intellij.execution.RunProfile
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.ProjectSources
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.sun.jdi.Bootstrap
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong
import javax.tools.ToolProvider
import com.intellij.mcpserver.getProject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/** What a launch reports: the session's ID, the process's exit code once ended, and its output. */
class RunConfigurationResult(val sessionId: String, val exitCode: Int?, val output: String, val outputPath: Path?)

/** Runs the `main` of [mainClass], declared in [file]. */
class ApplicationConfiguration(override val name: String, val mainClass: String, val file: Path) : RunProfile

private const val OUTPUT_PREVIEW_LENGTH = 4_000
private val executionIds = Key.create<AtomicLong>("execution.ids")
private val mainMethod = Regex("""static\s+(public\s+)?void\s+main\s*\(""")

/** The run configurations of [sources]: one for each Java class with a `main`, named after the class. */
fun runConfigurations(sources: ProjectSources): List<ApplicationConfiguration> =
    sources.files.filter { (_, file) -> mainMethod.containsMatchIn(Files.readString(file)) }
        .map { (key, file) ->
            val mainClass = key.removeSuffix(".java").replace('/', '.')
            ApplicationConfiguration(mainClass.substringAfterLast('.'), mainClass, file)
        }

/**
 * Launches a configuration, chosen by [configurationName] or by the file at [filePath], under the
 * debugger; [sessionCallback] sees the session before the program runs.
 */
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
): RunConfigurationResult {
    // This stub does not use line, waitForProcessEnd or debug: filePath alone picks the
    // configuration and every launch runs under the debugger, although the call takes these as
    // options.
    val project = currentCoroutineContext().getProject()
    val sources = ProjectSources(Path.of(project.basePath))
    val configurations = runConfigurations(sources)
    val configuration = when {
        configurationName != null -> configurations.firstOrNull { it.name == configurationName }
            ?: mcpFail("Run configuration '$configurationName' not found. Available: ${configurations.map { it.name }}")
        filePath != null && line != null -> {
            val file = resolveInProject(project, filePath, false)
            configurations.firstOrNull { it.file.toAbsolutePath().normalize() == file }
                ?: mcpFail("No runnable entry point at $filePath:$line.")
        }
        else -> mcpFail("Provide configurationName, or filePath together with line.")
    }
    return withContext(Dispatchers.IO) { launch(project, sources, configuration, timeout, programArguments, workingDirectory, envs, sessionCallback) }
}

/** null or "" keeps [configured], whitespace-only clears it, anything else replaces it. */
private fun override(value: String?, configured: String?): String? = when {
    value.isNullOrEmpty() -> configured
    value.isBlank() -> null
    else -> value
}

private fun launch(
    project: Project,
    sources: ProjectSources,
    configuration: ApplicationConfiguration,
    timeout: Int,
    programArguments: String?,
    workingDirectory: String?,
    envs: Map<String, String>?,
    sessionCallback: ((XDebugSession) -> Unit)?,
): RunConfigurationResult {
    val classes = Files.createTempDirectory("debugger-mcp-classes")
    val compiler = ToolProvider.getSystemJavaCompiler()
    val errors = ByteArrayOutputStream()
    val compiled = compiler.run(null, errors, errors,
        *(listOf("-g", "-d", classes.toString()) + sources.files.values.map { it.toString() }).toTypedArray()) == 0
    if (!compiled) mcpFail("Compilation failed for ${configuration.name}:\n$errors")

    val connector = Bootstrap.virtualMachineManager().listeningConnectors().first { it.name() == "com.sun.jdi.SocketListen" }
    val arguments = connector.defaultArguments()
    arguments["localAddress"]?.setValue("localhost")
    arguments["port"]?.setValue("0")
    arguments["timeout"]?.setValue(timeout.coerceAtLeast(1).toString())
    val address = connector.startListening(arguments)
    val output = Files.createTempFile("debugger-mcp-output", ".log")
    val command = listOf(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-agentlib:jdwp=transport=dt_socket,server=n,suspend=y,address=$address",
        "-cp", classes.toString(), configuration.mainClass,
    ) + (override(programArguments, null)?.trim()?.split(Regex("\\s+")) ?: emptyList())
    val process = ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).apply {
        override(workingDirectory, project.basePath)?.let { directory(File(it.trim())) }
        envs?.let { environment().putAll(it) }
    }.start()
    val vm = try {
        connector.accept(arguments)
    } catch (e: Exception) {
        process.destroy()
        mcpFail("The debuggee did not connect within ${timeout}ms: ${e.message}")
    } finally {
        connector.stopListening(arguments)
    }

    val manager = XDebuggerManager.getInstance(project)
    val executionId = (project.getUserData(executionIds) ?: project.putUserDataIfAbsent(executionIds, AtomicLong())).incrementAndGet()
    val environment = ExecutionEnvironment(configuration, RunnerAndConfigurationSettings(configuration), executionId)
    val session = XDebugSessionImpl(project, environment, vm, process, sources)
    val nameShared = manager.debugSessions.any { it.sessionName == session.sessionName }
    manager.sessionStarted(session)
    sessionCallback?.invoke(session)
    session.start()

    val text = Files.readString(output)
    return RunConfigurationResult(
        sessionId = if (nameShared) "${session.sessionName}#$executionId" else session.sessionName,
        exitCode = if (process.isAlive) null else process.exitValue(),
        output = if (text.length > OUTPUT_PREVIEW_LENGTH) text.take(OUTPUT_PREVIEW_LENGTH) + "<truncated>" else text,
        outputPath = output,
    )
}
