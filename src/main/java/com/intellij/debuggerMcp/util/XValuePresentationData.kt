package com.intellij.debuggerMcp.util

/**
 * Data class to hold extracted presentation data from XValuePresentation.
 */
data class XValuePresentationData(
    val name: String,
    val value: String?,
    val type: String?,
    @Suppress("unused")
    val hasChildren: Boolean
)
