/*
 * Records whether a breakpoint came from the user or the agent, serialized by the lowercase names
 * below.
 */
package com.intellij.debuggerMcp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

/** Provenance of a breakpoint. */
@ApiStatus.Internal
@Serializable
enum class BreakpointOwner {
  @SerialName("user") USER,
  @SerialName("agent") AGENT,
}
