package space.pritezo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.Job

internal suspend fun finishApplication(
    renderer: DesktopWorkspaceWindowRenderer,
    exit: () -> Unit,
    closing: MutableState<Boolean>,
    signOutJob: MutableState<Job?>,
    failedExit: MutableState<(() -> Unit)?>,
    preferencesStore: DesktopPreferencesStore,
    windowState: WindowState,
    lastFloatingWindow: MutableState<DesktopFloatingWindowPreferences>,
) {
    // Re-entry guard: a second close request while shutdown is running is ignored.
    if (closing.value) return
    closing.value = true
    // Wait for any in-flight sign-out before closing the store.
    signOutJob.value?.join()
    // No store counts as success; only close() returning false fails.
    val failed = renderer.workspaceStore?.close()?.not() ?: false
    if (failed) {
        closing.value = false
        failedExit.value = exit
    } else {
        persistWindowState(preferencesStore, windowState, lastFloatingWindow)
        exit()
    }
}
