/*
 * Once the first frame has rendered, tries to start the running install; on success automatic
 * update checks begin, and otherwise the process is terminated with code 21.
 */
package space.pritezo.desktop

import androidx.compose.runtime.withFrameNanos

internal class AutomaticUpdateInstaller(
    private val updateManager: DesktopUpdateManager,
    private val renderer: DesktopWorkspaceWindowRenderer
) {
    suspend fun run() {
        // Wait for the first frame before touching the installer.
        withFrameNanos { }
        if (updateManager.startRunningInstall()) {
            updateManager.startAutomaticChecks()
        } else {
            renderer.terminateProcess(21)
        }
    }
}
