// Stand-in for the host's annotations library: only the marker this plug-in uses.
package org.jetbrains.annotations

object ApiStatus {
    /** Marks an API as internal to the plug-in. */
    annotation class Internal
}
