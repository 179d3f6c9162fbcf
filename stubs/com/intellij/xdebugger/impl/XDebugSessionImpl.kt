// Stand-in for the host's debug session implementation.
package com.intellij.xdebugger.impl

import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.xdebugger.XDebugSession

abstract class XDebugSessionImpl : XDebugSession {
    /** Data that lives as long as the session. */
    val sessionData = UserDataHolderBase()

    /** Whether a pause brings the debugger forward. */
    @Volatile
    var attractOnPause: Boolean = true
}
