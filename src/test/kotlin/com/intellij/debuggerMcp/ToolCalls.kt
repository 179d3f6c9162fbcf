package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.SessionAction
import com.intellij.debuggerMcp.model.SessionState
import com.intellij.debuggerMcp.model.StartDebuggerSessionResult
import com.intellij.mcpserver.ProjectContextElement
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.assertThrows

/** Calls the toolset as the host does: the project in the coroutine context of the call. */
open class ToolCalls(val project: Project = Project(Path.of("example").toAbsolutePath().toString())) {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own toolset.
     */
    val tools = DebuggerToolset()

    /**
     * Tools find their project in the coroutine context of the call, so every call runs with a
     * ProjectContextElement.
     */
    fun <T> call(block: suspend DebuggerToolset.() -> T): T = runBlocking(ProjectContextElement(project)) { tools.block() }

    fun failure(block: suspend DebuggerToolset.() -> Any?): String =
        assertThrows<Exception> { call(block) }.message ?: ""

    fun assertFails(expected: String, block: suspend DebuggerToolset.() -> Any?) {
        val message = failure(block)
        // The check is for a substring, so expected may be any part of the message.
        assertTrue(message.contains(expected), "'$message' should contain '$expected'")
    }

    /** Sets a breakpoint at the line containing [text], starts Example with [arguments] and waits for its pause. */
    fun startPaused(text: String, arguments: String? = null): StartDebuggerSessionResult {
        call { set_breakpoint(filePath = "Example.java", line = lineOf(text)) }
        val started = call { start_debugger_session(configurationName = "Example", programArguments = arguments, graceWaitMs = 0) }
        // The 20-second timeout leaves room for compiling the program and launching the JVM before
        // the first hit.
        assertEquals(SessionState.PAUSED, call { control_session(started.sessionId, SessionAction.WAIT_FOR_PAUSE, timeout = 20_000) }.status)
        return started
    }

    /**
     * A session left running would give the next test's launch a "#" ID and make calls without
     * sessionId ambiguous.
     */
    @AfterEach
    fun stopSessions() = XDebuggerManager.getInstance(project).debugSessions.forEach { it.stop() }

    /** The 1-based line of Example.java that contains [text]. */
    fun lineOf(text: String): Int =
        Files.readAllLines(Path.of(project.basePath, "Example.java")).indexOfFirst { it.contains(text) } + 1
}
