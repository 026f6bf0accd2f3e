package space.pritezo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Wraps closeApplication as a () -> Unit, so it can be passed as a close handler with all its
 * state captured.
 */
private class CloseApplicationAction(
    private val applicationScope: ApplicationScope,
    private val shutdownScope: CoroutineScope,
    private val renderer: DesktopWorkspaceWindowRenderer,
    private val closing: MutableState<Boolean>,
    private val signOutJob: MutableState<Job?>,
    private val failedExit: MutableState<(() -> Unit)?>,
    private val preferencesStore: DesktopPreferencesStore,
    private val windowState: WindowState,
    private val lastFloatingWindow: MutableState<DesktopFloatingWindowPreferences?>
) : () -> Unit {
    /**
     * Each call forwards the same captured states; this class has no guard against repeated calls.
     */
    override fun invoke() {
        closeApplication(
            applicationScope = applicationScope,
            shutdownScope = shutdownScope,
            renderer = renderer,
            closing = closing,
            signOutJob = signOutJob,
            failedExit = failedExit,
            preferencesStore = preferencesStore,
            windowState = windowState,
            lastFloatingWindow = lastFloatingWindow
        )
    }
}
