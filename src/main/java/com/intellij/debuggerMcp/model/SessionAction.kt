/*
 * Serializable set of actions a caller can request on a debugger session.
 */
package com.intellij.debuggerMcp.model

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
enum class SessionAction {
  STEP_INTO,
  STEP_OVER,
  STEP_OUT,
  RESUME,
  PAUSE,
  STOP,
  WAIT_FOR_PAUSE,
  DRAIN_EVENTS
}
