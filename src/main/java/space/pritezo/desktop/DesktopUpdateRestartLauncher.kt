/*
 * Launches the updated executable through a new WindowsDesktopUpdateRestarter, also passing the
 * current executable (which may be null), and returns the restarter's readiness result.
 */
package space.pritezo.desktop

import java.nio.file.Path

internal class DesktopUpdateRestartLauncher(
    private val currentExecutable: Path?,
) {
    suspend operator fun invoke(updatedExecutable: Path): Boolean {
        return WindowsDesktopUpdateRestarter().launchAndAwaitReady(updatedExecutable, currentExecutable)
    }
}
