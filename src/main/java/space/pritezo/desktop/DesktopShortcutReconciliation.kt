/*
 * Result of a reconciliation: whether it completed, and the version directories still referenced.
 */
package space.pritezo.desktop

import java.nio.file.Path

internal data class DesktopShortcutReconciliation(
  val complete: Boolean,
  val referencedVersionDirectories: Set<Path> = emptySet(),
)
