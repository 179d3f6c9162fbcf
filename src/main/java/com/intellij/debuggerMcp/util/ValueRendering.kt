package com.intellij.debuggerMcp.util

import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XValue

/** One line `name = {type} value` for [value] under [name], with its presentation. */
suspend fun renderNameAndPresentation(name: String, value: XValue): RenderedValue {
    // The computed presentation has an empty name, so the caller's name is set here.
    val presentation = value.computePresentationAsync().copy(name = name)
    // Without a type there are no braces: `name = value`.
    val type = presentation.type?.let { "{$it} " } ?: ""
    return RenderedValue("$name = $type${presentation.value ?: ""}", presentation)
}

/**
 * The rendered value and, below it, its children as a pseudo-graphics tree down to [depth] levels;
 * [prefetchedChildren] are the value's children when the caller computed them already.
 */
suspend fun renderValueWithTree(
    rendered: RenderedValue,
    value: XValue,
    depth: Int,
    prefetchedChildren: List<Pair<String, XValue>>?,
): String = buildString { appendNode(rendered, value, depth, "", "", prefetchedChildren) }.trimEnd()

/** The values of [frame], one node a line, each expanded down to [depth] levels. */
suspend fun renderValueTree(frame: XStackFrame, depth: Int): String = buildString {
    // Every frame value is a root at full depth; trimEnd drops the final newline.
    for ((name, value) in frame.computeChildrenAsync()) {
        appendNode(renderNameAndPresentation(name, value), value, depth, "", "", null)
    }
}.trimEnd()

@JvmName("renderValueTreeOf")
suspend fun XStackFrame.renderValueTree(depth: Int): String = renderValueTree(this, depth)

/** Appends one node, marked with `+` when it has children, then its children while depth remains. */
private suspend fun StringBuilder.appendNode(
    rendered: RenderedValue,
    value: XValue,
    depth: Int,
    linePrefix: String,
    childPrefix: String,
    prefetchedChildren: List<Pair<String, XValue>>?,
) {
    // The `+ ` goes after the tree prefix, e.g. `├─ + inner = ...`.
    append(linePrefix).append(if (rendered.presentation.hasChildren) "+ " else "").append(rendered.line).append('\n')
    // At depth 0, or when the value has no children, the host is never asked for children.
    if (depth <= 0 || !rendered.presentation.hasChildren) return
    // Prefetched children serve only the root; every deeper level passes null and computes its
    // own.
    val children = prefetchedChildren ?: value.computeChildrenAsync()
    children.forEachIndexed { index, (name, child) ->
        val last = index == children.lastIndex
        // The last child gets `└─ ` and a blank continuation; the others get `├─ ` and `│`, so the
        // line runs on to the next sibling.
        appendNode(
            renderNameAndPresentation(name, child), child, depth - 1,
            childPrefix + if (last) "└─ " else "├─ ",
            childPrefix + if (last) "   " else "│  ",
            null,
        )
    }
}
