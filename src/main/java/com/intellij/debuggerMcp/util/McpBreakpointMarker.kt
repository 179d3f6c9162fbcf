package com.intellij.debuggerMcp.util

/**
 * Marker to identify breakpoints created by MCP tools.
 */
@Suppress("unused")
class McpBreakpointMarker
