/*
 * Records whether a shortcut step finished, plus an optional referenced version directory.
 */
package space.pritezo.desktop

import java.nio.file.Path

internal data class DesktopShortcutStep(
    val complete: Boolean,
    val referencedVersionDirectory: Path? = null,
)
