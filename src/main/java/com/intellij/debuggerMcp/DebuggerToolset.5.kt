package com.intellij.debuggerMcp

import com.intellij.debuggerMcp.util.RenderedValue
import com.intellij.debuggerMcp.util.computeChildrenAsync
import com.intellij.debuggerMcp.util.computePresentationAsync
import com.intellij.debuggerMcp.util.findChildByName
import com.intellij.debuggerMcp.util.getChildNames
import com.intellij.debuggerMcp.util.getStackFrame
import com.intellij.debuggerMcp.util.renderNameAndPresentation
import com.intellij.debuggerMcp.util.renderValueWithTree
import com.intellij.debuggerMcp.util.requireSuspended
import com.intellij.debuggerMcp.util.resolveSession
import com.intellij.mcpserver.getProject
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueContainer
import kotlinx.coroutines.currentCoroutineContext

class DebuggerToolset : McpToolset {

    @McpTool(name = "xdebug_get_value_by_path")
    @McpDescription(
        description = """
        |Gets the value of a nested object by following a path of property names.
        |Use this tool to drill down into complex objects and inspect their nested properties.
        |
        |Preconditions:
        |- Session must be suspended.
        |- Path must be non-empty and refer to names visible in the selected frame/object.
        |
        |The result is returned as:
        |- depth == 0: just the presentation of the value at the specified path
        |- depth > 0: the presentation of the value plus a pseudo-graphics tree of its children up to the requested depth
        |
        |Example: To get the value of obj.field.subField, use path = ["obj", "field", "subField"].
        |For array/list indexers, pass the index token as a regular path element (child name), e.g.
        |items[0].name -> path = ["items", "[0]", "name"].
        |Use exact child names from the current paused `xdebug_get_frame_values` / previous `xdebug_get_value_by_path` output
        |because index node names may differ by language/debugger (for example, "[0]" vs "0").
        |Refresh `path` tokens after `RESUME`, `STEP_*`, `xdebug_run_to_line`, or any other change in paused location.
        |
        |Next call:
        |- Use another `xdebug_get_value_by_path` call to continue drilling deeper.
        |- Use `xdebug_evaluate_expression` when direct name-path navigation is insufficient.
    """
    )
    suspend fun get_value_by_path(
        @McpDescription(
            description = "Debug session ID. Use the current ID returned by `xdebug_get_debugger_status` or `xdebug_start_debugger_session`. If a session has stopped, timed out, or disappeared, refresh the session list before reusing an old ID. Format: uses session name as ID by default; if multiple sessions share the same name, ID is `<sessionName>#<executionId>`. If null and exactly one active session exists, it is selected automatically. If multiple sessions are active and sessionId is omitted, the call fails. Default: null."
        )
        sessionId: String? = null,
        @McpDescription(
            description = "Stack frame index as integer (0 = top frame). Obtain this from the current paused `xdebug_get_stack` result; do not reuse a cached frame index after `RESUME`, `STEP_*`, `xdebug_run_to_line`, or any change in paused location. If null, uses the top frame. Default: null."
        )
        frameIndex: Int? = null,
        @McpDescription(
            description = "List of child names to navigate through, e.g. ['myObject', 'field', 'subField'] or ['items', '[0]', 'name']. Use exact node names from the current paused `xdebug_get_frame_values` / `xdebug_get_value_by_path` output and refresh stale path tokens after the paused location changes."
        )
        path: List<String>,
        @McpDescription(
            description = "Maximum depth for expanding children of the resolved value (0 = value only, 1 = immediate children, 2 = children + grandchildren, etc.). Default: 0."
        )
        depth: Int = 0
    ): String {
        // With an empty path the walk below would never leave the frame, and a frame is not a
        // value to render.
        if (path.isEmpty()) {
            mcpFail("Path cannot be empty. Provide at least one property name.")
        }
        // Negative depth is rejected outright rather than treated as 0, even though the check
        // further down would tolerate it.
        if (depth < 0) {
            mcpFail("Depth cannot be negative.")
        }

        val project = currentCoroutineContext().getProject()
        val session = resolveSession(project, sessionId)
        // Frames and their values exist only while the session is paused, so everything after this
        // depends on the suspension check.
        requireSuspended(session)

        val frame = session.getStackFrame(frameIndex)

        // The walk starts at the frame itself, which holds children but is not an XValue. Each
        // path token then moves one level down by exact child name.
        var currentContainer: XValueContainer = frame
        for ((pathIndex, propertyName) in path.withIndex()) {
            // Value nodes get their presentation computed before their children
            if (currentContainer is XValue) {
                currentContainer.computePresentationAsync()
            }

            val children = currentContainer.computeChildrenAsync()
            val child = children.findChildByName(propertyName)

            if (child == null) {
                val availableProperties = children.getChildNames()
                // The level is zero-based. For ["obj", "field"], a bad "field" is reported at
                // level 1, along with the names that do exist there so the caller can fix that
                // token.
                mcpFail("Property '$propertyName' not found at path level $pathIndex. Available properties: $availableProperties")
            }

            // Get the child value for the next iteration
            currentContainer = child
        }

        // Now currentContainer should be an XValue
        val resolvedValue = currentContainer as? XValue
            ?: mcpFail("Resolved container at path '${path.joinToString(".")}' is not a value.")

        // Use the last element in the path as the name
        val valueName = path.last()
        // The rendered name is the last token only. For ["items", "[0]", "name"] that is "name",
        // not the full dotted path.
        val rendered: RenderedValue = renderNameAndPresentation(valueName, resolvedValue)

        // Only compute children once, and only if needed
        val prefetchedChildren = when {
            // Children are fetched here only when the tree will show them, that is when depth is
            // at least 1 and the presentation reports children. They are handed to the renderer so
            // it does not compute them a second time.
            depth <= 0 || !rendered.presentation.hasChildren -> null
            else -> resolvedValue.computeChildrenAsync()
        }

        return renderValueWithTree(rendered, resolvedValue, depth, prefetchedChildren)
    }
}
