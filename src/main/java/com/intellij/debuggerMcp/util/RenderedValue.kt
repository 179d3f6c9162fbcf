package com.intellij.debuggerMcp.util

/**
 * Data class representing a rendered variable value.
 */
data class RenderedValue(val line: String, val presentation: XValuePresentationData)
