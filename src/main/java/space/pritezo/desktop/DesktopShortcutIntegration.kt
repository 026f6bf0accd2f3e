/*
 * Contract for reconciling shortcuts against an install root, given the preferred executable and
 * previously acknowledged executables.
 */
package space.pritezo.desktop

import java.nio.file.Path

internal interface DesktopShortcutIntegration {
  fun reconcile(
    installRoot: Path,
    preferredExecutable: Path,
    acknowledgedPreviousExecutables: Set<Path>,
  ): DesktopShortcutReconciliation
}
