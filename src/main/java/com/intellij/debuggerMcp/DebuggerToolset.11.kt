package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.model.BreakpointSuspendPolicy
import com.intellij.debuggerMcp.model.SessionState
import com.intellij.debuggerMcp.model.SourcePosition
import com.intellij.debuggerMcp.util.computeStackFramesAsync
import com.intellij.debuggerMcp.util.findLineBreakpointType
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.util.looksLikeVfsUrl
import com.intellij.mcpserver.util.resolveInProject
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("SameParameterValue")
internal class DebuggerToolset : McpToolset {
  private fun sessionState(session: XDebugSession): SessionState = when {
    session.isStopped -> SessionState.STOPPED
    // A session that is both stopped and suspended reports STOPPED, because that check comes
    // first. Suspended and paused both map to PAUSED.
    session.isSuspended || session.isPaused -> SessionState.PAUSED
    else -> SessionState.RUNNING
  }

  private fun toSourcePosition(position: XSourcePosition?): SourcePosition? {
    if (position == null) {
      return null
    }
    // XSourcePosition lines are 0-based and SourcePosition lines are 1-based, so internal line 0
    // is reported as line 1.
    return SourcePosition(
      filePath = position.file.url,
      line = position.line + 1,
    )
  }

  private suspend fun collectStackFrames(stack: XExecutionStack): List<XStackFrame> {
    val frames = stack.computeStackFramesAsync()
    val top = stack.topFrame
    // The computed frames may not start with the top frame. It is prepended so callers always see
    // it first. With an empty list and a non-null top, the result is just the top frame.
    if (top != null && frames.firstOrNull() != top) {
      return listOf(top) + frames
    }
    return frames
  }

  private suspend fun countStackFrames(stack: XExecutionStack): Int {
    // The count includes a prepended top frame, so it matches what collectStackFrames returns.
    return collectStackFrames(stack).size
  }

  private fun BreakpointSuspendPolicy.toSuspendPolicy(): SuspendPolicy = when (this) {
    BreakpointSuspendPolicy.ALL -> SuspendPolicy.ALL
    BreakpointSuspendPolicy.THREAD -> SuspendPolicy.THREAD
    BreakpointSuspendPolicy.NONE -> SuspendPolicy.NONE
  }

  private fun resolveProjectFile(project: Project, filePath: String): VirtualFile {
    // Backslashes become forward slashes and surrounding whitespace is trimmed. The error message
    // still shows the raw input.
    val normalizedInput = FileUtilRt.toSystemIndependentName(filePath).trim()
    return resolvePath(project, normalizedInput) ?: mcpFail("File not found: $filePath")
  }

  private fun resolvePath(project: Project, path: String): VirtualFile? {
    val vfsUrl = when {
      path.looksLikeVfsUrl() -> path
      // Text before "!/" is the archive and text after it is the entry, with leading slashes
      // dropped. For example, "lib/a.jar!/com/X.class" gives archive "lib/a.jar" and entry
      // "com/X.class", rebuilt as a jar URL.
      path.contains("!/") -> {
        val separatorIndex = path.indexOf("!/")
        val archivePath = path.substring(0, separatorIndex)
        val entryPath = path.substring(separatorIndex + 2).trimStart('/')
        val archiveFile = resolveInProject(project, archivePath, false)
        VirtualFileManager.constructUrl("jar", "$archiveFile!/$entryPath")
      }
      else -> {
        val absolutePath = Path.of(path)
        // A relative path is resolved against the project. An absolute path is used as given.
        val resolvedPath = if (absolutePath.isAbsolute) absolutePath else resolveInProject(project, path)
        VfsUtilCore.pathToUrl(resolvedPath.toString())
      }
    }
    return VirtualFileManager.getInstance().refreshAndFindFileByUrl(vfsUrl)
  }

  private fun resolveFileByUrl(fileUrl: String): VirtualFile {
    val path = VfsUtilCore.urlToPath(fileUrl)
    // The cheap in-memory lookup runs first. A refresh from disk happens only for files the VFS
    // does not know yet.
    return LocalFileSystem.getInstance().findFileByPath(path)
      ?: LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
      ?: mcpFail("File not found: $fileUrl")
  }

  private fun tryResolveFileByUrl(fileUrl: String): VirtualFile? {
    val path = VfsUtilCore.urlToPath(fileUrl)
    return LocalFileSystem.getInstance().findFileByPath(path)
      ?: LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
  }

  /**
   * Resolves [filePath] in the project, or [currentFileUrl] when [filePath] is null.
   */
  private fun resolveTargetFile(
    project: Project,
    filePath: String?,
    currentFileUrl: String,
  ): VirtualFile {
    return filePath?.let { resolveProjectFile(project, it) } ?: resolveFileByUrl(currentFileUrl)
  }

  private suspend fun ensureExecutableLine(
    project: Project,
    file: VirtualFile,
    targetLine0: Int,
    filePathText: String,
    line1: Int,
  ) {
    // canPutBreakpointAt takes a 0-based line. The 1-based line1 is used only in the error text.
    val canSet = readAction {
      XDebuggerUtil.getInstance().canPutBreakpointAt(project, file, targetLine0)
    }
    if (!canSet) {
      mcpFail("Cannot set breakpoint at $filePathText:$line1 (not an executable location).")
    }
  }

  /**
   * Recreates a line breakpoint in [targetFile] at [targetLine0], keeping the temporary flag of the [existing] breakpoint.
   * Throws if line breakpoints are not supported for the file type.
   */
  private suspend fun recreateLineBreakpoint(
    breakpointManager: XBreakpointManager,
    project: Project,
    existing: XLineBreakpoint<*>,
    targetFile: VirtualFile,
    targetLine0: Int,
  ): XLineBreakpoint<*> {
    return readAction {
      val type = findLineBreakpointType(project, targetFile, targetLine0)
        ?: mcpFail("Line breakpoints are not supported for this file type.")
      @Suppress("UNCHECKED_CAST")
      val lineBreakpointType = type as XLineBreakpointType<XBreakpointProperties<*>>
      // Only the temporary flag carries over. Condition, logging and suspend policy start at their
      // defaults.
      breakpointManager.addLineBreakpoint(
        lineBreakpointType,
        targetFile.url,
        targetLine0,
        lineBreakpointType.createBreakpointProperties(targetFile, targetLine0),
        existing.isTemporary,
      )
    }
  }

  /**
   * Applies all settings from the provided parameters to [breakpoint] on EDT.
   */
  private suspend fun applyBreakpointSettings(
    breakpoint: XBreakpoint<*>,
    condition: String?,
    isLogMessage: Boolean,
    isLogStack: Boolean,
    temporary: Boolean,
    suspendPolicy: BreakpointSuspendPolicy,
    enabled: Boolean,
    logExpression: String? = null,
    messages: MutableList<String>,
  ) {
    // All setters run on the EDT.
    withContext(Dispatchers.EDT) {
      breakpoint.isEnabled = enabled
      breakpoint.suspendPolicy = suspendPolicy.toSuspendPolicy()
      breakpoint.condition = condition
      breakpoint.isLogMessage = isLogMessage
      breakpoint.isLogStack = isLogStack
      breakpoint.logExpression = logExpression
      if (breakpoint is XLineBreakpoint<*>) {
        breakpoint.isTemporary = temporary
      }
      else if (temporary) {
        messages.add("Temporary flag is only supported for line breakpoints.")
      }
    }
  }
}
