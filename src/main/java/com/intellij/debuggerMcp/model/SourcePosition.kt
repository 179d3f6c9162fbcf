/*
 * Serializable location in source code, made of a file path, a 1-based line and an optional
 * column.
 */
package com.intellij.debuggerMcp.model

import com.intellij.mcpserver.annotations.McpDescription
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/**
 * With EncodeDefault NEVER, a column left at its null default is omitted from encoded output
 * rather than written as null.
 */
@Serializable
@ApiStatus.Internal
data class SourcePosition(
    @property:McpDescription("File path as provided by the debugger (usually VirtualFile.url).")
    val filePath: String,
    @property:McpDescription("1-based line number.")
    val line: Int,
    @property:McpDescription("1-based column number when available.")
    @property:EncodeDefault(EncodeDefault.Mode.NEVER)
    val column: Int? = null,
)
