package com.intellij.debuggerMcp.model

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/** How a breakpoint suspends thread execution when hit. */
@ApiStatus.Internal
@Serializable
enum class BreakpointSuspendPolicy { ALL, THREAD, NONE }
