package com.intellij.debuggerMcp

import com.intellij.mcpserver.ProjectContextElement
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.assertThrows

/** Calls the toolset as the host does: the project in the coroutine context of the call. */
open class ToolCalls(val project: Project = Project(Path.of("example").toAbsolutePath().toString())) {
    val tools = DebuggerToolset()

    fun <T> call(block: suspend DebuggerToolset.() -> T): T = runBlocking(ProjectContextElement(project)) { tools.block() }

    fun failure(block: suspend DebuggerToolset.() -> Any?): String =
        assertThrows<Exception> { call(block) }.message ?: ""

    fun assertFails(expected: String, block: suspend DebuggerToolset.() -> Any?) {
        val message = failure(block)
        assertTrue(message.contains(expected), "'$message' should contain '$expected'")
    }

    /** The 1-based line of Example.java that contains [text]. */
    fun lineOf(text: String): Int =
        Files.readAllLines(Path.of(project.basePath, "Example.java")).indexOfFirst { it.contains(text) } + 1
}
