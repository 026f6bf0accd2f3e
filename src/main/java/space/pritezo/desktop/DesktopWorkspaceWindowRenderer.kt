/*
 * Builds the desktop application's single undecorated main window as a composable and ties its
 * lifetime to saving workspace and window preferences. Saved preferences set the window's first
 * placement, position and size, and every later placement or bounds change is written back. Inside
 * the window, the auth controller's state decides whether the auth gate or the signed-in workspace
 * is shown, with the two crossfading. Every exit goes through finishApplication, which waits for
 * any running sign-out, closes the shared workspace store, and then either exits or shows a dialog
 * offering to quit without saving. The workspaceStore field is shared between session switches,
 * the exit path and disposal.
 */
package space.pritezo.desktop

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import io.ktor.client.HttpClient
import java.awt.Dimension
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Holds the dependencies the window needs; callers render the content lambda, and the only mutable
 * state outside composition is workspaceStore.
 */
internal class DesktopWorkspaceWindowRenderer(
    private val applicationScope: ApplicationScope,
    private val configuration: DesktopConfiguration,
    internal val developerDiagnostics: DesktopDeveloperDiagnostics,
    private val httpFailureTelemetry: DesktopHttpFailureTelemetryBridge,
    private val clientExceptionTelemetry: DesktopClientExceptionTelemetryBridge,
    private val clientExceptionTelemetryScope: CoroutineScope,
    private val deepLinks: DesktopDeepLinkCoordinator,
    private val httpClient: HttpClient,
    internal val terminateProcess: (Int) -> Unit,
    internal val ioDispatcher: CoroutineDispatcher,
    internal val defaultDispatcher: CoroutineDispatcher,
) {
    /**
     * Null until the first signed-in workspace is composed, then reused by later sessions while it
     * is not closed; finishApplication closes it, and disposal and "Quit anyway" call
     * discardPendingSave on it.
     */
    internal var workspaceStore: DesktopWorkspaceStore? = null

    /**
     * Runs inside ApplicationScope so that exitApplication is reachable from closeApplication.
     */
    val content: @Composable () -> Unit = {
        with(applicationScope) {
            // Remembered outside the Window, so exit and sign-out coroutines launched here are not
            // tied to the window content's own scope.
            val shutdownScope = rememberCoroutineScope()
            // Blocks a second exit while one is running, and is passed to SignedInDesktop while
            // shutdown is under way.
            var closing by remember { mutableStateOf(false) }
            // The running sign-out action; finishApplication joins it so the store is not closed
            // while sign-out is still working.
            var signOutJob by remember { mutableStateOf<Job?>(null) }
            // Non-null only after a failed save; it holds the exit that was held back, and it
            // makes the "Unable to exit cleanly" dialog show.
            var failedExit by remember { mutableStateOf<(() -> Unit)?>(null) }

            DisposableEffect(Unit) {
                onDispose {
                    // Runs when the whole application content leaves composition; with no store
                    // created yet, nothing happens.
                    workspaceStore?.discardPendingSave()
                }
            }
            val windowIcon = desktopApplicationIconPainter()
            val preferencesStore = remember { DesktopPreferencesStore() }
            // Read once per store, so later preference writes do not change the placement,
            // position or size chosen at start-up.
            val initialPreferences = remember(preferencesStore) { preferencesStore.snapshot() }
            val floatingWindow = initialPreferences.floatingWindow
            // Starts from the saved floating bounds and is replaced each time the window reports
            // floating bounds, so a maximized window still has bounds to save.
            var lastFloatingWindow by remember { mutableStateOf(floatingWindow) }
            var desktopDarkTheme by remember { mutableStateOf(initialPreferences.darkTheme) }
            val windowShortcutDispatcher = remember { DesktopWindowShortcutDispatcher() }
            // The saved maximized flag alone picks the starting placement.
            val placement = if (initialPreferences.maximized) {
                WindowPlacement.Maximized
            } else {
                WindowPlacement.Floating
            }
            // Both coordinates must be saved to restore an absolute position; for example xDp =
            // 120 with yDp = null centres the window.
            val position = if (floatingWindow.xDp != null && floatingWindow.yDp != null) {
                WindowPosition.Absolute(floatingWindow.xDp.dp, floatingWindow.yDp.dp)
            } else {
                WindowPosition(Alignment.Center)
            }
            // The size always comes from the saved floating dimensions, even when the window
            // starts maximized.
            val windowState = rememberWindowState(
                placement = placement,
                position = position,
                size = DpSize(floatingWindow.widthDp.dp, floatingWindow.heightDp.dp),
            )

            // Falls back to the last known floating bounds while the window is maximized.
            fun persistWindowState() {
                val maximized = windowState.placement == WindowPlacement.Maximized
                // A non-null result also refreshes lastFloatingWindow, keeping it in step with the
                // collector below.
                val floatingWindowPreferences = windowState.floatingWindowPreferencesOrNull()
                    ?.also { persistedFloatingWindow -> lastFloatingWindow = persistedFloatingWindow }
                    ?: lastFloatingWindow
                preferencesStore.updateWindow(maximized, floatingWindowPreferences)
            }

            // Runs in shutdownScope so it can suspend on the sign-out join and on the store close
            // before calling exit.
            fun finishApplication(exit: () -> Unit) {
                shutdownScope.launch {
                    // The check runs inside the coroutine, so a repeated close request while one
                    // is running does nothing.
                    if (closing) return@launch
                    closing = true
                    // With no sign-out started, signOutJob is null and there is nothing to wait
                    // for.
                    signOutJob?.join()
                    // A null store means close() is never called, and that counts as saved. A false
                    // answer or any throwable from close() counts as a failed save.
                    val saved = runCatching { workspaceStore?.close() ?: true }.getOrDefault(false)
                    // Window state is persisted only on a successful save, right before exit runs.
                    if (saved) {
                        persistWindowState()
                        exit()
                    } else {
                        // Clearing closing lets the user try again, and storing exit opens the
                        // dialog that can still run it.
                        closing = false
                        failedExit = exit
                    }
                }
            }

            // Shared by the window's close request and the custom title bar's close action.
            fun closeApplication() {
                finishApplication {
                    exitApplication()
                }
            }

            // collectLatest writes every change of placement or floating bounds; for example,
            // maximizing gives null floating preferences, so maximized = true is stored with the
            // last known floating bounds.
            LaunchedEffect(windowState, preferencesStore) {
                snapshotFlow { windowState.placement to windowState.floatingWindowPreferencesOrNull() }
                    .collectLatest { (currentPlacement, floatingWindowPreferences) ->
                        floatingWindowPreferences?.let { persistedFloatingWindow ->
                            lastFloatingWindow = persistedFloatingWindow
                        }
                        preferencesStore.updateWindow(
                            currentPlacement == WindowPlacement.Maximized,
                            floatingWindowPreferences ?: lastFloatingWindow,
                        )
                    }
            }
            // Writes the final window state once more when the window state or preferences store
            // is disposed.
            DisposableEffect(preferencesStore, windowState) {
                onDispose {
                    persistWindowState()
                }
            }

            // The window is undecorated, so the title bar below supplies the close action; key
            // events go to the shortcut dispatcher shared with the workspace.
            Window(
                onCloseRequest = ::closeApplication,
                state = windowState,
                title = configuration.appDisplayName,
                icon = windowIcon,
                undecorated = true,
                onKeyEvent = windowShortcutDispatcher::dispatch,
            ) {
                // This scope lives with the window content and shadows the constructor's
                // applicationScope inside this block.
                val applicationScope = rememberCoroutineScope()
                // Recreated only when configuration, scope or HTTP client change; auth diagnostics
                // go to auth-diagnostics.log under the app data root.
                val authController = remember(configuration, applicationScope, httpClient) {
                    DesktopClerkAuthController(
                        configuration,
                        applicationScope,
                        httpClient,
                        diagnosticsLog = DesktopAuthDiagnosticsLog(
                            DesktopAppData.root.resolve("auth-diagnostics.log"),
                            configuration.appVersion,
                        ),
                        onSignedOut = {},
                    )
                }
                val authState by authController.state.collectAsState()
                // Keyed on the state's class, so diagnostics are recorded when the kind of state
                // changes, not for each new instance of the same kind.
                LaunchedEffect(authState::class) {
                    developerDiagnostics.recordAuthState(authState)
                }
                // This one flag drives which surface is visible, the root colour and whether the
                // dark theme applies.
                val workspaceReady = authState is DesktopAuthState.SignedIn
                val animationsEnabled = remember { desktopAnimationsEnabled() }
                var lastAuthSurfaceState by remember { mutableStateOf<DesktopAuthState>(DesktopAuthState.Loading) }
                var lastSignedInSessionId by remember { mutableStateOf<String?>(null) }
                // Null whenever the state is not SignedIn.
                val currentSignedInSessionId = (authState as? DesktopAuthState.SignedIn)?.sessionId
                // The auth gate keeps showing its last state while it fades out after sign-in.
                val authSurfaceState = if (authState is DesktopAuthState.SignedIn) {
                    lastAuthSurfaceState
                } else {
                    authState
                }
                // Keeps the last signed-in session id after sign-out, so the workspace keeps
                // composing while it fades out.
                val workspaceSessionId = currentSignedInSessionId ?: lastSignedInSessionId
                // Runs after each successful composition, so the fallbacks above read the values
                // from earlier frames; on the first SignedIn frame the gate still shows the
                // previous non-signed-in state.
                SideEffect {
                    if (authState !is DesktopAuthState.SignedIn) {
                        lastAuthSurfaceState = authState
                    }
                    currentSignedInSessionId?.let { sessionId ->
                        lastSignedInSessionId = sessionId
                    }
                }
                // Reassigned on every recomposition of the window content.
                window.minimumSize = Dimension(780, 680)
                // Re-applies a saved maximized placement once the window exists, then brings the
                // window to the front.
                LaunchedEffect(window, initialPreferences) {
                    if (initialPreferences.maximized && windowState.placement != WindowPlacement.Maximized) {
                        windowState.placement = WindowPlacement.Maximized
                    }
                    window.toFront()
                }
                // Restart-driven exits also pass through finishApplication, so the workspace is
                // closed before terminateProcess(0); if that save fails, "Quit anyway" calls
                // terminateProcess(0) instead.
                val updateManager = remember(configuration, httpClient, applicationScope) {
                    DesktopUpdateManager(
                        configuration,
                        httpClient,
                        applicationScope,
                        ioDispatcher,
                        exitAfterRestart = {
                            finishApplication {
                                terminateProcess(0)
                            }
                        },
                    )
                }
                // Starts the automatic installer once for each update manager, giving it this
                // renderer.
                LaunchedEffect(updateManager) {
                    AutomaticUpdateInstaller(updateManager, this@DesktopWorkspaceWindowRenderer).run()
                }
                // The auth controller is initialised once for each controller instance.
                LaunchedEffect(authController) {
                    initializeAuthController(authController)
                }
                // Deep link handling, app data directory creation and file dialog prewarming each
                // run once for the window's lifetime.
                LaunchedEffect(Unit) {
                    deepLinks.start()
                }
                LaunchedEffect(Unit) {
                    DesktopAppData.ensureExists()
                }
                LaunchedEffect(Unit) {
                    prewarmFileDialog(this@DesktopWorkspaceWindowRenderer)
                }
                // The night canvas shows only when signed in with the dark theme; otherwise the
                // auth surface colour is used, animated over 520 ms or snapped when animations are
                // off.
                val rootColor by animateColorAsState(
                    targetValue = if (workspaceReady) {
                        if (desktopDarkTheme) VxbeDesktopColors.nightCanvas else VxbeDesktopColors.authSurface
                    } else {
                        VxbeDesktopColors.authSurface
                    },
                    animationSpec = if (animationsEnabled) {
                        tween(520, easing = FastOutSlowInEasing)
                    } else {
                        snap()
                    },
                    label = "Desktop root arrival color",
                )

                // The dark theme applies only once the workspace is ready, so the auth gate always
                // gets false.
                VxbeDesktopTheme(workspaceReady && desktopDarkTheme) {
                    // "Stay open" and dismissing both clear failedExit; "Quit anyway" discards the
                    // pending save, persists window state and runs the held exit without saving.
                    failedExit?.let { exit ->
                        AlertDialog(
                            onDismissRequest = { failedExit = null },
                            confirmButton = {
                                VxbeButton({ failedExit = null }) {
                                    Text("Stay open")
                                }
                            },
                            dismissButton = {
                                VxbeButton({
                                    workspaceStore?.discardPendingSave()
                                    persistWindowState()
                                    exit()
                                }) {
                                    Text("Quit anyway")
                                }
                            },
                            title = { Text("Unable to exit cleanly") },
                            text = { Text("Pending workspace changes could not be saved.") },
                        )
                    }
                    Surface(Modifier.fillMaxSize(), color = rootColor) {
                        Column(Modifier.fillMaxSize()) {
                            // The close button goes through the same save-then-exit path as the
                            // window's close request.
                            DesktopWindowTitleBar(windowState, !workspaceReady, ::closeApplication)
                            Box(Modifier.weight(1f).fillMaxSize()) {
                                // Both surfaces share one Box, so during a switch they overlap;
                                // the gate fades in over 320 ms after a 70 ms delay and out over
                                // 300 ms.
                                androidx.compose.animation.AnimatedVisibility(
                                    visible = !workspaceReady,
                                    modifier = Modifier.fillMaxSize(),
                                    enter = if (animationsEnabled) {
                                        fadeIn(tween(320, 70))
                                    } else {
                                        EnterTransition.None
                                    },
                                    exit = if (animationsEnabled) {
                                        fadeOut(tween(300))
                                    } else {
                                        ExitTransition.None
                                    },
                                ) {
                                    DesktopAuthGate(
                                        authSurfaceState,
                                        SignInWithBrowserAction(authController),
                                        CancelBrowserSignInAction(authController),
                                        RetryRestoreAction(authController),
                                        SignOutAction(authController),
                                    )
                                }
                                // The workspace fades in over 460 ms after a 90 ms delay and out
                                // over 180 ms.
                                androidx.compose.animation.AnimatedVisibility(
                                    visible = workspaceReady,
                                    modifier = Modifier.fillMaxSize(),
                                    enter = if (animationsEnabled) {
                                        fadeIn(tween(460, 90))
                                    } else {
                                        EnterTransition.None
                                    },
                                    exit = if (animationsEnabled) {
                                        fadeOut(tween(180))
                                    } else {
                                        ExitTransition.None
                                    },
                                ) {
                                    // Keying on the session id gives a different session fresh
                                    // composition state; remember(sessionId) reuses the shared
                                    // store if it is still open and otherwise creates one and
                                    // records it in workspaceStore.
                                    workspaceSessionId?.let { sessionId ->
                                        key(sessionId) {
                                            val signedInWorkspaceStore = remember(sessionId) {
                                                workspaceStore?.takeIf { store -> !store.isClosed() }
                                                    ?: DesktopWorkspaceStore(
                                                        DesktopAppData.root.resolve("workspace"),
                                                        ioDispatcher,
                                                    ).also { store ->
                                                        workspaceStore = store
                                                    }
                                            }
                                            // The third argument launches sign-out in
                                            // shutdownScope and ignores a new action while one is
                                            // still active, so finishApplication can join it.
                                            SignedInDesktop(
                                                signedInWorkspaceStore,
                                                closing,
                                                { action ->
                                                    if (signOutJob?.isActive != true) {
                                                        signOutJob = shutdownScope.launch {
                                                            action()
                                                        }
                                                    }
                                                },
                                                configuration,
                                                developerDiagnostics,
                                                httpFailureTelemetry,
                                                clientExceptionTelemetry,
                                                clientExceptionTelemetryScope,
                                                httpClient,
                                                authController,
                                                updateManager,
                                                deepLinks,
                                                window,
                                                windowShortcutDispatcher,
                                                desktopDarkTheme,
                                                { darkTheme ->
                                                    desktopDarkTheme = darkTheme
                                                    // The theme choice updates the local state for this
                                                    // frame and is saved to preferences.
                                                    preferencesStore.updateTheme(darkTheme)
                                                },
                                                preferencesStore,
                                                ioDispatcher,
                                                defaultDispatcher,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
