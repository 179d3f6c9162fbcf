// Stand-in for the host's MCP server annotations: a tool function and the descriptions it serves.
package com.intellij.mcpserver.annotations

/** Marks a toolset function as an MCP tool; an empty name means the function's own name. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class McpTool(val name: String = "")

/** Describes a tool, a tool parameter or a field of a result to the MCP client. */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class McpDescription(val description: String)
