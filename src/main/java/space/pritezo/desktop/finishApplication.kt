/*
 * Handles window shutdown: closeApplication launches finishApplication on the shutdown scope,
 * which ignores repeat requests, waits for sign-out, closes the workspace store, then saves window
 * state and exits. If the store close fails, closing is reset and the exit callback is kept in
 * failedExit instead of being run. persistWindowState is also used on dispose and keeps
 * lastFloatingWindow current.
 */
package space.pritezo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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
    // While an attempt is running, further close requests return at once.
    if (closing.value) return
    closing.value = true
    // Waits for any running sign-out job to finish before the store is closed.
    signOutJob.value?.join()
    // A false result from close() means failure, while a null store counts as success; for
    // example, close() returning false gives failed = true.
    val failed = renderer.workspaceStore?.close()?.not() ?: false
    if (failed) {
        closing.value = false
        // Clearing closing lets the user try again, and failedExit keeps exit so it can be called
        // later.
        failedExit.value = exit
    } else {
        persistWindowState(preferencesStore, windowState, lastFloatingWindow)
        exit()
    }
}

/**
 * The window's close request: finishes on the shutdown scope and then exits the application.
 */
internal fun closeApplication(
    applicationScope: ApplicationScope,
    shutdownScope: CoroutineScope,
    renderer: DesktopWorkspaceWindowRenderer,
    closing: MutableState<Boolean>,
    signOutJob: MutableState<Job?>,
    failedExit: MutableState<(() -> Unit)?>,
    preferencesStore: DesktopPreferencesStore,
    windowState: WindowState,
    lastFloatingWindow: MutableState<DesktopFloatingWindowPreferences>,
) {
    // Each request starts its own coroutine; the closing flag in finishApplication stops
    // overlapping runs.
    shutdownScope.launch {
        finishApplication(
            renderer = renderer,
            exit = applicationScope::exitApplication,
            closing = closing,
            signOutJob = signOutJob,
            failedExit = failedExit,
            preferencesStore = preferencesStore,
            windowState = windowState,
            lastFloatingWindow = lastFloatingWindow,
        )
    }
}

/**
 * Saves the placement; while maximized the last floating bounds are kept, so restoring returns to
 * the earlier size instead of the screen size.
 */
internal fun persistWindowState(
    preferencesStore: DesktopPreferencesStore,
    windowState: WindowState,
    lastFloatingWindow: MutableState<DesktopFloatingWindowPreferences>,
) {
    val maximized = windowState.placement == WindowPlacement.Maximized
    // When the window reports floating bounds, they are stored in lastFloatingWindow and saved;
    // when it reports none, the last stored floating bounds are written instead.
    val floatingWindowPreferences = windowState.floatingWindowPreferencesOrNull()
        ?.also { persistedFloatingWindow -> lastFloatingWindow.value = persistedFloatingWindow }
        ?: lastFloatingWindow.value
    preferencesStore.updateWindow(maximized, floatingWindowPreferences)
}
