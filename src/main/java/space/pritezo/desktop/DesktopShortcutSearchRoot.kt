/*
 * Holds a directory path and a depth limit for a shortcut search.
 */
package space.pritezo.desktop

import java.nio.file.Path

data class DesktopShortcutSearchRoot(
    val path: Path,
    val maxDepth: Int,
)
