// Stand-in for the host's MCP server helpers: project paths and VFS URLs.
package com.intellij.mcpserver.util

import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.project.Project
import java.nio.file.Path

private val vfsUrl = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")

/** Whether this text is a VFS URL such as `file://…` or `jar://…!/…`. */
fun String.looksLikeVfsUrl(): Boolean = vfsUrl.containsMatchIn(this)

/** Resolves [pathInProject] against the project's root; outside paths fail when [throwWhenOutside]. */
fun resolveInProject(project: Project, pathInProject: String, throwWhenOutside: Boolean = true): Path {
    val root = Path.of(project.basePath).toAbsolutePath().normalize()
    val resolved = root.resolve(pathInProject).normalize()
    if (throwWhenOutside && !resolved.startsWith(root)) {
        mcpFail("Path '$pathInProject' is outside the project.")
    }
    return resolved
}
