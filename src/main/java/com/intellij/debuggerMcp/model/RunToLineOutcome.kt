/*
 * Serializable result states of a run-to-line request, encoded under lowercase names.
 */
package com.intellij.debuggerMcp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
enum class RunToLineOutcome {
  @SerialName("paused") PAUSED,
  @SerialName("stopped") STOPPED,
  @SerialName("timeout") TIMEOUT,
}
