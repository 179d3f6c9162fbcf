/*
 * Drives stepping, resuming, pausing and stopping of a debug session, then waits until the session
 * reports the expected event, a stop or a timeout. Every action goes through awaitOutcome. It
 * registers a listener before it triggers the action on the EDT, so an event fired during the
 * action is still seen. It then builds a ControlResult from whatever state the session is in
 * afterwards.
 */
package com.intellij.debuggerMcp.util

import com.intellij.debuggerMcp.model.ControlResult
import com.intellij.debuggerMcp.model.SessionAction
import com.intellij.debuggerMcp.model.SessionState
import com.intellij.debuggerMcp.model.SourcePosition
import com.intellij.mcpserver.mcpFail
import com.intellij.openapi.application.EDT
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** The session event that ends the wait after an action; a stop always ends it. */
private enum class Outcome { PAUSED, RESUMED, STOPPED }

suspend fun XDebugSession.performStep(action: SessionAction, timeout: Int): ControlResult =
    awaitOutcome(timeout, Outcome.PAUSED) {
        // A non-step action fails inside the EDT block after the listener is registered, and the
        // finally still removes the listener.
        when (action) {
            SessionAction.STEP_INTO -> stepInto()
            SessionAction.STEP_OVER -> stepOver(false)
            SessionAction.STEP_OUT -> stepOut()
            else -> mcpFail("$action is not a step action.")
        }
    }

/**
 * Completes on sessionResumed, so the call returns once the program runs again rather than at a
 * later pause.
 */
suspend fun XDebugSession.performResume(timeout: Int): ControlResult = awaitOutcome(timeout, Outcome.RESUMED) { resume() }

suspend fun XDebugSession.performPause(timeout: Int): ControlResult = awaitOutcome(timeout, Outcome.PAUSED) { pause() }

suspend fun XDebugSession.performStop(timeout: Int): ControlResult = awaitOutcome(timeout, Outcome.STOPPED) { stop() }

/** Waits for the session to pause; answers at once when it is already paused or stopped. */
suspend fun XDebugSession.waitForPause(timeout: Int): ControlResult = when {
    isStopped -> controlResult("Session is already stopped.")
    isSuspended -> controlResult("Session is already paused.")
    else -> awaitOutcome(timeout, Outcome.PAUSED) {}
}

/**
 * Runs [action] on the EDT with a listener in place, then waits up to [timeout] ms for [awaited]
 * (or a stop) and reports the state the session is in.
 */
private suspend fun XDebugSession.awaitOutcome(timeout: Int, awaited: Outcome, action: XDebugSession.() -> Unit): ControlResult {
    val done = CompletableDeferred<Unit>()
    val listener = object : XDebugSessionListener {
        override fun sessionPaused() {
            if (awaited == Outcome.PAUSED) done.complete(Unit)
        }

        override fun sessionResumed() {
            if (awaited == Outcome.RESUMED) done.complete(Unit)
        }

        override fun sessionStopped() {
            done.complete(Unit)
        }
    }
    addSessionListener(listener)
    try {
        withContext(Dispatchers.EDT) { action() }
        // A negative timeout is raised to zero, the shortest wait.
        val finished = withTimeoutOrNull(timeout.toLong().coerceAtLeast(0)) { done.await() } != null
        // The result reports the current state even after a timeout. The message is null only when
        // the awaited event or a stop arrived; a 500 ms PAUSED wait that expires says "Timeout
        // waiting for the session to be paused after 500ms."
        return controlResult(if (finished) null else "Timeout waiting for the session to be ${awaited.name.lowercase()} after ${timeout}ms.")
    } finally {
        removeSessionListener(listener)
    }
}

private fun XDebugSession.controlResult(message: String?): ControlResult {
    val status = when {
        isStopped -> SessionState.STOPPED
        isSuspended -> SessionState.PAUSED
        else -> SessionState.RUNNING
    }
    val position = currentPosition?.takeIf { status == SessionState.PAUSED }
    return ControlResult(
        status = status,
        newPosition = position?.let { SourcePosition(filePath = it.file.url, line = it.line + 1) },
        message = message,
    )
}
