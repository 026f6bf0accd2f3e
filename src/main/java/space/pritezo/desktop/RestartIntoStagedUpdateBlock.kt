/*
 * Runs the pre-launch step and then the restart launcher. If the replacement reports ready, it
 * exits through the manager. Otherwise it calls onFailure and publishes RestartFailed. The
 * restartInProgress flag is cleared when this returns or throws.
 */
package space.pritezo.desktop

import java.nio.file.Path
import java.util.concurrent.CancellationException

private class RestartIntoStagedUpdateBlock(
    private val beforeLaunch: suspend () -> Boolean,
    private val manager: DesktopUpdateManager,
    private val executable: Path,
    private val onFailure: () -> Unit,
    private val ready: DesktopUpdateState.ReadyToRestart,
) {
    suspend operator fun invoke() {
        try {
            // Ordinary exceptions count as a failed restart. Cancellation is rethrown so the
            // coroutine still stops.
            val replacementReady = try {
                // If beforeLaunch returns false, the launcher is never called.
                beforeLaunch() && manager.restartLauncher(executable)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                false
            }
            if (replacementReady) {
                manager.exitAfterRestart()
            } else {
                onFailure()
                manager.mutableState.value = DesktopUpdateState.RestartFailed(ready.version, ready.critical, ready.notes)
            }
        } finally {
            manager.restartInProgress.set(false)
        }
    }
}
