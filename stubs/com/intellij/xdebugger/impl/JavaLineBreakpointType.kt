// Stand-in for the host's Java line-breakpoint type: `.java` files, on lines that hold code.
package com.intellij.xdebugger.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

class JavaBreakpointProperties : XBreakpointProperties<JavaBreakpointProperties>()

object JavaLineBreakpointType : XLineBreakpointType<JavaBreakpointProperties>("java-line") {
    private val noCode = Regex("""^(//.*|/\*.*|\*.*|[{}();\s]*|(package|import)\s.*)$""")

    override fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean {
        if (file.extension != "java") return false
        val text = runCatching { VfsUtilCore.loadText(file).lines().getOrNull(line) }.getOrNull() ?: return false
        // The verdict rests on the line's text alone, while the host checks the parsed Java code.
        return !noCode.matches(text.trim())
    }

    override fun createBreakpointProperties(file: VirtualFile, line: Int): JavaBreakpointProperties = JavaBreakpointProperties()
}
