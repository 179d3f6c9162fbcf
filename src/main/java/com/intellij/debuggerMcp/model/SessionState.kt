/*
 * Serializable states of a debug session, encoded as lowercase names through SerialName rather
 * than constant names.
 */
package com.intellij.debuggerMcp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
enum class SessionState {
  @SerialName("running") RUNNING,
  @SerialName("paused") PAUSED,
  @SerialName("stopped") STOPPED
}
