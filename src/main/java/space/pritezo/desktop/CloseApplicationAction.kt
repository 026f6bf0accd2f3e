/*
 * Wraps the application close routine as a no-argument function so it can be handed on as a () ->
 * Unit callback, forwarding every held scope, state holder, store and window state to
 * closeApplication unchanged.
 */
package space.pritezo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The MutableState fields are the caller's own holder objects, so values that closeApplication
 * writes to closing, signOutJob, failedExit or lastFloatingWindow are seen by whoever created
 * them.
 */
internal class CloseApplicationAction(
    private val applicationScope: ApplicationScope,
    private val shutdownScope: CoroutineScope,
    private val renderer: DesktopWorkspaceWindowRenderer,
    private val closing: MutableState<Boolean>,
    private val signOutJob: MutableState<Job?>,
    private val failedExit: MutableState<(() -> Unit)?>,
    private val preferencesStore: DesktopPreferencesStore,
    private val windowState: WindowState,
    private val lastFloatingWindow: MutableState<DesktopFloatingWindowPreferences>,
) : () -> Unit {
    /**
     * Each call passes the same holders, so state written by one call is visible to the next.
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
            lastFloatingWindow = lastFloatingWindow,
        )
    }
}
