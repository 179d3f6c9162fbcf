// Stand-in for the host's MCP server API: toolsets, the project of a tool call, caller errors.
package com.intellij.mcpserver

import com.intellij.openapi.project.Project
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** A class whose @McpTool functions the host serves. */
interface McpToolset

/** A caller's error: the host answers it as an error result carrying the message. */
class McpExpectedError(message: String) : RuntimeException(message)

fun mcpFail(message: String): Nothing = throw McpExpectedError(message)

/** Carries the project into the coroutine context of a tool call. */
class ProjectContextElement(val project: Project) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<ProjectContextElement>
}

fun CoroutineContext.getProject(): Project =
    get(ProjectContextElement)?.project ?: mcpFail("No project in the context of this call.")

val CoroutineContext.project: Project
    @JvmName("projectOf")
    get() = getProject()
